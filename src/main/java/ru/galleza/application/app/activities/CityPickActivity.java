/*
 * Lets the user choose a country from a spinner and then a city from a searchable list, stores the
 * choice in Settings and returns the city name to the caller. onCreate reads the stored country,
 * fills the spinner and preselects that country. Each spinner selection starts a LoadCityList
 * task, which reads that country's cities from the database into the shared arrList and then
 * builds a fresh ArrayFilterAdapter over it. Text typed into the action-bar SearchView runs the
 * adapter's filter, and the filter's published result is also kept in filteredList so a tap maps
 * the visible position back to the right City. The connection bar is shown or hidden from network
 * events, which arrive while the activity is registered on the event bus between onResume and
 * onPause.
 */
package ru.galleza.application.app.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.City;
import ru.galleza.application.model.Country;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.Settings;

public class CityPickActivity extends BaseActivity {
    public static final String TAG = CityPickActivity.class.getSimpleName();

    /**
     * Cities of the currently selected country. LoadCityList writes it on its background thread,
     * clears and refills it in place on later loads, and hands it by reference to each new
     * adapter.
     */
    private ArrayList<City> arrList;
    /**
     * The most recent city-loading task, kept so onDestroy can cancel it if it is still running.
     */
    private AsyncTask<Void, Void, Void> task;

    private Context context;
    private ListView lvCities;
    private AppCompatSpinner spCountries;
    private LinearLayout llCountry;
    private FrameLayout flProgress;
    private Settings settings;
    private String[] arrCountries;
    /**
     * Starts as the stored country value and, after the first spinner selection, holds the
     * selected entry's long name. This is the country that gets saved when a city is picked.
     */
    private String choosedCountry;
    /**
     * The stored country as read in onCreate. It is written back to Settings on cancel and on a
     * pick that is not meant to be saved.
     */
    private String oldCountry;
    /**
     * The last list published by the adapter's filter, or null after a fresh load. When it is
     * non-empty, tapped positions index into it instead of arrList.
     */
    private ArrayList<City> filteredList;
    private ArrayFilterAdapter adapterCities;
    private View connectionBar;

    /**
     * Attached only while offline, so tapping the bar re-checks connectivity and hides the bar
     * once a connection is back.
     */
    private View.OnClickListener connectionBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkConnectionBar();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //by default only portrait mode for phones
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);


        setToolbarShadow(0);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(null);

        context = this;

        connectionBar = findViewById(R.id.connection_bar);
        llCountry = (LinearLayout) findViewById(R.id.country_ll);
        spCountries = (AppCompatSpinner) findViewById(R.id.spinner);
        lvCities = (ListView) findViewById(android.R.id.list);
        View cancel = findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no result, so the caller gets RESULT_CANCELED. The country read at
                // start is written back before the screen closes.
                settings.setCountry(Country.getCountry(oldCountry).getUniversalName());
                finish();
            }
        });
        flProgress = (FrameLayout) findViewById(R.id.flProgress);

        settings = new Settings(context);

        // Both fields start from the stored country. oldCountry keeps it for restoring, while
        // choosedCountry is replaced on each spinner selection.
        oldCountry = settings.getCountry();
        choosedCountry = settings.getCountry();

        // Setting the spinner's adapter and selection makes the spinner report a selection once it
        // is laid out. That callback, not onCreate, starts every city load, including the first,
        // so the list is empty until then.
        loadCountryList();
        spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Spinner positions match arrCountries, so the long name of the chosen entry is
                // stored. Each selection replaces task with a new LoadCityList for that country.
                choosedCountry = arrCountries[position];
                task = new LoadCityList(choosedCountry).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lvCities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City city;
                // With no filter applied, or after a filter that matched nothing, the tapped
                // position indexes the full arrList. Otherwise it indexes the filtered list the
                // adapter is showing. For example, with cities A, B, C filtered down to [C],
                // position 0 yields C, not A.
                if (filteredList == null || filteredList.size() == 0)
                    city = arrList.get(position);
                else
                    city = filteredList.get(position);
                // Expects a "Purpose" extra on the launching intent. Only "Choose and save" stores
                // the country and city; any other purpose restores the original country. In both
                // cases the city name goes back to the caller with RESULT_OK.
                if (getIntent().getStringExtra("Purpose").equals("Choose and save")) {

                    settings.setCountry(Country.getCountry(choosedCountry).getUniversalName());
                    settings.setCity(city.name, city.id, city.country);
                } else
                    settings.setCountry(Country.getCountry(oldCountry).getUniversalName());
                Analytics.logEvent("change_city");
                Intent intent = new Intent();
                intent.putExtra("City name", city.name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_city_list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_galleza, menu);
        MenuItem menuSearchItem = menu.findItem(R.id.action_search);
        // The shared menu's side-menu entry is hidden here, so search is the only item this screen
        // uses.
        menu.findItem(R.id.action_sidemenu).setVisible(false);

        SearchView searchView;
        searchView = (SearchView) menuSearchItem.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(getResources().getString(R.string.search_hint));
        searchEditText.setHintTextColor(Color.LTGRAY);
        searchEditText.setTextColor(getResources().getColor(R.color.edit_text_main_green_dark));

        View searchMagnifyingGlass = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams searchTextViewLayoutParam = (LinearLayout.LayoutParams) searchMagnifyingGlass.getLayoutParams();
        // Shifts the search edit frame right by 20 dp, converted to pixels by Common.dpToPixels.
        searchTextViewLayoutParam.setMargins(Common.dpToPixels(20), 0, 0, 0);
        searchMagnifyingGlass.setLayoutParams(searchTextViewLayoutParam);

        // A transparent drawable with zero bounds is set as the action bar icon, so no icon is
        // drawn.
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        colorDrawable.setBounds(0, 0, 0, 0);
        getSupportActionBar().setIcon(colorDrawable);

        //setting listener for searchView

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            // Every keystroke refilters the current adapter. Until the first city load finishes,
            // adapterCities is null and typing has no effect. Returning false leaves the
            // SearchView's default handling in place.
            public boolean onQueryTextChange(String newText) {
                if (adapterCities != null) {
                    Filter filter = adapterCities.getFilter();
                    if (filter != null)
                        filter.filter(newText);
                }
                return false;
            }

            // Returning false lets the SearchView carry out its default submit action, using the
            // searchable configuration set above.
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished load with interruption, so onCancelled runs instead of
        // onPostExecute.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            task.cancel(true);
    }

    /**
     * List adapter over City names that can be narrowed by a case-insensitive substring filter.
     * Each filter result replaces the list it shows, while copyList keeps the full list for later
     * queries.
     */
    public class ArrayFilterAdapter extends BaseAdapter implements Filterable {

        /**
         * The list currently shown. It starts as the list passed in and is swapped for each filter
         * result.
         */
        private List<City> arrList;
        /**
         * Snapshot of the full list, taken on the first filtering, so shortening or clearing the
         * query can bring entries back.
         */
        private List<City> copyList;
        private LayoutInflater inflater;
        private int layout;
        private int textView;
        private Filter filter;

        public ArrayFilterAdapter(Context context, int resource, int textViewResourceId,
                                  List<City> objects) {
            arrList = objects;
            layout = resource;
            textView = textViewResourceId;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return arrList.size();
        }

        public City getItem(int position) {
            return arrList.get(position);
        }

        /**
         * Row ids are positions, so they change whenever the filter changes the list.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row reuses the TextView found once and stored as the view's tag; only the
         * text is rebound.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            if (convertView == null) {
                v = inflater.inflate(layout, null);
                holder = new ViewHolder();
                holder.textView = ((TextView) v.findViewById(textView));
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }
            holder.textView.setText(arrList.get(position).name);
            return v;
        }

        public Filter getFilter() {
            // A single filter is created lazily and reused, so all queries work against the same
            // copyList.
            if (filter == null)
                filter = new CustomFilter();
            return filter;
        }

        private class CustomFilter extends Filter {

            /**
             * Runs on the Filter's worker thread and always matches against copyList, never
             * against an already filtered list. The query and each name are lowercased with the
             * default locale, and a city is kept if its name contains the query anywhere. For
             * cities "Moscow" and "Omsk", "OM" keeps only "Omsk", while "o" keeps both.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (copyList == null) {
                    copyList = new ArrayList<City>(arrList);
                }
                if (constraint != null && constraint.length() != 0) {
                    Locale locale = Locale.getDefault();
                    String inName = constraint.toString().toLowerCase(locale);
                    ArrayList<City> filteredList = new ArrayList<City>();
                    for (City city : copyList) {
                        if (city.name.toLowerCase(locale).contains(inName))
                            filteredList.add(city);
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                } else {
                    // A null or empty query returns the whole snapshot, which then also becomes
                    // filteredList.
                    results.values = copyList;
                    results.count = copyList.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. Swapping the list before notifyDataSetChanged redraws the
                // ListView with the result, and the same list is stored in the activity's
                // filteredList for click lookup.
                arrList = (ArrayList<City>) results.values;
                notifyDataSetChanged();
                filteredList = (ArrayList<City>) results.values;
            }
        }

        private class ViewHolder {
            public TextView textView;
        }
    }

    /**
     * Builds the spinner entries from every Country's long name in declaration order, then selects
     * the entry that matches the stored country's long name. If none matches, the spinner keeps
     * its first position. Nothing is done once the activity is finishing.
     */
    private void loadCountryList() {
        if (!isFinishing()) {
            Country[] countries = Country.values();
            arrCountries = new String[countries.length];
            for (int i = 0; i < countries.length; i++) {
                arrCountries[i] = countries[i].getCountryLongName();
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(context,
                    R.layout.spinner_item, arrCountries);
            aa.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spCountries.setAdapter(aa);
            String country = Country.getCountry(oldCountry).getCountryLongName();

            int i = 0;
            for (String s :
                    arrCountries) {
                if (s.equals(country)) {
                    spCountries.setSelection(i);
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Loads one country's cities from the database off the UI thread, with the list and the
     * country row hidden behind a progress view while it runs.
     */
    private class LoadCityList extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction, so a later spinner change does not alter the query of a task
         * already started.
         */
        private String choosedCountry;
        private DatabaseHelper dbHelper;

        public LoadCityList(String country) {
            choosedCountry = country;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            llCountry.setVisibility(View.GONE);
            lvCities.setVisibility(View.GONE);
            flProgress.setVisibility(View.VISIBLE);
            // Obtained on the UI thread and closed in doInBackground's finally block.
            dbHelper = DatabaseHelper.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled())
                return null;

            try {
                // Country.getCountry turns the spinner value into a Country, and that Country's
                // enum name is used in the query.
                Cursor c = dbHelper.getCursor(new Queries().getCityList(Country.getCountry(choosedCountry).name()));
                if (c != null && !c.isClosed()) {
                    // A non-empty result replaces the shared list's contents, creating the list on
                    // first use. Reading stops early if the task is cancelled, leaving a partial
                    // list.
                    if (c.moveToFirst()) {
                        if (arrList == null)
                            arrList = new ArrayList<City>();
                        else
                            arrList.clear();
                        do {
                            City city = new City(c);
                            arrList.add(city);
                        } while (!isCancelled() && c.moveToNext());
                    } else if (arrList != null)
                        arrList.clear();
                    c.close();
                }
            } catch (SQLiteException | IllegalStateException e) {
                Common.e(TAG, e);
            } finally {
                dbHelper.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Each completed load builds a fresh adapter and resets filteredList, so positions
            // again index arrList and search starts from the new list. If no list was ever
            // created, adapterCities is left null and typing is ignored.
            if (!isCancelled()) {
                if (arrList == null) {
                    adapterCities = null;
                } else {
                    filteredList = null;
                    adapterCities = new ArrayFilterAdapter(context,
                            R.layout.listitem, R.id.text1, arrList);
                    lvCities.setAdapter(adapterCities);
                    adapterCities.notifyDataSetChanged();
                }
            }
            // The views are restored on every completed run, whether or not a new adapter was set.
            flProgress.setVisibility(View.GONE);
            llCountry.setVisibility(View.VISIBLE);
            lvCities.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            flProgress.setVisibility(View.GONE);
            llCountry.setVisibility(View.VISIBLE);
            lvCities.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on the event bus is what delivers onNetworkStateChange; it is paired with
        // the unregister in onPause.
        GallezaApp.getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GallezaApp.getEventBus().unregister(this);
    }

    @Override
    public void checkConnectionBar() {
        // Re-checks connectivity directly rather than waiting for the next network event.
        super.checkConnectionBar();
        updateConnectionBar(Common.isConnectedToInternet(this));
    }

    @Override
    public void onNetworkStateChange(boolean internetOn) {
        updateConnectionBar(internetOn);
    }

    private void updateConnectionBar(boolean internetOn) {
        if (internetOn) {
            connectionBar.setVisibility(View.GONE);
            connectionBar.setOnClickListener(null);
        } else {
            connectionBar.setVisibility(View.VISIBLE);
            connectionBar.setOnClickListener(connectionBarClick);
        }
    }
}
