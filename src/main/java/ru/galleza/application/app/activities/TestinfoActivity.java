/*
 * Shows one lab test's details, chosen by the "test_id" intent extra. onCreate finishes at once if
 * the saved locale differs from the resources' language; otherwise it starts LoadData. LoadData
 * reads the test row off the UI thread and builds two parallel lists, one of text sections and one
 * of tab titles. It then shows either a tabbed pager with one page per section or a fallback card
 * with title, code and price. The connection bar follows network state, and event-bus registration
 * spans onResume to onPause.
 */
package ru.galleza.application.app.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.fragments.ViewTestinfoFragment;
import ru.galleza.application.app.fragments.ViewTestinfoListFragment;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.Test;
import ru.galleza.application.utils.Common;

public class TestinfoActivity extends BaseMenuActivity {

	private static final String TAG = TestinfoActivity.class.getSimpleName();
	private View tabHostView;
	private PagerSlidingTabStrip tabStrip;
	private Context context;
	private View emptyTestInfo;
	private Test record;
	/**
	 * Parallel lists: the title at index i labels the text at index i. They are filled in a fixed
	 * order: composition, description, preparation, indication, interpretation.
	 */
	private ArrayList<String> arrTestData, arrTestTitles;
	private HorizontalScrollView scrollView;
	private View connectionBar;
	private LinearLayout mainContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Views are looked up only after super.onCreate, so the content view from getScreenLayout
		// is in place before findViewById runs.
		super.onCreate(savedInstanceState);
		context = this;
		tabHostView = findViewById(android.R.id.tabhost);
		emptyTestInfo = findViewById(R.id.empy_test_info);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mainContainer = (LinearLayout) findViewById(R.id.main_container);
		tabStrip.setTextColor(getResources().getColor(R.color.tab_color_indicator));
		tabStrip.setBackgroundColor(getResources().getColor(R.color.new_white));
		tabStrip.setIndicatorColorResource(R.color.tab_color_indicator);
		connectionBar = findViewById(R.id.connection_bar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(null);

		setTitle(context.getString(R.string.analyses_and_prices));

		Configuration config = GallezaApp.getContext().getResources().getConfiguration();
		String lang = config.locale.getLanguage();

		// Compared case-insensitively. When the stored locale and the resource language differ,
		// nothing is loaded and the activity closes.
		if (!GallezaApp.getUserDataManager().getCurrentLocale().equalsIgnoreCase(lang)) {
			finish();
		} else {
			new LoadData().execute();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_galleza, menu);

		MenuItem search = menu.findItem(R.id.action_search);
		search.setVisible(false);

		// Kept in the base class's field so the menu can be reached after inflation.
		optionsMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.action_profile) {
			// The profile item is consumed here with no action, so the base class never handles it
			// on this screen.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getScreenLayout() {
		return R.layout.activity_testinfo;
	}

	/**
	 * Each tab gets a TabManager factory whose content is an empty zero-size view, so the tab
	 * itself carries no visible body.
	 */
	private void addTab(TabHost tabHost, TabHost.TabSpec spec) {
		TabHost.TabContentFactory factory = new TabManager();
		spec.setContent(factory);
		tabHost.addTab(spec);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering only while resumed means bus subscribers such as onApiErrorEvent receive
		// events only while this screen is in the foreground.
		GallezaApp.getEventBus().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		GallezaApp.getEventBus().unregister(this);
	}

	@Override
	public void checkConnectionBar() {
		super.checkConnectionBar();
		updateConnectionBar(Common.isConnectedToInternet(this));
	}

	@Override
	public void onNetworkStateChange(boolean is_connected) {
		updateConnectionBar(is_connected);
	}

	/**
	 * When offline, the bar is shown and a tap re-checks the connection. When online, it is hidden
	 * and its listener is dropped.
	 */
	private void updateConnectionBar(boolean is_connected) {
		if (is_connected) {
			connectionBar.setVisibility(View.GONE);
			connectionBar.setOnClickListener(null);
		} else {
			connectionBar.setVisibility(View.VISIBLE);
			connectionBar.setOnClickListener(connectionBarClick);
		}
	}

	private class TabManager implements TabHost.TabContentFactory {
		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	private View.OnClickListener connectionBarClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Re-running the check hides the bar again if the connection has come back since it
			// was shown.
			checkConnectionBar();
		}
	};

	private class LoadData extends AsyncTask<Void, Void, Void> {

		private DatabaseHelper dbHelperTest;
		private String errMessage;
		private int test_id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A missing extra yields 0, which skips loading entirely and leaves the layout as
			// inflated.
			test_id = getIntent().getIntExtra("test_id", 0);
			if (test_id > 0) {
				// The helper is fetched on the UI thread so doInBackground can use it without
				// looking it up again.
				dbHelperTest = DatabaseHelper.getInstance();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (test_id > 0) {

				try {
					Cursor cursorTest = dbHelperTest.getCursor(new Queries().getTestById(test_id));
					if (cursorTest != null) {
						// Only the first row is read; an empty result leaves record null and both
						// lists unset.
						if (cursorTest.moveToFirst()) {
							record = new Test(cursorTest, true);

							arrTestData = new ArrayList<>();
							arrTestTitles = new ArrayList<>();

							// The literal string "null" counts as absent, just like null or empty,
							// so it never becomes a tab.
							if (record.composition != null && !record.composition.isEmpty() && !record.composition.equals("null")) {
								arrTestData.add(record.composition);
								arrTestTitles.add(getString(R.string.composition));
							}
							if (record.description != null && !record.description.isEmpty() && !record.description.equals("null")) {
								arrTestData.add(record.description);
								arrTestTitles.add(getString(R.string.description));
							}
							if (record.preparation != null && !record.preparation.isEmpty() && !record.preparation.equals("null")) {
								arrTestData.add(record.preparation);
								arrTestTitles.add(getString(R.string.preparation));
							}

							if (record.indication != null && !record.indication.isEmpty() && !record.indication.equals("null")) {
								arrTestData.add(record.indication);
								arrTestTitles.add(getString(R.string.indication));
							}

							if (record.interpretation != null && !record.interpretation.isEmpty() && !record.interpretation.equals("null")) {
								arrTestData.add(record.interpretation);
								arrTestTitles.add(getString(R.string.interpretation));
							}
						}

						cursorTest.close();
					}
				} catch (SQLiteException e) {
					errMessage = context.getString(R.string.cannot_read_data_from_database);
					Common.e(TAG, e);
				} finally {
					// Runs after success and after an SQLiteException alike, so the helper is
					// closed either way.
					dbHelperTest.close();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (test_id > 0) {
				if (errMessage == null) {
					// The record check comes first. If no row was found, arrTestData was never
					// created, and the short-circuit keeps size() from being called on it.
					if (record == null || arrTestData.size() <= 0) {
						tabHostView.setVisibility(View.GONE);
						setToolbarShadow(View.VISIBLE);
						emptyTestInfo.setVisibility(View.VISIBLE);

						TextView tvTitle = (TextView) emptyTestInfo.findViewById(R.id.title);
						TextView tvCode = (TextView) emptyTestInfo.findViewById(R.id.code);
						TextView tvPrice = (TextView) emptyTestInfo.findViewById(R.id.price);
						if (record != null) {
							tvTitle.setText(Html.fromHtml(record.getTitle()));
							tvCode.setText(record.getPricecode());

							// The stored price is scaled by 100. Whole results print without
							// decimals, and others print with two places in the default locale.
							// For example, 12.5 gives 1250.0 and prints "1250"; 0.125 gives 12.5
							// and prints "12.50". The currency is appended after a space.
							double d = record.price * 100.0;
							String price = (d % 100.0 == 0 ? Integer.toString((int) d) : String.format("%.2f", d)) + " " + record.currency;

							tvPrice.setText(price + "");
						} else {
							// No row matched the id, so the card stays empty and only a short
							// message appears.
							Toast.makeText(context, context.getString(R.string.cannot_read_data_from_database), Toast.LENGTH_SHORT).show();
						}

					} else {
						tabHostView.setVisibility(View.VISIBLE);

						ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
						// The adapter must be set before tabStrip.setViewPager, because the strip
						// builds its tabs from the pager's adapter.
						pager.setAdapter(new CustomFragmentPagerAdapter(getSupportFragmentManager()));

						tabStrip.setViewPager(pager);
						setToolbarShadow(View.GONE);
					}
				} else {
					Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
		public CustomFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			boolean isCovidTest = record.isCovidTest();

			// Composition is always added first, so when it is present it sits at position 0 and
			// gets the list fragment. All other pages use the plain fragment.
			if (position == 0 && record.composition != null && !record.composition.isEmpty() && !record.composition.equals("null")) {

				// Here the price is rounded to a whole number after scaling. For example, 12.345
				// becomes 1234.5 and rounds to "1235", unlike the fallback card, which keeps two
				// decimals.
				return ViewTestinfoListFragment.newInstance(
						arrTestData.get(position),
						record.title,
						record.id,
						record.getGuid(),
						GallezaApp.getUserDataManager().isBucketTab(),
						record.getPricecode(),
						String.format("%s %s", String.valueOf(Math.round(record.getPrice() * 100.0)), record.getCurrency()),
						isCovidTest
				);

			} else {
				return ViewTestinfoFragment.newInstance(
						arrTestData.get(position),
						record.title,
						record.id,
						record.getGuid(),
						GallezaApp.getUserDataManager().isBucketTab(),
						record.getPricecode(),
						String.format("%s %s", String.valueOf(Math.round(record.getPrice() * 100.0)), record.getCurrency()),
						isCovidTest
				);
			}
		}

		@Override
		public int getCount() {
			// One page per collected section; this is never zero here, since an empty list takes
			// the fallback branch instead.
			return arrTestData.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from the list built alongside arrTestData, so a page and its tab label
			// always match by index.
			return arrTestTitles.get(position);
		}

	}

	/**
	 * Receives RetrofitError events posted on the bus while the activity is registered; the body
	 * does nothing with them.
	 */
	@Subscribe
	public void onApiErrorEvent(RetrofitError error) {

	}

}
