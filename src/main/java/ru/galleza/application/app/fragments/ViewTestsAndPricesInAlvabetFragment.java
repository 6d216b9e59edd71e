/*
 * Shows the tests and prices for the user's city as one alphabetical list, with a header row
 * wherever the first-letter key of the test title changes. When the view is created, a LoadList
 * task queries the database in the background and builds header and test rows together with a
 * parallel list of test ids. Back on the UI thread it installs an adapter and restores the scroll
 * position. The scroll position and search pattern live in a FragmentData object that onPause
 * writes and onResume and LoadList read. Submitting a search opens a separate fragment on the tab
 * stack instead of filtering this list, and tapping a test row opens its detail screen.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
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

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.TestinfoActivity;
import ru.galleza.application.app.activities.tabbed.ISearchRequestedCallback;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.listitem.HeaderAA;
import ru.galleza.application.app.listitem.Item;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.app.listitem.TwoTextAA;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.BarAnimation;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class ViewTestsAndPricesInAlvabetFragment extends AbstractAppListFragment
{
    private static final String TAG = ViewTestsAndPricesInAlvabetFragment.class.getSimpleName();

    private Context context;
    private ListView lvMain;
    private LinearLayout llProgress;
    private TextView txtNothingFound;
    private BarAnimation animation;

    private MainActivity activity;

    private int city_id;

    /**
     * Rows shown by the list, HeaderAA headers and ListThreeItems tests, indexed in step with
     * arrId, so both must be added to and cleared together.
     */
    private ArrayList<Item> items;

    /**
     * Test id for the row of items at the same index; header rows hold 0 since they have no test.
     */
    private ArrayList<Integer> arrId;

    /**
     * Saved search pattern and scroll position (first visible index and pixel offset) for this
     * fragment, fetched from TemporaryValues. LoadList and onResume read it; onPause, LoadList and
     * the search callback write it.
     */
    private TemporaryValues.FragmentData fragmentData;

    /**
     * Kept so onDestroyView can cancel a load that is still running when the view goes away.
     */
    private AsyncTask task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogUtils.i("*******", "2nd fragment 3 start");
        View v = inflater.inflate(R.layout.secondfragment_3, container, false);

        // The host must be a MainActivity or the cast fails; it also serves as the Context for
        // database, toast and adapter work.
        activity = (MainActivity)getActivity();
        context = activity;

        lvMain = (ListView)v.findViewById(android.R.id.list);
        llProgress = (LinearLayout) v.findViewById(R.id.llProgress);
        txtNothingFound = (TextView)v.findViewById(R.id.textView);
        animation = new BarAnimation(getResources(), v, R.id.imageView, R.drawable.progress_bar_tile);

        city_id = new Settings(context).getCityId();

        fragmentData = TemporaryValues.getFragmentData(this);

        // Loading starts before the search callback is set; doInBackground compares the passed
        // pattern with the one saved in fragmentData to decide whether to restore the old scroll
        // position or start at the top.
        task = new LoadList().execute(new String[] { "" });

        // Publishes this fragment's saved pattern as the app-wide search pattern, which
        // onDestroyView later resets to null.
        TemporaryValues.setSearchPattern(fragmentData.getSearchPattern());
        LogUtils.i("*********", "2nd fragment 3 search = " + TemporaryValues.getSearchPattern());
        LogUtils.i("*******", "2nd fragment 3 actionbar start");
        activity.showMagnifier(true);
        // The activity forwards search bar events here until onDestroyView unregisters the
        // callback.
        activity.setISearchRequestedCallback(new ISearchRequestedCallback() {

            @Override
            public void onQueryTextSubmit(String query) {
                LogUtils.i("*********", "2nd fragment 3 set search = " + query);
                Analytics.logEvent("analysis_price_search");
                TemporaryValues.setSearchPattern(query);
                fragmentData.setSearchPattern(query);

                // A search does not filter this list: a separate results fragment built from the
                // query, the city and the vnd flag is pushed onto the current tab's stack.
                Fragment thiz = ViewTestsAndPricesByParentFragment.newInstance(7, 0, city_id, query, vnd);
                activity.getTabsStackManager().pushFragmentToTab(thiz);
            }

            @Override
            public void onQueryTextChange(String query) {
                // do nothing here
            }

            @Override
            public void clear() {
                TemporaryValues.clearValues();
            }
        });

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // items and arrId share indexes, so position selects both the row and its test id.
        Item item = items.get(position);
        // Exact class match, so header rows and any other row type ignore the tap.
        if (item.getClass() == ListThreeItems.class)
        {
            Intent intent = new Intent(context, TestinfoActivity.class);
            intent.putExtra("test_id", arrId.get(position));
            startActivityForResult(intent, 11011);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        int listIndex = lvMain.getFirstVisiblePosition();

        // Pixel offset of the first visible row's top below the list's top padding, or 0 when no
        // row is laid out. For example, a row with getTop() of -32 under a padding of 8 gives -40.
        int viewTop = 0;
        View itemView = lvMain.getChildAt(0);
        if (itemView != null) viewTop = itemView.getTop() - lvMain.getPaddingTop();
        
        LogUtils.i("******", "save list index(3): " + listIndex + ", " + viewTop);
        
        // Stored so onResume and the next LoadList can pass it back to setSelectionFromTop.
        fragmentData.setListPosition(listIndex, viewTop);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Skipped before the first load has installed an adapter, and when LoadList set a null
        // adapter for an empty result.
        if (lvMain.getAdapter()!=null) {
            ((BaseAdapter)lvMain.getAdapter()).notifyDataSetChanged();
            ListAdapter adapter = lvMain.getAdapter();
            // Setting the same adapter again rebuilds the rows; the selection is then restored
            // from the position onPause saved.
            lvMain.setAdapter(adapter);
            lvMain.setSelectionFromTop(fragmentData.getListIndex(), fragmentData.getViewTop());
        }
    }
    

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        LogUtils.i("*******", "2nd fragment 3 stop");
        // A running load is cancelled so AsyncTask runs onCancelled instead of onPostExecute;
        // cancel(true) may also interrupt the worker thread.
        if (task != null) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        // Undoes what onCreateView set up on the activity so search events stop reaching this
        // fragment.
        activity.showMagnifier(false);
        activity.setISearchRequestedCallback(null);
        LogUtils.i("*********", "2nd fragment 3 set search (on destroy) = null");
        TemporaryValues.setSearchPattern(null);
    }

    /**
     * Returns the header key for a title. A title that opens with "&#" keeps the "&#", its digits,
     * an optional ';' and an optional '«'. For example, "&#12;x" gives "&#12;". Any other title
     * gives its first character, skipping one leading '«'. Null and empty titles give "".
     */
    private String getFirstLetter(String s)
    {
        if (s == null) return "";
        if (s.startsWith("&#"))
        {
            int i = 2;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            if (i < s.length())
                if (s.charAt(i) == ';') i++;
            if (i < s.length())
                if (s.charAt(i) == '«') i++;
            return s.substring(0, i);
        }
        else
        {
            if (s.length() > 0)
            {
                int i = 0;
                if (s.charAt(0) == '«') i++;
                return s.substring(i, i+1);
            }
            return "";
        }
    }

    /**
     * Reads the price list off the UI thread. onPreExecute and then onPostExecute or onCancelled
     * run on the UI thread around doInBackground, which fills the fragment's items and arrId and
     * works out where the list should scroll.
     */
    private class LoadList extends AsyncTask<String, Void, Void>
    {
        /**
         * Set only when the query throws; onPostExecute then shows it as a toast instead of a
         * list.
         */
        private String errMessage = null;
        private DatabaseHelper dbHelper;

        /**
         * Scroll target computed in doInBackground and applied in onPostExecute.
         */
        private int listIndex;
        private int viewTop;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            txtNothingFound.setVisibility(View.GONE);
            llProgress.setVisibility(View.VISIBLE);
            animation.startAnimation();
            // INVISIBLE rather than GONE, so the list keeps its space in the layout while the
            // progress bar shows.
            lvMain.setVisibility(View.INVISIBLE);

            dbHelper = DatabaseHelper.getInstance(); 
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String pattern = (params != null && params.length > 0) ? params[0] : null;
            
            // The saved position is reused only when the pattern equals the saved one, with two
            // nulls counting as equal. Any other pattern starts at the top and clears the saved
            // position. The pattern is then saved for the next load.
            if (pattern == null) {
                if (fragmentData.getSearchPattern() == null) {
                    listIndex = fragmentData.getListIndex();
                    viewTop = fragmentData.getViewTop();
                } else { 
                    listIndex = 0;
                    viewTop = 0;
                    fragmentData.setListPosition(0, 0);
                }
            } else {
                if (pattern.equals(fragmentData.getSearchPattern())) {
                    listIndex = fragmentData.getListIndex();
                    viewTop = fragmentData.getViewTop();
                } else {
                    listIndex = 0;
                    viewTop = 0;
                    fragmentData.setListPosition(0, 0);
                }
            }
            fragmentData.setSearchPattern(pattern);

            ArrayList<Item> _items = null;
            ArrayList<Integer> _arrId = null;

            try
            {
                Cursor cursor = dbHelper.getCursor(new Queries().getTestPrice_byAlphabet(city_id, pattern));
                if (cursor != null)
                {
                    String title = "";

                    if (!vnd) GallezaApp.getUserDataManager().isFavouriteOfficeSelected();
                    if (cursor.moveToFirst())
                    {
                        _items = new ArrayList<>();
                        _arrId = new ArrayList<>();
                        // In this do-while, continue jumps to moveToNext, so a row skipped on the
                        // bucket tab advances the cursor without adding a header or an item.
                        do
                        {
                            TestPrice obj = new TestPrice(cursor, 3);

                            //проверка корзина - акции
                            if (GallezaApp.getUserDataManager().isBucketTab())
                                if (!obj.vnd) continue;

                            // Rows with a GUID show a clock and take their price from the cursor's
                            // preorder data; others take it from the TestPrice.
                            Common.GuidInfo guidInfo = Common.getGuidForTest(cursor);
                            boolean showClock = guidInfo.hasGuid();
                            // A header is added on every change of key, so rows with the same key
                            // share one header only if the query returns them one after another.
                            title = getTitle(_items, _arrId, title, obj);

                            String price = "";

                            if (!showClock)
                                price = Common.getPriceFromTestPrice(obj);
                            else
                                price = Common.getPreorderPrice(cursor, obj);

                            TestPrice testPrice = obj;
                            ListThreeItems _item = new ListThreeItems(obj.pricecode, obj.title,
                                    price, guidInfo, R.layout.analysis_price_list_item, testPrice.id);

                            ListThreeItems.initItem(_item, true, obj);

                            // Added to both lists together to keep indexes aligned.
                            _items.add(_item);
                            _arrId.add(obj.id);
                            // Checked after each added row, so a cancel stops the scan early; the
                            // partial lists are then dropped below.
                            if (isCancelled()) break;
                        }
                        while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            catch (SQLiteFullException ex)
            {
                // SQLiteFullException extends SQLiteException, so it must be caught first to add
                // the out-of-space hint.
                errMessage = context.getString(R.string.cannot_read_data_from_database) + context.getString(R.string.probably_out_of_free_space);
                Common.e(TAG, ex);
            } catch (SQLiteException ex) {
                errMessage = context.getString(R.string.cannot_read_data_from_database);
                Common.e(TAG, ex);
            } finally {
                dbHelper.close();
            }

            if (isCancelled()) return null;

            // Clears the old lists in place before swapping. The adapter holds its own copy of
            // items, so the rows on screen are unaffected. items stays null when the query gave no
            // cursor, no rows or an error.
            if (items != null)
            {
                items.clear();
                arrId.clear();
            }
            items = _items;
            arrId = _arrId;
            return null;
        }

        /**
         * Takes the previous header key and returns the key to carry to the next row. After a
         * previous key "A", title "Axy" adds nothing and returns "A", while "Bq" adds header "B"
         * and returns "B". A null previous key never adds a header.
         */
        private String getTitle(ArrayList<Item> items, ArrayList<Integer> _arrId, String title, TestPrice obj)
        {
            String _title = getFirstLetter(obj.title);

            if (title == null || _title.equals(title)) return title;

            items.add(new HeaderAA(_title));
            // Keeps arrId aligned with items; 0 marks a row with no test.
            _arrId.add(0);
            return _title;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if (!isCancelled())
            {
                if (errMessage == null)
                {
                    if (items == null)
                    {
                        lvMain.setAdapter(null);
                    }
                    else
                    {
                        // The adapter gets a copy, so a later load clearing items in the
                        // background does not change the adapter's data.
                        TwoTextAA adapter = new TwoTextAA(context, new ArrayList<>(items));
                        adapter.setFragmentManager(getChildFragmentManager());
                        adapter.setHasPreorder(settings.getCountryEnum().hasPreorder());
                        lvMain.setAdapter(adapter);
                        LogUtils.i("******", "restore list index(3): " + fragmentData.getListIndex() + ", " + fragmentData.getViewTop());
                        // Uses the position decided in doInBackground: the saved one for an
                        // unchanged pattern, otherwise the top.
                        lvMain.setSelectionFromTop(listIndex, viewTop);
                        updateTestPreorder();
                    }
                }
                else
                {
                    Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
                }
            }

            animation.stopAnimation();
            // An empty or failed load shows the not-found text, and the list stays invisible.
            if (items == null || items.isEmpty()) txtNothingFound.setVisibility(View.VISIBLE);
            else
            {
                lvMain.setVisibility(View.VISIBLE);
                llProgress.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled()
        {
            // Clears the progress state but installs no adapter, so the list keeps whatever it
            // showed before.
            super.onCancelled();

            animation.stopAnimation();
            lvMain.setVisibility(View.VISIBLE);
            llProgress.setVisibility(View.GONE);
        }
    }

    @Override
    @Subscribe
    public void AfterInitOrder(AfterInitOrderEvent afterInitOrderEvent) {

    }

}
