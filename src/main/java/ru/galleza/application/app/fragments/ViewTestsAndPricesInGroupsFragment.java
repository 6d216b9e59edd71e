/*
 * Shows a list of rubrics for the selected city, read from the local database, and reloads it on
 * every resume. onCreateView binds the views, restores the search pattern from this fragment's
 * TemporaryValues data and registers a search handler with MainActivity. loadList runs the query
 * on a background AsyncTask and fills arrList and the ListView on the UI thread. Item clicks and
 * submitted searches push a new fragment onto the current tab's stack. onPause saves the scroll
 * offset that the next load restores, and onDestroyView marks pending loads cancelled and removes
 * the search handler.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.ISearchRequestedCallback;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.BarAnimation;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

public class ViewTestsAndPricesInGroupsFragment extends AbstractAppListFragment {
    private ListView lvMain;
    /**
     * Backing list of the ArrayAdapter. onPostExecute refills it in place, so an adapter already
     * built over it shows the new rows after notifyDataSetChanged.
     */
    private ArrayList<Rubric> arrList;
    private TextView txtNothingFound;
    /**
     * Set true in onDestroyView and false again in onPreExecute. While it is true, a finishing
     * load skips setting the adapter, restoring the scroll position and showing the error toast.
     */
    private boolean isCancelled;
    /**
     * Per-fragment state from TemporaryValues that keeps the search pattern and list position for
     * when the view is rebuilt.
     */
    private TemporaryValues.FragmentData fragmentData;
    private Context context;
    private LinearLayout llProgress;
    private static final String TAG = ViewTestsAndPricesInGroupsFragment.class.getSimpleName();
    private MainActivity activity;
    /**
     * Read from Settings at the start of each loadList, then used by the query and passed to the
     * search result fragment.
     */
    private int city_id;
    private BarAnimation animation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.i("*******", "2nd fragment 1 start");
        View view = inflater.inflate(R.layout.secondfragment_1, container, false);
        activity = (MainActivity) getActivity();
        this.context = activity;
        lvMain = (ListView) view.findViewById(android.R.id.list);
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
        txtNothingFound = (TextView) view.findViewById(R.id.textView);
        animation = new BarAnimation(getResources(), view,R.id.imageView, R.drawable.progress_bar_tile);
        fragmentData = TemporaryValues.getFragmentData(this);
        // Copies this fragment's saved pattern into the shared TemporaryValues slot, which
        // onDestroyView sets back to null.
        TemporaryValues.setSearchPattern(fragmentData.getSearchPattern());
        LogUtils.i("*********", "2nd fragment 1 search = " + TemporaryValues.getSearchPattern());
        LogUtils.i("*******", "2nd fragment 1 actionbar start");
        activity.showMagnifier(true);
        // Registers the search handler with the activity; onDestroyView passes null to remove it
        // again.
        activity.setISearchRequestedCallback(new ISearchRequestedCallback() {
            @Override
            public void onQueryTextSubmit(String query) {
                LogUtils.i("*********", "2nd fragment 1 set search = " + query);
                Analytics.logEvent("analysis_price_search");
                TemporaryValues.setSearchPattern(query);
                // Storing the query in fragmentData as well lets onCreateView restore it when this
                // view is rebuilt.
                fragmentData.setSearchPattern(query);
                Fragment newFragment = SearchedTestsFragment.newInstance(city_id,query, vnd);
                activity.getTabsStackManager().pushFragmentToTab(newFragment);
            }

            @Override
            public void onQueryTextChange(String newText) {
            }

            @Override
            public void clear() {
                TemporaryValues.clearValues();
            }
        });

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes arrList directly. This works because onPostExecute builds the adapter
        // over arrList itself, so both hold the same rows in the same order.
        Fragment newFragment = ViewTestsAndPricesByParentFragment.newInstance(4, arrList.get(position).id,null, vnd);
        activity.getTabsStackManager().pushFragmentToTab(newFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // remember the scroll position to restore it after reload
        int i = lvMain.getFirstVisiblePosition();
        View v = lvMain.getChildAt(0);
        // Example: first visible item 5 whose top edge sits at -30 px, with 8 px top padding,
        // gives top = -38, and the next load calls setSelectionFromTop(5, -38). With no child on
        // screen the offset is 0.
        int top = (v == null) ? 0 : (v.getTop() - lvMain.getPaddingTop());
        fragmentData.setListPosition (i, top);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.i("*******", "2nd fragment 1 stop");
        isCancelled = true;
        activity.showMagnifier(false);
        activity.setISearchRequestedCallback(null);
        LogUtils.i("*********", "2nd fragment 1 set search (on destroy) = null");
        TemporaryValues.setSearchPattern(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list loads on every resume, so coming back from a pushed fragment queries again with
        // the current city from Settings.
        loadList();
    }

    private void loadList() {
        city_id = new Settings(context).getCityId();
        new AsyncTask<Void, Void, List<Rubric>>() {
            private String errMessage = null;

            @Override
            protected void onPreExecute() {
                // Clears a cancellation left by an earlier onDestroyView, because the same
                // fragment instance can get a new view and resume again.
                isCancelled = false;
                txtNothingFound.setVisibility(View.GONE);
                llProgress.setVisibility(View.VISIBLE);
                animation.startAnimation();
            }

            @Override
            protected List<Rubric> doInBackground(Void... params) {
                List<Rubric> result = new ArrayList<Rubric>();

                DatabaseHelper dbh = DatabaseHelper.getInstance();
                try {
                    LogUtils.e("DB_TEST", "Async_start");
                    // A null cursor leaves result as the empty list created above, and no error
                    // message is set.
                    Cursor cursor = dbh.getCursor(new Queries().getRubricList(2, city_id));
                    if (cursor != null) {
                        // Each row becomes one Rubric read at the cursor's current position. A
                        // cursor with no rows yields an immutable empty list.
                        if (cursor.moveToFirst()) {
                            result = new ArrayList<Rubric>();
                            do {
                                Rubric rubric = new Rubric(cursor);
                                result.add(rubric);
                            } while(cursor.moveToNext());
                        } else {
                            result = Collections.emptyList();
                        }
                        cursor.close();
                    }
                } catch ( SQLiteFullException e ) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database) +
                            context.getString(R.string.probably_out_of_free_space);
                    Common.e( TAG, e );
                }
                catch ( SQLiteException e ) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database);
                    Common.e( TAG, e );
                }
                catch ( Throwable e ) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database);
                }
                finally {
                    // Runs on success and after every caught failure alike.
                    dbh.close();
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Rubric> result) {
                // The animation stops whether the load succeeded, failed or was cancelled.
                animation.stopAnimation();
                if ( arrList != null ) {
                    arrList.clear();
                }
                else {
                    arrList = new ArrayList<Rubric>();
                }
                arrList.addAll(result);
                // An adapter from an earlier load already wraps arrList, so this notify shows the
                // refilled rows even when isCancelled is true.
                if ( lvMain.getAdapter() instanceof ArrayAdapter ) {
                    ((ArrayAdapter<?>) lvMain.getAdapter()).notifyDataSetChanged();
                }
                if ( !isCancelled ) {
                    if ( errMessage == null ) {
                        if (arrList == null) {
                            lvMain.setAdapter(null);
                        } else {
                            ArrayAdapter<Rubric> adapter = new ArrayAdapter<Rubric>(context,
                                    R.layout.listitem, R.id.text1, arrList);
                            lvMain.setAdapter(adapter);
                        }
                        // Puts back the position saved in onPause after each successful load.
                        lvMain.setSelectionFromTop(fragmentData.getListIndex(), fragmentData.getViewTop());
                    }
                    else {
                        Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                // The progress container is hidden only when there are rows; an empty list shows
                // the nothing-found text.
                if ( arrList == null || arrList.isEmpty() ) {
                    txtNothingFound.setVisibility(View.VISIBLE);
                }
                else {
                    lvMain.setVisibility(View.VISIBLE);
                    llProgress.setVisibility(View.GONE);
                }
            }
        }.execute();
    }


    /**
     * Overrides the base Otto handler and ignores the event.
     */
    @Override
    @Subscribe public void AfterInitOrder(AfterInitOrderEvent aioEventEvent) {

    }
}
