/*
 * Shows a list of lab tests with prices, or of rubric entries, read from the local SQLite database
 * by a background task and chosen by an integer type passed in the fragment arguments. newInstance
 * packs the arguments into a Bundle. onCreateView reads them back, wires the views and the
 * preorder listener, and starts LoadList, which fills the parallel items and arrId lists and then
 * installs a TwoTextAA adapter. A click on a rubric row pushes a new instance of this fragment for
 * that rubric, and a click on a test row opens TestinfoActivity. For types 3 and 4, a submitted
 * search pushes a sort-type instance or SearchedTestsFragment onto the current tab.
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

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.TestinfoActivity;
import ru.galleza.application.app.activities.tabbed.ISearchRequestedCallback;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.app.listitem.HeaderAA;
import ru.galleza.application.app.listitem.Item;
import ru.galleza.application.app.listitem.ListOneItem;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.app.listitem.TwoTextAA;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.BarAnimation;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;
import ru.galleza.application.utils.data_items.RubricBaseLoader;
import ru.galleza.application.utils.data_items.RubricListItems;
import ru.galleza.application.utils.data_items.RubricTestPriceList;

public class ViewTestsAndPricesByParentFragment extends AbstractAppListFragment {

    private Context context;
    private Settings settings;
    /**
     * Parallel to arrId: index i pairs a row with its id (rubric id, test id, or 0 for the header
     * row). The background task replaces both lists as a pair, so they must stay the same length.
     */
    private List<Item> items;
    private ArrayList<Integer> arrId;
    private ListView lvMain;
    private TextView txtNothingFound;
    private LinearLayout llProgress;
    /**
     * Kept so that onDestroyView can cancel a load that is still running.
     */
    private AsyncTask task;
    private int rubric_id;
    private String pattern;

    /**
     * Only set for PROFILE_TYPE and GROUP_TYPE, the only types that install the search callback
     * that uses it.
     */
    private TemporaryValues.FragmentData fragmentData;

    private MainActivity activity;

    private BarAnimation animation;
    public static final String TAG = ViewTestsAndPricesByParentFragment.class.getSimpleName();

    /**
     * When true, the bottom button is hidden, and the flag is passed to every loader and child
     * fragment this class creates.
     */
    private boolean vnd;

    /**
     * Types 1 to 4 load through RubricTestPriceList, 5 and 6 through RubricListItems, and 7
     * through the alphabet query. The profile types 1, 3 and 5 use flow 3, and the rest use flow
     * 2.
     */
    public static final int PROFILE_TYPE = 3;
    public static final int GROUP_TYPE = 4;
    public static final int ALPHABET_TYPE = 7;
    public static final int PROFILE_LIST_TYPE = 1;
    public static final int GROUP_LIST_TYPE = 2;
    public static final int PROFILE_SORT_TYPE = 5;
    public static final int GROUP_SORT_TYPE = 6;

    private int type;
    private int city_id;

    /**
     * Passes city_id -1, which means the city saved in Settings is used at load time.
     */
    public static Fragment newInstance(int type, int rubric_id, String pattern) {
        return newInstance(type, rubric_id, -1, pattern, false);
    }

    public static Fragment newInstance(int type, int rubric_id, String pattern, boolean vnd) {
        return newInstance(type, rubric_id, -1, pattern, vnd);
    }

    /**
     * A city_id of -1 is not stored, so onCreateView's getInt("city_id", -1) gives -1 back and
     * LoadList falls back to Settings. For example, newInstance(3, 15, "abc", false) gives a
     * bundle without city_id.
     */
    public static Fragment newInstance(int type, int rubric_id, int city_id, String pattern, boolean vnd) {
        Bundle bundle = new Bundle();
        bundle.putInt("rubric_id", rubric_id);
        if (city_id != -1)
            bundle.putInt("city_id", city_id);
        bundle.putString("pattern", pattern);
        bundle.putInt("type", type);
        bundle.putBoolean("vnd", vnd);

        Fragment fragment = new ViewTestsAndPricesByParentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_price_list, container, false);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();
        context = activity;

        settings = new Settings(getActivity());

        Bundle bundle = getArguments();
        rubric_id = bundle.getInt("rubric_id");
        city_id = bundle.getInt("city_id", -1);
        pattern = bundle.getString("pattern");
        // A missing type reads as -1, so doInBackground returns without loading and the
        // nothing-found text is shown.
        type = bundle.getInt("type", -1);
        vnd = bundle.getBoolean("vnd", false);

        lvMain = view.findViewById(android.R.id.list);
        llProgress = view.findViewById(R.id.llProgress);
        txtNothingFound = view.findViewById(R.id.textView);
        animation = new BarAnimation(getResources(), view, R.id.imageView, R.drawable.progress_bar_tile);
        bottomButton = view.findViewById(R.id.bottom_button);
        if (vnd) {
            bottomButton.setVisibility(View.GONE);
        } else {
            bottomButton.setVisibility(View.VISIBLE);
            updateBottomButtonView(bottomButton);
            TestPreorderService preorderService = GallezaApp.getPreorderServiceLocal();
            // Redraws the bottom button when the preorder changes; the isAdded check keeps it from
            // touching the view after the fragment has been detached.
            preorderService.setOnPreorderListener(new TestPreorderService.IOnPreorderListener() {
                @Override
                public void preorderChanged() {
                    if (isAdded()) {
                        updateBottomButtonView(bottomButton);
                    }
                }
            });
        }

        // The load starts before the search callback is set; it runs asynchronously and reads only
        // the fields assigned above.
        task = new LoadList().execute();

        if (type == PROFILE_TYPE || type == GROUP_TYPE) {
            // Restores the search pattern saved for this fragment so that the shared
            // TemporaryValues pattern matches it.
            fragmentData = TemporaryValues.getFragmentData(this);

            TemporaryValues.setSearchPattern(fragmentData.getSearchPattern());
            activity.showMagnifier(true);

            activity.setISearchRequestedCallback(new ISearchRequestedCallback() {
                @Override
                public void onQueryTextChange(String newText) {
                }

                @Override
                public void onQueryTextSubmit(String query) {
                    Analytics.logEvent("analysis_price_search");
                    LogUtils.i("*********", "2nd fragment 3 set search = " + query);
                    TemporaryValues.setSearchPattern(query);
                    fragmentData.setSearchPattern(query);
                    // A profile rubric search pushes a type 5 instance with rubric 0 and the query
                    // as its pattern, keeping the city. A group search pushes
                    // SearchedTestsFragment instead.
                    int newType = type == PROFILE_TYPE ? PROFILE_SORT_TYPE : GROUP_SORT_TYPE;
                    if (type == PROFILE_TYPE) {
                        Fragment fragment = ViewTestsAndPricesByParentFragment.newInstance(newType, 0, city_id, query, vnd);
                        activity.getTabsStackManager().pushFragmentToTab(fragment);
                    } else {
                        Fragment fragment = SearchedTestsFragment.newInstance(city_id, query, vnd);
                        activity.getTabsStackManager().pushFragmentToTab(fragment);
                    }
                }

                @Override
                public void clear() {
                    TemporaryValues.clearValues();
                }
            });

        } else {
            activity.showMagnifier(false);
        }

        activity.setToolbarShadow(0);

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The row id reported by the adapter is used as the index into items and arrId.
        int pos = (int) id;

        // Both bounds checks make a click that is out of range of either list do nothing; the
        // search bar is hidden only after the first check passes.
        if (items.size() <= pos) {
            return;
        }

        ((MainActivity) getActivity()).hideSearchBar();

        if (arrId.size() <= pos) {
            return;
        }

        final int rubric_id;

        Item item = items.get(pos);

        // Exact class comparison, so HeaderAA rows, and any subclass of these two, fall through
        // and do nothing.
        if (item.getClass() == ListOneItem.class) {

            rubric_id = arrId.get(pos);

            // GROUP_LIST_TYPE leads to GROUP_TYPE and every other type to PROFILE_TYPE. For
            // example, a type 2 click on rubric 15 gives newInstance(4, 15, null, vnd), so the
            // child uses the Settings city and no pattern.
            int new_type = type == GROUP_LIST_TYPE ? GROUP_TYPE : PROFILE_TYPE;
            Fragment fragment = ViewTestsAndPricesByParentFragment.newInstance(new_type, rubric_id, null, vnd);
            activity.getTabsStackManager().pushFragmentToTab(fragment);

        } else if (item.getClass() == ListThreeItems.class) {
            if (type == ALPHABET_TYPE) {
                Analytics.logEvent("analysis_price_search_open");
            }
            Intent intent = new Intent(context, TestinfoActivity.class);
            intent.putExtra("test_id", arrId.get(position));
            startActivityForResult(intent, 11011);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the rows, then re-sets the same adapter and restores the scroll position. For
        // example, first visible index 12, child top -30 and top padding 8 give viewTop -38, and
        // setSelectionFromTop(12, -38) puts the list back where it was after setAdapter reset it.
        if (lvMain.getAdapter() != null) {
            ((BaseAdapter) lvMain.getAdapter()).notifyDataSetChanged();

            int listIndex = lvMain.getFirstVisiblePosition();
            View itemView = lvMain.getChildAt(0);
            int viewTop = itemView == null ? 0 : itemView.getTop() - lvMain.getPaddingTop();
            ListAdapter adapter = lvMain.getAdapter();
            lvMain.setAdapter(adapter);
            lvMain.setSelectionFromTop(listIndex, viewTop);
        }

        TestPreorderService preorderService = GallezaApp.getPreorderServiceLocal();
        // A product held in the preorder service's temporary slot is added to the preorder only
        // once a favourite office is selected.
        if (preorderService.hasTempProduct() && userDataManager.isFavouriteOfficeSelected()) {
            preorderService.addItem(preorderService.getTempProductItem());
        }

        if (bottomButton != null) {
            updateBottomButtonView(bottomButton);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the finished
        // load does not install an adapter on a view that has been destroyed.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    @Override
    public void onBottomButtonClick(View v) {
        super.onBottomButtonClick(v);
    }

    @Override
    public void isConnected(boolean connected) {
        // Passes the connectivity state to the bottom button.
        disableBottomButtonView(bottomButton, connected);
    }

    /**
     * onPreExecute shows the progress bar on the UI thread, doInBackground queries the database
     * and replaces the fragment's items and arrId, and onPostExecute or onCancelled restores the
     * views.
     */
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
            // The helper is fetched before the background work; both branches of doInBackground
            // use it.
            dbHelper = DatabaseHelper.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A city_id of -1 means none was passed in, so the city saved in Settings is used.
            int city_id = ViewTestsAndPricesByParentFragment.this.city_id == -1 ?
                    new Settings(activity).getCityId() :
                    ViewTestsAndPricesByParentFragment.this.city_id;

            if (type == ALPHABET_TYPE) {
                ArrayList<Item> items = null;
                ArrayList<Integer> arrId = null;

                try {
                    items = new ArrayList<>();
                    arrId = new ArrayList<>();

                    addAlphabetItems(items, arrId, 1);
                    // The header needs its own slot in arrId (0) so that the indices of the tests
                    // that follow still line up with items.
                    items.add(new HeaderAA(activity.getString(R.string.similar_tests)));
                    arrId.add(0);
                    addAlphabetItems(items, arrId, 10);
                    // If neither query returned a row, only the header is left (size 1), so the
                    // list is emptied and the nothing-found text appears instead of a lone header.
                    if (items.size() == 1) {
                        items.clear();
                    }
                } catch (SQLiteFullException eFull) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database) +
                            context.getString(R.string.probably_out_of_free_space);
                    Common.e(TAG, eFull);
                } catch (SQLiteException e) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database);
                    Common.e(TAG, e);
                } finally {
                    dbHelper.close();
                }

                // The old lists are emptied before the fields are replaced; the adapter keeps its
                // own copy, so it does not change until a new adapter is set.
                if (!isCancelled()) {
                    if (ViewTestsAndPricesByParentFragment.this.items != null) {
                        ViewTestsAndPricesByParentFragment.this.items.clear();
                        ViewTestsAndPricesByParentFragment.this.arrId.clear();
                    }
                    ViewTestsAndPricesByParentFragment.this.items = items;
                    ViewTestsAndPricesByParentFragment.this.arrId = arrId;
                }
            } else {

                boolean isBucketTab = GallezaApp.getUserDataManager().isBucketTab();

                int flow = (type == PROFILE_LIST_TYPE || type == PROFILE_TYPE || type == PROFILE_SORT_TYPE) ?
                        3 :
                        2;

                RubricBaseLoader itemsLoader;

                // GET ITEMS DEPENDING ON CURRENT VALUE MODE: GROUP OR PROFILE
                if (type == PROFILE_LIST_TYPE || type == GROUP_LIST_TYPE) { /* 1 or 2*/
                    itemsLoader = new RubricTestPriceList(rubric_id, city_id, pattern, flow, isBucketTab, dbHelper, vnd);
                } else if (type == PROFILE_TYPE || type == GROUP_TYPE) { /* 3 or 4 */
                    itemsLoader = new RubricTestPriceList(rubric_id, city_id, pattern, flow, isBucketTab, dbHelper, vnd);
                } else if (type == PROFILE_SORT_TYPE || type == GROUP_SORT_TYPE) { /* 5 or 6 */
                    itemsLoader = new RubricListItems(rubric_id, city_id, pattern, flow, isBucketTab, dbHelper, vnd);
                } else {
                    // Any other type, such as -1, leaves items unchanged, which is null on the
                    // first load, so onPostExecute clears the adapter.
                    return null;
                }

                if (!isCancelled()) {
                    if (ViewTestsAndPricesByParentFragment.this.items != null) {
                        ViewTestsAndPricesByParentFragment.this.items.clear();
                        ViewTestsAndPricesByParentFragment.this.arrId.clear();
                    }
                    ViewTestsAndPricesByParentFragment.this.items = itemsLoader.getItems();
                    ViewTestsAndPricesByParentFragment.this.arrId = itemsLoader.getArrId();

                    // An error code of -1 from the loader is reported with the same database-read
                    // message.
                    if (itemsLoader.getErrorCode() == -1) {
                        errMessage = context.getString(R.string.cannot_read_data_from_database);
                    }
                }

            }

            return null;
        }

        private void addAlphabetItems(ArrayList<Item> listItems, ArrayList<Integer> arrId, int count) {
            // Uses the same fallback to the Settings city as doInBackground.
            int cityId = city_id == -1 ? new Settings(activity).getCityId() : city_id;
            Cursor cursor = dbHelper.getCursor(new Queries().getTestPrice_byAlphabet(cityId, pattern, count));

            // A null cursor adds no rows, so that pass contributes nothing.
            if (cursor == null) {
                return;
            }

            boolean isFavouriteOfficeSelected = vnd
                    || GallezaApp.getUserDataManager().isFavouriteOfficeSelected();

            if (cursor.moveToFirst()) {
                do {
                    TestPrice testPrice = new TestPrice(cursor, 3);

                    // In the bucket tab, only tests whose vnd flag is true are listed. continue
                    // inside a do-while jumps to moveToNext, so skipping a row still advances the
                    // cursor.
                    if (GallezaApp.getUserDataManager().isBucketTab() && !testPrice.vnd) {
                        continue;
                    }

                    Common.GuidInfo guidInfo = Common.getGuidForTest(cursor);
                    // A test with a GUID shows its preorder price; otherwise the regular price
                    // text from TestPrice is shown.
                    String text2 = guidInfo.hasGuid() ? Common.getPreorderPrice(cursor, testPrice) : Common.getPriceFromTestPrice(testPrice);
                    ListThreeItems listThreeItems = new ListThreeItems(testPrice.pricecode, testPrice.title, text2, guidInfo, R.layout.analysis_price_list_item, testPrice.id);
                    ListThreeItems.initItem(listThreeItems, true, testPrice);
                    listItems.add(listThreeItems);
                    // Added in step with listItems so that the click index finds this test's id.
                    arrId.add(testPrice.id);

                } while (cursor.moveToNext());
            }

            // Closed after the loop; the early return above is only taken when there is no cursor
            // to close.
            cursor.close();
        }

        private String getPreorderPrice(Cursor c, TestPrice testPrice) {
            // A missing preorderPrice column gives index -1 and a price of 0. For example, a
            // stored 450 gives "450 " followed by the currency.
            int index = c.getColumnIndex("preorderPrice");
            int price = index == -1 ? 0 : c.getInt(index);
            return Integer.toString(price) + " " + testPrice.currency;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                // A null list, for example from an unknown type, clears the adapter. Otherwise the
                // adapter gets a copy, so a later clear() of the field list does not empty the
                // rows already shown.
                if (items == null) {
                    lvMain.setAdapter(null);
                } else {
                    TwoTextAA adapter = new TwoTextAA(context, new ArrayList<>(items));
                    adapter.setFragmentManager(getChildFragmentManager());
                    // Whether preorder controls appear depends on the country saved in Settings.
                    boolean isPreorderShowUp = settings.getCountryEnum().hasPreorder();
                    adapter.setHasPreorder(isPreorderShowUp);
                    lvMain.setAdapter(adapter);
                    updateTestPreorder();
                }
            }
            animation.stopAnimation();
            // For an empty result, the progress container is left visible with the animation
            // stopped, and the list stays invisible behind the nothing-found text.
            if (items == null || items.isEmpty()) {
                txtNothingFound.setVisibility(View.VISIBLE);
            } else {
                lvMain.setVisibility(View.VISIBLE);
                llProgress.setVisibility(View.GONE);
            }

            // Shown after the views are updated, including when some rows did load.
            if (errMessage != null) {
                Toast toast = Toast.makeText(context, errMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Mirrors the success path: the animation stops, the list is shown again and the
            // progress container is hidden.
            animation.stopAnimation();
            lvMain.setVisibility(View.VISIBLE);
            llProgress.setVisibility(View.GONE);
        }
    }

}
