/*
 * Shows a list of rubrics for the selected city, read from the local database, and loads it each
 * time the view is created rather than on resume. onCreateView binds the views and fragmentData,
 * starts loadList, restores the search pattern and registers a search handler with MainActivity.
 * loadList queries on a background AsyncTask and fills arrList and the ListView on the UI thread.
 * Item clicks hide the search bar and push a fragment for the tapped rubric, and a submitted
 * search pushes one for the query. onPause stores the scroll offset that a later load restores,
 * and onDestroyView removes the handler and marks pending loads cancelled.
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

public class ViewTestsAndPricesInProfilesFragment extends AbstractAppListFragment {
    private ListView lvMain;
    /**
     * Backing list of the ArrayAdapter. onPostExecute refills it in place, so an existing adapter
     * picks up new rows after notifyDataSetChanged.
     */
    private ArrayList<Rubric> arrList;
    private TextView txtNothingFound;
    /**
     * Set true in onDestroyView and false in onPreExecute. While it is true, a finishing load
     * skips the adapter, the scroll restore and the error toast.
     */
    private boolean isCancelled;
    private TemporaryValues.FragmentData fragmentData;
    private Context context;
    private LinearLayout llProgress;
    private static final String TAG = ViewTestsAndPricesInProfilesFragment.class.getSimpleName();
    private MainActivity activity;
    /**
     * Set by loadList, which runs before the search handler is registered, so a submitted query
     * uses the city read when this view was created.
     */
    private int city_id;
    private BarAnimation animation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.i("*******", "2nd fragment 2 start");
        View view = inflater.inflate(R.layout.secondfragment_2, container, false);
        activity = (MainActivity) getActivity();
        this.context = activity;
        animation = new BarAnimation(getResources(), view, R.id.imageView, R.drawable.progress_bar_tile);
        lvMain = (ListView) view.findViewById(android.R.id.list);
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
        txtNothingFound = (TextView) view.findViewById(R.id.textView);
        fragmentData = TemporaryValues.getFragmentData(this);
        // loadList runs only here, so the list is queried again only when the view is recreated,
        // not on every resume.
        loadList();
        // Copies this fragment's saved pattern into the shared TemporaryValues slot, which
        // onDestroyView sets back to null.
        TemporaryValues.setSearchPattern(fragmentData.getSearchPattern());
        LogUtils.i("*********", "2nd fragment 2 search = " + TemporaryValues.getSearchPattern());
        LogUtils.i("*******", "2nd fragment 2 actionbar start");
        activity.showMagnifier(true);
        // Registers the search handler with the activity; onDestroyView passes null to remove it.
        activity.setISearchRequestedCallback(new ISearchRequestedCallback() {
            @Override
            public void onQueryTextSubmit(String query) {
                LogUtils.i("*********", "2nd fragment 2 set search = " + query);
                Analytics.logEvent("analysis_price_search");
                TemporaryValues.setSearchPattern(query);
                // Storing the query in fragmentData lets onCreateView restore it when this view is
                // rebuilt.
                fragmentData.setSearchPattern(query);
                Fragment newFragment;
                // Uses the same fragment type as item clicks, passing 0 where a click passes the
                // tapped rubric's id, together with the city and the query.
                newFragment = ViewTestsAndPricesByParentFragment.newInstance(1, 0, city_id, query, vnd);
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
        // position indexes arrList, which is the list the adapter was built over, so it matches
        // the tapped row.
        int id_1 = arrList.get(position).id;
        ((MainActivity) getActivity()).hideSearchBar();
        Fragment newFragment = ViewTestsAndPricesByParentFragment.newInstance(3, id_1,city_id, null, vnd);
        activity.getTabsStackManager().pushFragmentToTab(newFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
        // remember the scroll position to restore it after reload
        int i = lvMain.getFirstVisiblePosition();
        View v = lvMain.getChildAt(0);
        // Example: first visible item 5 with its top at -30 px and 8 px top padding stores (5,
        // -38), restored later by setSelectionFromTop. With no child on screen the offset is 0.
        int top = (v == null) ? 0 : (v.getTop() - lvMain.getPaddingTop());
        fragmentData.setListPosition(i, top);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.i("*******", "2nd fragment 2 stop");
        isCancelled = true;
        activity.showMagnifier(false);
        activity.setISearchRequestedCallback(null);
        LogUtils.i("*********", "2nd fragment 2 set search (on destroy) = null");
        TemporaryValues.setSearchPattern(null);
    }

    private void loadList() {
        city_id = new Settings(context).getCityId();
        new AsyncTask<Void, Void, List<Rubric>>() {
            String errMessage = null;

            @Override
            protected void onPreExecute() {
                // Clears a cancellation left by an earlier onDestroyView, because the fragment
                // instance can get a new view.
                isCancelled = false;
                animation.startAnimation();
                txtNothingFound.setVisibility(View.GONE);
                llProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<Rubric> doInBackground(Void... params) {
                List<Rubric> result = new ArrayList<Rubric>();

                DatabaseHelper dbh = DatabaseHelper.getInstance();
                try {
                    Cursor cursor = dbh.getCursor(new Queries().getRubricList(3, city_id));
                    // A null cursor leaves result as the empty list created above, with no error
                    // message.
                    if (cursor != null) {
                        // Each row becomes one Rubric; a cursor with no rows yields an immutable
                        // empty list.
                        if (cursor.moveToFirst()) {
                            result = new ArrayList<Rubric>();
                            do {
                                result.add(new Rubric(cursor));
                            } while (cursor.moveToNext());
                        } else {
                            result = Collections.emptyList();
                        }
                        cursor.close();
                    }
                } catch (SQLiteFullException e) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database) +
                            context.getString(R.string.probably_out_of_free_space);
                    Common.e(TAG, e);
                } catch (SQLiteException e) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database);
                    Common.e(TAG, e);
                } finally {
                    // Runs on success and on failure, including exceptions that are not caught
                    // here.
                    dbh.close();
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<Rubric> result) {
                // The animation stops whether the load succeeded, failed or was cancelled.
                animation.stopAnimation();
                if (arrList != null) {
                    arrList.clear();
                } else {
                    arrList = new ArrayList<Rubric>();
                }
                arrList.addAll(result);
                // An adapter from an earlier load already wraps arrList, so notifying it shows the
                // new rows even when the load was cancelled.
                if (lvMain.getAdapter() instanceof ArrayAdapter) {
                    ((ArrayAdapter<?>) lvMain.getAdapter()).notifyDataSetChanged();
                }
                if (!isCancelled) {
                    if (errMessage == null) {
                        if (arrList == null) {
                            lvMain.setAdapter(null);
                        } else {
                            ArrayAdapter<Rubric> adapter = new ArrayAdapter<Rubric>(context,
                                    R.layout.listitem, R.id.text1, arrList);
                            lvMain.setAdapter(adapter);
                        }
                        // Restores the position saved in onPause after each successful load.
                        lvMain.setSelectionFromTop(fragmentData.getListIndex(), fragmentData.getViewTop());
                    } else {
                        Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                // The progress container is hidden only when there are rows; an empty list shows
                // the nothing-found text.
                if (arrList == null || arrList.isEmpty()) {
                    txtNothingFound.setVisibility(View.VISIBLE);
                } else {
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
    @Subscribe
    public void AfterInitOrder(AfterInitOrderEvent aioEventEvent) {
    }

}
