/*
 * Shows the cities of the country saved in Settings as a searchable list, and saves the city the
 * user taps. LoadList reads the rows on a background thread into arrList, then builds an
 * ArrayFilterAdapter over them. Search text from MainActivity's callback runs the adapter's
 * filter, which swaps the shown rows and mirrors them into filteredList. A tap saves the city,
 * resets the tab's fragment stack to an OfficesBaseFragment, and sends a NeedReplaceDB broadcast
 * when the city changed and the device is online. The search pattern is kept both in fragmentData
 * and in the shared TemporaryValues.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.ISearchRequestedCallback;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.City;
import ru.galleza.application.model.Country;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.BarAnimation;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class ViewOfficesAsListFragment extends AbstractAppListFragment {

	/**
	 * Stored as the row view's tag, so a recycled row reuses its TextView without calling
	 * findViewById again.
	 */
	private static class ViewHolder {
		TextView textView;
	}
	
	/**
	 * Loads the city list for one country into the fragment's arrList; views are touched only in
	 * onPreExecute, onPostExecute and onCancelled, which run on the main thread.
	 */
	private class LoadList extends AsyncTask<Void, Void, Void> {
		
		private int selectedPosition;
		private DatabaseHelper dbInstance;
		private String errMessage = null;
		private String country;

		public LoadList(String country) {
			this.country = country;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtNothingFound.setVisibility(View.GONE);
			llProgress.setVisibility(View.VISIBLE);
			animation.startAnimation();
			lvMain.setVisibility(View.INVISIBLE);
			dbInstance = DatabaseHelper.getInstance();
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// Reset each run, so onPostExecute scrolls only when the saved city id is found in
			// this load.
			selectedPosition = -1;
			dbInstance = DatabaseHelper.getInstance();
			try {
				Cursor cur = dbInstance.getCursor(new Queries().getCityList(Country.getCountry(country).name()));

				// Replaced before the null check, so a null cursor leaves an empty list; if
				// getCursor throws first, arrList keeps its previous value, which may be null.
				arrList = new ArrayList<>();
				if (cur != null) {
					if(cur.moveToFirst()) {
						int i = 0;
						do {
							City item = new City(cur);

							arrList.add(item);

							// Ищем отмеченное значение
							if (item.id == city_id) {
								// i follows the index in arrList, e.g. a saved id on the third row
								// gives 2; if ids repeat, the last match wins.
								selectedPosition = i;
							}
							i++;
						} while (cur.moveToNext());
					}
					cur.close();
				}

			} catch( SQLiteException e ) {
				// The message is shown later as a toast on the main thread, since doInBackground
				// cannot show UI.
				errMessage = context.getString(R.string.cannot_read_data_from_database);
				Common.e(TAG, e );				
			} finally {
				// Closed in finally, so the helper is released on both success and
				// SQLiteException.
				dbInstance.close();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (!isCancelled()) {
				
				if (errMessage == null) {
					
					// Cleared so clicks index arrList until a filter publishes results over the
					// new adapter.
					filteredList = null;
					adapter = new ArrayFilterAdapter(context, R.layout.listitem, R.id.text1, arrList);
					lvMain.setAdapter(adapter);
					lvMain.setEmptyView(txtNothingFound);
					
					// -1 means the saved city id was not in the list, so the scroll is skipped.
					if (selectedPosition != -1) {
						lvMain.setSelection(selectedPosition);
						lvMain.smoothScrollToPosition(selectedPosition);
					}
					
				} else {
					Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
				}
			}
			

			// Runs even after a failed load; with a null or empty list the progress panel stays
			// visible beside the nothing-found text and the list stays invisible.
			animation.stopAnimation();
			if (arrList == null || arrList.isEmpty()) {
				txtNothingFound.setVisibility(View.VISIBLE);
			} else {
				lvMain.setVisibility(View.VISIBLE);
				llProgress.setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after cancel, so the progress panel is
			// hidden here.
			super.onCancelled();
			animation.stopAnimation();
			lvMain.setVisibility(View.VISIBLE);
			llProgress.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Filterable adapter for City rows; its filter changes which list getCount, getItem and
	 * getView read.
	 */
	public class ArrayFilterAdapter extends BaseAdapter implements Filterable {
		
		private List<City> arrList;
		private List<City> copyList;
		
		private int layout;
		private int textView;

		private Filter filter;
		private LayoutInflater inflater;
		
		public ArrayFilterAdapter(Context context, int layout, int textView, List<City> arrList){
			this.arrList = arrList;
			this.layout = layout;
			this.textView = textView;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public City getItem(int position) {
			return arrList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the row position, so it changes whenever a filter changes the shown
			// rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layout, null);
				
				holder = new ViewHolder();				
				holder.textView = (TextView) convertView.findViewById(textView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The City's toString is rendered as HTML, so markup in it shows as formatting.
			String data = arrList.get(position).toString();			
			holder.textView.setText(Html.fromHtml(data));
			
			return convertView;
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new CustomFilter();
			}
			return filter;
		}
		
		private class CustomFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Snapshot of the full list, taken on the first filter call, so later filters
				// search all cities and not the previous result.
				if (copyList == null) {
					copyList = new ArrayList<>(arrList);
				}
				// Empty or null text restores the full snapshot.
				if (constraint == null || constraint.length() == 0) {
					results.values = copyList;
					results.count = copyList.size();
				} else {					
					Locale locale = Locale.getDefault();
					// Case-insensitive substring match in the default locale: "ow" keeps any item
					// whose toString contains "OW", "Ow" or "ow".
					String filterString = constraint.toString().toLowerCase(locale);
					List<City> result = new ArrayList<>();
					for(City item : copyList) {
						if(item.toString().toLowerCase(locale).contains(filterString)) {
							result.add(item);
						}
					}
					results.values = result;
					results.count = result.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the main thread; the same list goes to filteredList, so a clicked
				// position maps to the row that is shown.
				arrList = (ArrayList<City>)results.values;
				notifyDataSetChanged();
				filteredList = (ArrayList<City>) results.values;
			}
		}
		
	}
	
	private static final String TAG = ViewOfficesAsListFragment.class.getSimpleName();
			
	private Context context;

	private Settings settings;
	/**
	 * Id of the saved city, read in onCreateView and overwritten by onListItemClick.
	 */
	private int city_id;
	
	private List<City> arrList;
	
	private ListView lvMain;
	private LinearLayout llProgress;
	private TextView txtNothingFound;
	private BarAnimation animation;

	private ArrayFilterAdapter adapter;
	
	private AsyncTask task;
	
	private TemporaryValues.FragmentData fragmentData;
	
	/**
	 * Null until the first filter publishes; after that it is the shown list, including the full
	 * snapshot when the text is cleared.
	 */
	private List<City> filteredList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View ll = inflater.inflate(R.layout.thirdfragment_2, container, false);
		
		this.context = getActivity();
		this.txtNothingFound = (TextView) ll.findViewById(R.id.textView);
		this.lvMain = (ListView) ll.findViewById(android.R.id.list);
		this.llProgress = (LinearLayout) ll.findViewById(R.id.llProgress);
		this.animation = new BarAnimation(getResources(), ll, R.id.imageView, R.drawable.progress_bar_tile);
		
		this.settings = new Settings(this.context);
		this.city_id = settings.getCityId();
		String country = settings.getCountry();
		this.fragmentData = TemporaryValues.getFragmentData(this);
		
		// The adapter stays null until this load finishes, so search text typed before then is
		// stored but not applied to the list.
		this.task = new LoadList(country).execute();
				
		// Copies this fragment's saved pattern into TemporaryValues, where onListItemClick reads
		// it.
		TemporaryValues.setSearchPattern(fragmentData.getSearchPattern());
		LogUtils.i("*********", "3rd fragment 2 search = " + TemporaryValues.getSearchPattern());
		
		LogUtils.i("*******", "3rd fragment 2 start");
		((MainActivity) getActivity()).showMagnifier(true);
		((MainActivity) getActivity()).setISearchRequestedCallback(new ISearchRequestedCallback() {

			@Override
			public void onQueryTextSubmit(String query) {
				// A submit is treated the same as a text change.
				this.onQueryTextChange(query);
			}

			@Override
			public void onQueryTextChange(String newText) {
				// Only non-empty text is logged, so clearing the search sends no event.
				if (newText.length() > 0) {
					Analytics.logEvent("analysis_office_search");
				}
				TemporaryValues.setSearchPattern(newText);
				fragmentData.setSearchPattern(newText);

				if (adapter != null) {
					adapter.getFilter().filter(newText);
				}
			}

			@Override
			public void clear() {
				TemporaryValues.clearValues();				
			}
			
		});
		
		return ll;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The previous id is kept so the broadcast below is sent only when the city really
		// changes.
		int cityId = this.city_id; // идентификатор старого города

		String searchPattern = TemporaryValues.getSearchPattern();
		
		String selectCity;
        String countryName;

		// Positions refer to the shown rows, so the filtered list is used once a filter has run.
		if (filteredList == null){
			city_id = arrList.get(position).id;
			selectCity = arrList.get(position).name;
			countryName = arrList.get(position).country;
		} else {
			city_id = filteredList.get(position).id;
			selectCity = filteredList.get(position).name;
            countryName = filteredList.get(position).country;
		}

        // Saved before the activity checks, so the choice is kept even when the activity is
        // finishing and the code returns early.
        settings.setCity(selectCity, city_id, countryName);

        MainActivity a = (MainActivity) getActivity();
        if (a == null) return;
        // isDestroyed is only called on API 17 and later; older versions check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	if (a.isFinishing() || a.isDestroyed()) return;	
        } else {
        	if (a.isFinishing()) return;
        }
		
        // Очищаем стек фрагментов
  	    while(a.getTabsStackManager().popFragmentFromTab());
  	    
  	    // Добавляем новый фрагмент
		if (searchPattern != null && searchPattern.length() > 0) Analytics.logEvent("analysis_office_search_office");
		// Logged only when the tap followed a non-empty search.
		Fragment fragment = OfficesBaseFragment.newInstance();
		
		a.getTabsStackManager().pushFragmentToTab(fragment); 
		
        // Both conditions are needed: same city or no connection sends no broadcast.
        if (city_id != cityId && Common.isConnectedToInternet(context)) {
			Intent i = new Intent("ru.galleza.application.NeedReplaceDB");
			getActivity().sendBroadcast(i);
		}

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		LogUtils.i("*******", "3rd fragment 2 stop");
		// Cancels a load still running, so its callbacks do not update the views of this destroyed
		// layout.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) task.cancel(true);
		((MainActivity) getActivity()).showMagnifier(false);
		
		((MainActivity) getActivity()).setISearchRequestedCallback(null);
		LogUtils.i("*********", "3rd fragment 2 set search (on destroy) = null");
		// Clears the shared pattern; this fragment's own copy stays in fragmentData for the next
		// onCreateView.
		TemporaryValues.setSearchPattern(null);
	}
	
}
