/*
 * Shows the tests that match a search pattern in one city and opens a test or rubric when a row is
 * tapped. onCreateView reads the arguments, binds the views, wires the bottom button to the
 * preorder service unless vnd is set, and starts the LoadList background task. LoadList resolves
 * the city, builds an AllSearchListItems loader and stores its rows and ids in two parallel lists,
 * then on the UI thread installs the adapter and shows either the list or the "nothing found"
 * text. Clicks look up both lists by the same position, and onDestroyView cancels a load still in
 * flight.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.TestinfoActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.listitem.Item;
import ru.galleza.application.app.listitem.ListOneItem;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.app.listitem.TwoTextAA;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.BarAnimation;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;
import ru.galleza.application.utils.data_items.AllSearchListItems;
import ru.galleza.application.utils.data_items.RubricBaseLoader;

/**
 * Class for showing searched tests list by search pattern
 */
public class SearchedTestsFragment extends AbstractAppListFragment {
	public static final String TAG = SearchedTestsFragment.class.getSimpleName();

	public static final int ALPHABET_TYPE = 7;

	/**
	 * Parallel to arrId: the row at position n has its id at arrId.get(n). Both are replaced by
	 * LoadList and read by onListItemClick.
	 */
	private List<Item> items;
	private ArrayList<Integer> arrId;
	private Context context;
	private MainActivity activity;
	private AsyncTask task;
	private BarAnimation animation;
	private TemporaryValues.FragmentData fragmentData;

	/**
	 * -1 means no city was given, so doInBackground reads the city from Settings at load time.
	 */
	private int city_id;
	private String pattern;
	private boolean vnd;

	private TextView txtNothingFound;
	private ListView lvMain;
	private LinearLayout llProgress;
	private View bottomButton;

	/**
	 * Factory method for creating {@link SearchedTestsFragment} objects
	 * @param city_id city id to create fragment with, -1 to use the city from settings
	 * @param pattern searching substring
	 * @param vnd vnd flag passed to the search loader; if true, the bottom button is hidden
	 * @return {@link SearchedTestsFragment} with provided parameters
	 */
	public static Fragment newInstance(int city_id, String pattern, boolean vnd) {
		Bundle b = new Bundle();
		// The key is left out for -1, so getInt's default of -1 in onCreateView restores it. For
		// example, newInstance(-1, "glu", false) stores no city_id, onCreateView reads -1, and the
		// loader uses the Settings city.
		if (city_id != -1) {
			b.putInt("city_id", city_id);
		}
		b.putBoolean("vnd", vnd);
		b.putString("pattern", pattern);

		Fragment fragment = new SearchedTestsFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.analysis_price_list, container, false);
		activity = (MainActivity) getActivity();
		context = activity;

		Bundle b = getArguments();
		city_id = b.getInt("city_id", -1);
		pattern = b.getString("pattern");
		vnd = b.getBoolean("vnd", false);

		lvMain = (ListView) v.findViewById(android.R.id.list);
		llProgress = (LinearLayout) v.findViewById(R.id.llProgress);
		txtNothingFound = (TextView) v.findViewById(R.id.textView);
		bottomButton = v.findViewById(R.id.bottom_button);

		// With vnd set, the preorder listener is never registered and the button stays hidden.
		if (vnd) {
			// If vnd flag is true - hide bottom button
			bottomButton.setVisibility(View.GONE);
		}
		else {
			// Else show bottom button
			bottomButton.setVisibility(View.VISIBLE);
			updateBottomButtonView(bottomButton);

			// Start listening TestPreorderService, refresh bottom button view
			GallezaApp.getPreorderServiceLocal().setOnPreorderListener(new TestPreorderService.IOnPreorderListener() {
				@Override
				public void preorderChanged() {
					// The listener can fire after the fragment is detached, when the button's view
					// no longer belongs to a live screen.
					if(!isAdded()) {
						return;
					}
					updateBottomButtonView(bottomButton);
				}
			});
		}

		animation = new BarAnimation(getResources(), v, R.id.imageView,
				R.drawable.progress_bar_tile);

		// The task is kept so onDestroyView can cancel it.
		task = new LoadList().execute();

		activity.showMagnifier(false);
		return v;
	}

	@Override
	public void isConnected(boolean connected) {
		disableBottomButtonView(bottomButton, connected);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's item class picks the action; positions in items match positions in arrId.
		Class<? extends Item> t = items.get(position).getClass();

		((MainActivity)getActivity()).hideSearchBar();
		if (t == ListOneItem.class) {
			// clicked header -> show rubric root
			Fragment fragment = ViewTestsAndPricesByParentFragment.newInstance(6, arrId.get(position), null, vnd);
			activity.getTabsStackManager().pushFragmentToTab(fragment);
		} else if (t == ListThreeItems.class) {
			// clicked analysis -> open test description activity
			Analytics.logEvent("analysis_price_search");
			Intent i = new Intent(context, TestinfoActivity.class);
			i.putExtra("test_id", arrId.get(position));
			startActivityForResult(i, 11011);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// refresh adapter
		if (lvMain.getAdapter() != null) {
			((BaseAdapter) lvMain.getAdapter()).notifyDataSetChanged();
			int listIndex = lvMain.getFirstVisiblePosition();
			View itemView = lvMain.getChildAt(0);
			// An empty list has no child at index 0, so the offset falls back to 0.
			int viewTop = itemView == null ? 0 : itemView.getTop() - lvMain.getPaddingTop();
			ListAdapter adapter = lvMain.getAdapter();
			lvMain.setAdapter(adapter);
			lvMain.setSelectionFromTop(listIndex, viewTop);
		}

		if (bottomButton != null) {
			updateBottomButtonView(bottomButton);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Finish searching task
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	private class LoadList extends AsyncTask<Void, Void, Void> {
		private DatabaseHelper dbHelper;
		private String errMessage;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtNothingFound.setVisibility(View.GONE);
			llProgress.setVisibility(View.VISIBLE);
			animation.startAnimation();
			lvMain.setVisibility(View.INVISIBLE);
			// The helper is fetched on the UI thread before the background work starts.
			dbHelper = DatabaseHelper.getInstance();
		}

		@Override
		protected Void doInBackground(Void... params) {
			int cityId;
			if (city_id == -1) {
				Settings s = new Settings(activity);
				cityId = s.getCityId();
			} else {
				cityId = city_id;
			}

			GallezaApp.getUserDataManager().isBucketTab();
			RubricBaseLoader rb = new AllSearchListItems(cityId, pattern, dbHelper, vnd);

			// If we are canceled - do nothing
			if(isCancelled()) {
				return null;
			}
			// Recreate items & arrId ArrayLists
			if (items != null) {
				items.clear();
				arrId.clear();
			}
			items = rb.getItems();
			arrId = rb.getArrId();

			// If we have an error
			if (rb.getErrorCode() == -1) {
				errMessage = context.getString(R.string.cannot_read_data_from_database);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task keeps the current adapter and only stops the animation below.
			if (!isCancelled()) {
				// If we have nothing - set null list adapter
				if (items == null) {
					lvMain.setAdapter(null);
				} else {
					// Set extended ListView adapter
					TwoTextAA adapter = new TwoTextAA(context, new ArrayList<>(items));
					adapter.setFragmentManager(getChildFragmentManager());
					adapter.setHasPreorder(settings.getCountryEnum().hasPreorder());
					lvMain.setAdapter(adapter);

					updateTestPreorder();
				}
			}
			animation.stopAnimation();
			// A null or empty result shows the "nothing found" text.
			if ((items == null) || (items.isEmpty())) {
				txtNothingFound.setVisibility(View.VISIBLE);
			} else {
				lvMain.setVisibility(View.VISIBLE);
				llProgress.setVisibility(View.GONE);
			}

			if (errMessage != null) {
				Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Puts the list back in view and hides the progress bar, as no results will arrive.
			animation.stopAnimation();
			lvMain.setVisibility(View.VISIBLE);
			llProgress.setVisibility(View.GONE);
		}

		private String getPreorderPrice(Cursor c, TestPrice tp) {
			// A cursor without the column gives 0. For example, preorderPrice 1500 gives "1500 "
			// followed by tp.currency.
			int index = c.getColumnIndex("preorderPrice");
			int preorderPrice = index != -1 ? c.getInt(index) : 0;
			return Integer.toString(preorderPrice) + " " + tp.currency;
		}
	}
}
