/*
 * Lists the offices of the stored city, read from the local database on a background task. When
 * location permission is granted and GPS can give a position, the offices are sorted by
 * great-circle distance from the device and labelled with that distance; otherwise they keep
 * cursor order. onCreateView starts a phone lookup and, once the permission result arrives, starts
 * LoadList, which fills officeHash (id to Office) and arrHashMap (row maps) and then binds them to
 * a SimpleFilterAdapter. A tapped row is turned back into an office id through filteredHashMap
 * when a filter result is present, else through arrHashMap, and opens OfficeActivity. Submitting a
 * search pushes the search-results subclass onto the current tab, and fragmentData carries the
 * pattern and scroll position across view recreation.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.OfficeActivity;
import ru.galleza.application.app.activities.tabbed.ISearchRequestedCallback;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.Office;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.BarAnimation;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.GPSTracker;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

import rx.functions.Action1;

public class ViewOfficesByDistanceFragment extends AbstractAppListFragment {

	/**
	 * Argument and extra keys: the same three flags are read from arguments, forwarded to the
	 * search-results fragment and passed on to OfficeActivity.
	 */
	private static final String ASK_FAVORITE = "ASK_FAVORITE";

	private static final String CHANGE_FAVORITE = "CHANGE_FAVORITE";

	/**
	 * Row-map keys: ADDRESS_KEY and DISTANCE_KEY feed the two visible text views, while ID_KEY and
	 * NAME_KEY are only read by the click handler and the filter.
	 */
	private static final String DISTANCE_KEY = "расстояние";
	
	private static final String ADDRESS_KEY = "адрес";

	private static final String ID_KEY = "id";

	private final static String NAME_KEY = "name";

	private static final String FROM_HISTORY = "FROM_HISTORY";

	private static final String TAG = ViewOfficesByDistanceFragment.class.getSimpleName();

	protected SimpleFilterAdapter adapter;

	private BarAnimation animation;

	private int city_id;

	private Context context;

	private String country;

	/**
	 * One row map per listed office, in display order; rebuilt by each LoadList run and handed
	 * directly to the adapter.
	 */
	private List<HashMap<String, String>> arrHashMap;

	/**
	 * Offices keyed by id, so the ID_KEY string of a clicked row can be turned back into the full
	 * Office.
	 */
	private LinkedHashMap<Integer, Office> officeHash;

	private View pbLoading;

	private View noOfficesText;

	private View noFound;

	private LayoutInflater inflater;

	private AsyncTask task;

	/**
	 * Filled on a worker thread by GetCityPhones; stays null if no row is found or the query
	 * fails, and is passed unchanged to OfficeActivity.
	 */
	private String phones;

	/**
	 * Last published filter result; when non-empty, list positions refer to it instead of
	 * arrHashMap.
	 */
	private List<HashMap<String, String>> filteredHashMap;

	private List<String> cityNameListWithMetro;

	protected boolean changeFavorite;

	protected boolean askFavorite;

	protected boolean fromHistory;

	private ListView lvMain;
	
	protected TemporaryValues.FragmentData fragmentData;

	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = this.inflater.inflate(R.layout.thirdfragment_1, container, false);
		context = getActivity();

		lvMain = (ListView) view.findViewById(android.R.id.list);
		pbLoading = view.findViewById(R.id.llProgress);
		animation = new BarAnimation(getResources(), view, R.id.imageView, R.drawable.progress_bar_tile);
		noOfficesText = view.findViewById(R.id.no_offices_text);
		noFound = view.findViewById(R.id.no_found);

		// City id and country come from stored settings and drive both the office query and the
		// phone query.
		city_id = new Settings(context).getCityId();
		country = new Settings(context).getCountry();
		cityNameListWithMetro = settings.getCityNameListWithMetro();
		
		fragmentData = TemporaryValues.getFragmentData(this);

		if (getArguments() != null) {
			askFavorite = getArguments().getBoolean(ASK_FAVORITE, false);
			changeFavorite = getArguments().getBoolean(CHANGE_FAVORITE, false);
			fromHistory = getArguments().getBoolean(FROM_HISTORY, false);
		}

		// Arguments must be city id then country, in that order, because GetCityPhones casts them
		// by position.
		new GetCityPhones().execute(city_id, country);
		
		((BaseActivity) getActivity())
				.requestLocationPermissions()
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean isPermissionsGranted) {
						// The attachment checks guard against the fragment no longer being
						// attached when the permission result comes back.
						if (getActivity() != null && isAdded() && isPermissionsGranted) {
							((MainActivity) getActivity()).reinitGpsTracker();
						}
						// The list loads either way; the permission flag only decides whether
						// LoadList tries to read a location.
						task = new LoadList(isPermissionsGranted).execute();
					}
				});

		LogUtils.i("*********", "3nd fragment 1 search = " + TemporaryValues.getSearchPattern());
		LogUtils.i("*******", "3rd fragment actionbar 1 start");
		initSearch();

		return view;
	}

	/**
	 * Shows the search icon and installs a callback that stores a submitted query both globally
	 * and in fragmentData and pushes a results fragment carrying the same three flags; the results
	 * subclass overrides this with a no-op.
	 */
	protected void initSearch() {
		TemporaryValues.setSearchPattern(fragmentData.getSearchPattern());

		((MainActivity) getActivity()).showMagnifier(true);
		((MainActivity) getActivity())
				.setISearchRequestedCallback(new ISearchRequestedCallback() {
					@Override
					public void onQueryTextSubmit(String query) {
						// Analytics are logged only for non-empty queries, but an empty query
						// still opens the results fragment.
						if (query.length() > 0) {
							Analytics.logEvent("analysis_office_search");
						}

						LogUtils.i("*********", "3rd fragment 1 set search = " + query);
						TemporaryValues.setSearchPattern(query);
						fragmentData.setSearchPattern(query);
						Bundle bundle = new Bundle();
						bundle.putBoolean(ASK_FAVORITE, askFavorite);
						bundle.putBoolean(CHANGE_FAVORITE, changeFavorite);
						bundle.putBoolean(FROM_HISTORY, fromHistory);
						Fragment fragment = ViewOfficesByDistanceSearchResulsFragment
								.instance(bundle);
						((MainActivity) getActivity()).getTabsStackManager()
								.pushFragmentToTab(fragment);
					}

					@Override
					public void onQueryTextChange(String query) {}

					@Override
					public void clear() {
						TemporaryValues.clearValues();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only reached after OfficeActivity was started for a result in favourite-picking mode;
		// without changeFavorite this list pops itself off the tab, otherwise the activity
		// switches section.
		if (resultCode == FragmentActivity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_OFFICE) {
			if (!changeFavorite) {
				((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
			} else {
				((MainActivity) getActivity()).onTestSectionTap();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebinds the existing adapter so rows redraw when the fragment becomes visible again;
		// nothing happens before the first load has set an adapter.
		if (lvMain.getAdapter() != null) {
			((SimpleFilterAdapter) lvMain.getAdapter()).notifyDataSetChanged();
			SimpleFilterAdapter adapter = (SimpleFilterAdapter) lvMain
					.getAdapter();
			lvMain.setAdapter(adapter);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		String searchPattern = TemporaryValues.getSearchPattern();

		((MainActivity) getActivity()).hideSearchBar();

		Office office = null;
		int id_of_office = 0;
		// Example: with three filtered rows, position 2 reads filteredHashMap index 2, while
		// position 3 or higher shows the toast instead of indexing past the end.
		if (filteredHashMap == null || filteredHashMap.isEmpty()) {
			id_of_office = Integer.parseInt(arrHashMap.get(position).get(ID_KEY));
		} else {
			if (filteredHashMap.size() > position) {
				id_of_office = Integer.parseInt(filteredHashMap.get(position).get(ID_KEY));
			} else {
				Toast.makeText(getActivity(), "Офис не найден, попробуйте позже", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		office = officeHash.get(id_of_office);
		
		Intent intent = new Intent(context, OfficeActivity.class);
		intent.putExtra("id", office.id);
		intent.putExtra("information", office.way);
		intent.putExtra("name", office.name);
		intent.putExtra("address", office.address);
		intent.putExtra("phones", phones);
		intent.putExtra("latitude", office.latitude);
		intent.putExtra("longitude", office.longitude);
		intent.putExtra("guid", office.getGuid());
		intent.putExtra(CHANGE_FAVORITE, changeFavorite);
		intent.putExtra(ASK_FAVORITE, askFavorite);
		intent.putExtra(FROM_HISTORY, fromHistory);

		// In favourite-picking mode the outcome returns through onActivityResult; otherwise a
		// plain launch, with analytics only when a search pattern is set.
		if (askFavorite) {
			startActivityForResult(intent, REQUEST_CODE_CHOOSE_OFFICE);
		} else {
			if (searchPattern != null && searchPattern.length() > 0) {
				Analytics.logEvent("analysis_office_search_office");
			}
			startActivity(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row and its pixel offset below the top padding, so onPostExecute
		// can restore the exact scroll; with no child view the offset is 0.
		int index = lvMain.getFirstVisiblePosition();
		View v = lvMain.getChildAt(0);
		int top = (v == null) ? 0 : (v.getTop() - lvMain.getPaddingTop());
		fragmentData.setListPosition(index, top);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtils.i("*******", "3rd fragment 1 stop");
		((MainActivity) getActivity()).showMagnifier(false);
		((MainActivity) getActivity()).setISearchRequestedCallback(null);
		LogUtils.i("*********", "3rd fragment 1 set search (on destroy) = " + null);
		// Clears the shared pattern so other screens do not inherit this list's search.
		TemporaryValues.setSearchPattern(null);
	}

	/**
	 * Radius in kilometres, so getDistance returns kilometres.
	 */
	private static final double EARTH_RADIUS = 6367.0;
	private static final int REQUEST_CODE_CHOOSE_OFFICE = 1;

	/**
	 * Written by LoadList on its worker thread before any getDistance call in the same run.
	 */
	private double userLongitude;
	private double userLatitude;

	// Haversine distance from the user to the office, in kilometres
    private double getDistance(Office office) {
		// Degree differences become radians; a is the haversine term and c the central angle.
		// Example: points 0.01° of latitude apart on one meridian give c ≈ 0.0001745 rad, about
		// 1.11 km.
		double lat_1 = office.latitude;
		double lon_1 = office.longitude;
		double lat_2 = userLatitude;
		double lon_2 = userLongitude;
		double dLat = (lat_1 - lat_2) * (Math.PI / 180.0);
		double dLon = (lon_1 - lon_2) * (Math.PI / 180.0);
		double a = Math.pow(Math.sin(dLat / 2.0), 2.0) + Math.cos(lat_2 * (Math.PI / 180.0)) * Math.cos(lat_1 * (Math.PI / 180.0)) * Math.pow(Math.sin(dLon / 2.0), 2.0);
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
		return EARTH_RADIUS * c;
	}

	/**
	 * Builds one row map. The metro is shown, as "м <metro>, <address>", only when it is
	 * non-empty, not the text "null", and the current city is in the metro-city list; otherwise
	 * the plain address is used. key is the formatted distance or null.
	 */
	private HashMap<String, String> insertOffice(Office office, String key) {
        String addressName = office.metro;
		if (addressName == null || addressName.isEmpty() || addressName.equals("null"))
			addressName = office.address;
		else
			if (isContainingMetro(settings.getCityName())) {
				addressName = "м " + addressName + ", " + office.address;
			} else {
				addressName = office.address;
			}

		HashMap<String, String> hm = new HashMap<String, String>();
		
		hm.put(ADDRESS_KEY, addressName);
		hm.put(DISTANCE_KEY, key);
		hm.put(ID_KEY, String.valueOf(office.id));
		hm.put(NAME_KEY, office.getName());

		return hm;
	}

	private boolean isContainingMetro(String name) {
		if (cityNameListWithMetro.contains(name))
			return true;
		return false;
	}
	
	/**
	 * Holds the row's text views in the same order as the adapter's to array, so recycled rows
	 * skip findViewById.
	 */
	private static class ViewHolder {
		public TextView[] textView;
	}

	protected void doInitFilteringState() {}

	/**
	 * Draws rows from its own data list rather than through SimpleAdapter's binding, and filters
	 * by swapping that list; dataCopy keeps the full list.
	 */
	public class SimpleFilterAdapter extends SimpleAdapter implements Filterable {
		private LayoutInflater inflater;
		private List<HashMap<String, String>> data = null;
		private List<HashMap<String, String>> dataCopy = null;
		private Filter filter;
		private int layout;
		private int[] to;
		private String[] from;

		public SimpleFilterAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.data = data;
			this.layout = resource;
			this.from = from;
			this.to = to;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public HashMap<String, String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(layout, null);
				holder = new ViewHolder();
				holder.textView = new TextView[to.length];
				for (int i = 0; i < to.length; i++) {
					holder.textView[i] = (TextView) convertView.findViewById(to[i]);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> object = data.get(position);
			// Values are rendered as HTML; a missing value, such as the null distance when there
			// is no location, clears the view so a recycled row does not keep old text.
			for (int i = 0; i < to.length; i++) {
				String text = object.get(from[i]);
				if (text != null) {
					holder.textView[i].setText(Html.fromHtml(text));
				} else {
					holder.textView[i].setText("");
				}
			}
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
			protected void publishResults(CharSequence prefix, FilterResults filterResults) {
				// Also hands the result to the fragment so onListItemClick maps positions against
				// the same list the user sees.
				data = (ArrayList<HashMap<String, String>>) filterResults.values;
				notifyDataSetChanged();
				filteredHashMap = (ArrayList<HashMap<String, String>>) filterResults.values;
			}

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults filterResults = new FilterResults();
				// The full list is captured once, on the first run while data is still unfiltered;
				// later runs always start from it, so both narrowing and widening a query work.
				if (dataCopy == null) {
					dataCopy = new ArrayList<HashMap<String, String>>(data);
				}
				// A null or empty pattern restores the full list.
				if (prefix == null || prefix.length() == 0) {
					filterResults.values = dataCopy;
					filterResults.count = dataCopy.size();
				} else {
					Locale locale = Locale.getDefault();
					// Case-insensitive substring match on address (from[0]) and name (from[3]);
					// e.g. "main" matches "12 Main St". It needs a from array of at least four
					// keys, as onPostExecute supplies.
					String prefixString = prefix.toString().toLowerCase(locale);
					List<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();
					for (HashMap<String, String> hashMap : dataCopy) {
						String daCoAddress = hashMap.get(from[0]).toLowerCase(locale);
						String daCoName = hashMap.get(from[3]).toLowerCase(locale);
						if (daCoAddress.contains(prefixString) || daCoName.contains(prefixString)) {
							values.add(hashMap);
						}
					}
					filterResults.values = values;
					filterResults.count = values.size();
				}
				return filterResults;
			}
		}
	}

	/**
	 * Reads the city's offices on a worker thread, orders them by distance when a position is
	 * available, and binds the result on the UI thread.
	 */
	private class LoadList extends AsyncTask<Void, Void, Void> {

		/**
		 * Distance given to offices with unknown coordinates: they sort after nearer offices and
		 * get no distance label.
		 */
		private final double VOID_DISTANCE = 20000.0;

		private final boolean isLocationTrackingEnabled;

		private DatabaseHelper dbHelper;

		private GPSTracker gpsTracker;

		private String errMessage = null;

		public LoadList(boolean isLocationTrackingEnabled) {
			super();
			this.isLocationTrackingEnabled = isLocationTrackingEnabled;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread; the progress view is shown and the tracker fetched only while
			// the fragment is attached.
			dbHelper = DatabaseHelper.getInstance();
			FragmentActivity activity = getActivity();
			if (activity != null && isAdded()) {
				gpsTracker = ((MainActivity) activity).getTracker();
				pbLoading.setVisibility(View.VISIBLE);
				animation.startAnimation();
				lvMain.setVisibility(View.INVISIBLE);
				noOfficesText.setVisibility(View.GONE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
			
			boolean isGpsEnabled = false;

			// A location is read only when permission was granted and the tracker can detect a
			// position; otherwise offices keep cursor order with no distance labels.
			if (isLocationTrackingEnabled) {
				if (gpsTracker == null) {
					gpsTracker = new GPSTracker(getActivity());
				}
				isGpsEnabled = gpsTracker.canDetectGPS();
				if (isGpsEnabled) {
					userLatitude = gpsTracker.getLatitude();
					userLongitude = gpsTracker.getLongitude();
				}
			}

			// TreeMap keeps distances ascending; offices at exactly the same distance, such as all
			// at VOID_DISTANCE, share one list and keep cursor order among themselves.
			Map<Double, List<Office>> officesByDistance = new TreeMap<Double, List<Office>>();
            try {
				Cursor cursor = dbHelper.getCursor(new Queries().getOfficesByCity(city_id));

				if (cursor != null && !cursor.isClosed()) {
					officeHash = new LinkedHashMap<Integer, Office>();
					arrHashMap = new ArrayList<HashMap<String, String>>();

					if (cursor.moveToFirst()) {
						do {// для каждого офиса
							Office office = new Office(cursor, 1);
							boolean hasGuid = true;
							// In favourite-picking mode, offices whose guid is null, empty or
							// equal to their own id as text (e.g. id 42, guid "42") are left out.
							if (askFavorite
									&& (office.getGuid() == null
											|| office.getGuid().isEmpty() || String
											.valueOf(office.getId()).equals(
													office.getGuid())))
								hasGuid = false;

							if (hasGuid) {
								// With a location, offices are only bucketed here and added to
								// officeHash and arrHashMap after the loop, in distance order;
								// without one they are added at once.
								if (isGpsEnabled) {
									double currentDistance = VOID_DISTANCE;
									// Coordinates of -1/-1 mark an unknown position.
									if (!(office.latitude == -1
											&& office.longitude == -1)) {
										currentDistance = getDistance(office);
									}
									List<Office> list = officesByDistance
											.get(currentDistance);
									if (list == null) {
										list = new ArrayList<Office>();
										officesByDistance.put(currentDistance,
												list);
									}
									list.add(office);
								} else {
									officeHash.put(office.id, office);
									arrHashMap.add(insertOffice(office, null));
								}
							}
						} while (cursor.moveToNext());
					}
					if (cursor != null)
						cursor.close();
					
					if (isGpsEnabled) {
						for (Map.Entry<Double, List<Office>> entry : officesByDistance.entrySet()) {
							for (Office office : entry.getValue()) {
								officeHash.put(office.id, office);
                                String currentDistance = null;
								double distance = entry.getKey();
								// Below 1 km the label is in metres, e.g. 0.4567 km becomes "457
								// м"; from 1 km it is rounded to whole kilometres, e.g. 3.6
								// becomes "4 км"; VOID_DISTANCE leaves the label null.
								if (distance < 1) {
									distance *= 1000;
									currentDistance = String.format("%.0f", distance) + " м";
								} else if (distance != VOID_DISTANCE) {
									currentDistance = String.format("%.0f", distance) + " км";
								}
								arrHashMap.add(insertOffice(office, currentDistance));
							}
						}
					}
				}
			} catch (SQLiteException | IllegalStateException ex) {
				// The error replaces the list with a toast in onPostExecute.
				errMessage = context.getString(R.string.cannot_read_data_from_database);
				Common.e(TAG, ex);
			} finally {
				dbHelper.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			if (!isCancelled()) 
			{
				if (errMessage == null) {
					lvMain.setVisibility(View.INVISIBLE);
					String[] from = { ADDRESS_KEY, DISTANCE_KEY, ID_KEY, NAME_KEY };
					// Only ADDRESS_KEY and DISTANCE_KEY are bound to text1 and text2; the four-key
					// from array is still needed because the filter reads NAME_KEY at index 3.
					adapter = new SimpleFilterAdapter(context, arrHashMap, R.layout.office_list_item, from, new int[] { R.id.text1, R.id.text2 });
					lvMain.setAdapter(adapter);
					
					// Hook run after the new adapter is set; the base does nothing, and the
					// search-results subclass applies the saved pattern here.
					doInitFilteringState();

					// The not-found view is attached only when offices exist, so it covers a
					// filter with no matches, while a city with no offices shows noOfficesText
					// instead.
					if (arrHashMap.size() > 0) {
						lvMain.setEmptyView(noFound);
					}

					noOfficesText.setVisibility(arrHashMap.size() == 0 ? View.VISIBLE : View.GONE);

					// Drops any earlier filter result, so clicks index arrHashMap until a filter
					// publishes new results.
					if (filteredHashMap != null) {
						filteredHashMap.clear();
						filteredHashMap = null;
					}
				} else {
					Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
				}
				
				lvMain.setSelectionFromTop(fragmentData.getListIndex(), fragmentData.getViewTop());
			}
			// Progress is hidden and the list shown even when the task was cancelled.
			animation.stopAnimation();
			pbLoading.setVisibility(View.GONE);
			lvMain.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the phones column of the first city row, looked up by the city id joined with the
	 * name() of the Country for the stored country string.
	 */
	private class GetCityPhones extends AsyncTask<Object, Void, Void> {

		DatabaseHelper dbHelper;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dbHelper = DatabaseHelper.getInstance();
		}

		@Override
		protected Void doInBackground(Object... params) {
			if (params != null && params.length > 0) {
				int cityId = (Integer) params[0];
				String country = (String) params[1];

				try {
					Cursor cursor = dbHelper.getCursor(new Queries().getCityDataById(cityId + Country.getCountry(country).name()));
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							phones = cursor.getString(cursor.getColumnIndex("phones"));
						}
						cursor.close();
					}
				} catch (SQLiteException e) {
					Common.e(TAG, e);
				} finally {
					dbHelper.close();
				}
			}
			return null;
		}
	}
}
