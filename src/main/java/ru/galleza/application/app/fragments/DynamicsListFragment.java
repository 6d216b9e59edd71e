/*
 * Shows a list of group names for the person whose name, age, sex and address arrive as arguments,
 * and opens a chart fragment for the tapped group. On each resume it hides the list, posts a
 * request event carrying the user token, inz and reqId, and waits. The Otto subscriber methods
 * then fill the lists on success, or restore the view on error. Loaded data is kept twice: source
 * lists that stay whole, and working lists that search filtering rewrites. The header and footer
 * rows are removed while loading and re-added afterwards, and offset tracks whether the header
 * shifts list positions.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.DynamicsListActivity;
import ru.galleza.application.data.GroupDataAdapter;
import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.model.api.DynamicDataItem;
import ru.galleza.application.model.api.DynamicGroupItem;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnShowDynamicEvent;
import ru.galleza.application.services.http.events.request.ShowDynamicsEvent;
import ru.galleza.application.utils.TaskScheduller;

public class DynamicsListFragment extends RestrictedAccessFragment {

    /**
     * Group names in the order to sort loaded data into; when null, the order DynamicData returns
     * is kept.
     */
    private List<String>            groupSortList;
    /**
     * Full lists from the last loaded data, read together by index so entry i of each belongs to
     * the same group; searches read them but never change them.
     */
    private List<DynamicGroupItem> groupDataSource;
    private List<List<DynamicDataItem>>   plotDataSource;
    private List<List<DynamicDataItem>>   childDataSource;
    /**
     * Names handed to the list adapter, rebuilt from groupData on each initList.
     */
    private List<String>            groupDataNames = new ArrayList<>();
    /**
     * Working copies shown in the list; applySearch clears and refills them in place, and a tap at
     * index n reads groupData and plotData at the same n.
     */
    private List<DynamicGroupItem> groupData;
    private List<List<DynamicDataItem>>   plotData;
    private List<List<DynamicDataItem>>   childData;
    private ListView                elvMain;
    private View                    vHeader;
    private View                    vFooter;
    private ProgressBar             pbRequest;
    private Context                 context;
    private String                  name;
    private String                  age;
    private String                  sex;
    private String                  address;
    private String                  inz;
    private String                  reqId;
    private Handler mainHandler;
    private static final String ADDRESS                 = "address";
    private static final String NAME                    = "name";
    private static final String SEX                     = "sex";
    private static final String AGE                     = "age";
    private static final String REQ_ID                  = "reqId";
    private static final String INZ                     = "inz";
    private static final String GROUP_SORT_LIST         = "groupSortList";
    /**
     * Number of header rows before the first group row: 1 while vHeader is attached, 0 while it is
     * removed.
     */
    private int                     offset              = 1;
    /**
     * False from the moment a request is posted until initList runs, which blocks searching while
     * data is missing.
     */
    private boolean                 loaded              = true;
    /**
     * Static, so getScreenWidth returns the width last measured by any instance.
     */
    private static int              screenWidth;
    private TaskScheduller          taskScheduller;


    /**
     * Packs every value into the arguments bundle so onCreate can read them back; the sort list
     * goes in as a Serializable ArrayList.
     */
    public static Fragment newInstance(String name, String age, String gender, String address, String inz, String reqId, ArrayList<String> groupSortList){
        Bundle bundle = new Bundle();
        bundle.putString(DynamicsListFragment.NAME, name);
        bundle.putString(DynamicsListFragment.AGE, age);
        bundle.putString(DynamicsListFragment.SEX, gender);
        bundle.putString(DynamicsListFragment.ADDRESS, address);
        bundle.putString(DynamicsListFragment.INZ, inz);
        bundle.putString(DynamicsListFragment.REQ_ID, reqId);
        bundle.putSerializable(DynamicsListFragment.GROUP_SORT_LIST, groupSortList);

        Fragment fragment = new DynamicsListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            this.name = getArguments().getString(DynamicsListFragment.NAME);
            this.age = getArguments().getString(DynamicsListFragment.AGE);
            this.sex = getArguments().getString(DynamicsListFragment.SEX);
            this.address = getArguments().getString(DynamicsListFragment.ADDRESS);
            this.inz = getArguments().getString(DynamicsListFragment.INZ);
            this.reqId = getArguments().getString(DynamicsListFragment.REQ_ID);
            this.groupSortList = (ArrayList)getArguments().getSerializable(GROUP_SORT_LIST);
        }
        taskScheduller = new TaskScheduller();
        // Created on the thread running onCreate, the main thread, so runnables posted to it from
        // the search task touch the views there.
        mainHandler = new Handler();

        // Keeps this instance across configuration changes, so loaded lists and fields survive
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dynamics_list, container, false);
        context = getActivity();
        pbRequest        = (ProgressBar)v.findViewById(R.id.progressBar);
        LinearLayout llMain = (LinearLayout)v.findViewById(R.id.main_container);
        elvMain = (ListView)v.findViewById(R.id.expandableListView);
        // Header and footer are inflated once here and attached or detached later as the loading
        // state changes.
        vHeader = inflater.inflate(R.layout.dynamics_list_header, null);
        vFooter = inflater.inflate(R.layout.dynamics_list_footer, null);
        Button btnBack = (Button)vFooter.findViewById(R.id.button);

        ((TextView) vHeader.findViewById(R.id.txtFIO)).setText(name);
        ((TextView) vHeader.findViewById(R.id.txtAge)).setText(age);
        ((TextView) vHeader.findViewById(R.id.txtSex)).setText(sex);
        ((TextView)vHeader.findViewById(R.id.txtOffice)).setText(address);

        calculateScreenWidth();

        elvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header rows. With the header attached, tapping the
                // first group gives position 1 and newPosition 0, while taps on the header or
                // footer fall outside the range and are ignored.
                int newPosition = position - offset;
                if (newPosition < 0 || newPosition >= groupData.size()) return;

                ((DynamicsListActivity)getActivity()).getSearchBar().setVisible(false);
                ((DynamicsListActivity)getActivity()).getSearchBar().collapseActionView();
                // The chart receives the plot list at the same index as the tapped group.
                Fragment framgent = DynamicsChartFragment.newInstance(name, age, sex, address, groupData.get(newPosition).getGroupName(), plotData.get(newPosition));
                pushFragment(framgent);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        ((BaseActivity)getActivity()).setToolbarShadow(0);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DynamicsListActivity) getActivity()).setDrawerState(true);
        if ((DynamicsListActivity)getActivity() != null && ((DynamicsListActivity)getActivity()).getSearchBar() != null)
            ((DynamicsListActivity)getActivity()).getSearchBar().setVisible(true);
        // Runs on every resume, including a return from the chart through the back stack, so the
        // data is requested again each time.
        showDynamics();
        getActivity().setTitle(this.getString(R.string.dynamics));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        calculateScreenWidth();
    }

    /**
     * Measures the display width into the static screenWidth; called when the view is created and
     * again after each configuration change.
     */
    private void calculateScreenWidth() {
        // Find the width of the screen
        Point point = new Point();
        WindowManager windowManager = getActivity().getWindowManager();
        // Before HONEYCOMB_MR2 Display.getSize is not available, so the older getWidth is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
        } else {
            windowManager.getDefaultDisplay().getSize(point);
            screenWidth = point.x;
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Replaces the content of simple_fragment and records it on the back stack so Back returns to
     * this list; commitAllowingStateLoss lets the commit go through even after the activity has
     * saved its state.
     */
    public void pushFragment(Fragment fragment){
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.simple_fragment, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Puts the screen into loading mode and posts the request; the reply arrives through
     * onDynamics or one of the error handlers.
     */
    private void showDynamics(){
        pbRequest.setVisibility(View.VISIBLE);
        elvMain.setVisibility(View.INVISIBLE);
        if (vHeader != null){
            elvMain.removeHeaderView(vHeader);
            // With the header gone, no rows precede the groups, so offset drops to 0.
            offset = 0;
        }
        if (vFooter != null){
            elvMain.removeFooterView(vFooter);
        }
        // SHOW_DYNAMICS_REQUEST is the request code of the dynamics request
        OnShowDynamicEvent event = new OnShowDynamicEvent(RequestCodesConstants.SHOW_DYNAMICS_REQUEST, GallezaApp.getUserDataManager().getToken(), inz, reqId);
        eventBus.post(event);
        // Cleared after posting, so applySearch ignores input until initList sets it again.
        loaded = false;
    }

    /**
     * Filters the list by group-name prefix inside a task handed to the scheduler, and applies the
     * result on the main thread through mainHandler.
     */
    public void applySearch(final String search){
        if (!loaded) return;

        taskScheduller.schedulle(new Runnable() {
            @Override
            public void run() {
                // search
                if (search == null || search.length() == 0){
                    // An empty or null query restores the working lists from the full source
                    // lists; initList runs only once all three working lists exist, which is after
                    // the first onDynamics.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (groupData != null){
                                groupData.clear();
                                groupData.addAll(groupDataSource);
                            }
                            if (childData != null){
                                childData.clear();
                                childData.addAll(childDataSource);
                            }
                            if (plotData != null){
                                plotData.clear();
                                plotData.addAll(plotDataSource);
                            }

                            if (groupData != null && childData != null && plotData != null)
                                initList();
                        }
                    });
                }
                else {
                    // Builds the filtered lists separately, so the visible list changes only
                    // inside the posted runnable.
                    final List<DynamicGroupItem> groupDataArray = new ArrayList<>();
                    final List<List<DynamicDataItem>>   childDataArray = new ArrayList<>();
                    final List<List<DynamicDataItem>>   plotDataArray  = new ArrayList<>();

                    String sourceString = search.toLowerCase();
                    for (int i = 0; i < groupDataSource.size(); i++) {
                        // Case-insensitive prefix match: the query "Ab" keeps a group named "abc"
                        // but not "cab".
                        if (groupDataSource.get(i).getGroupName().toLowerCase().startsWith(sourceString)){
                            groupDataArray.add(groupDataSource.get(i));
                            // The size checks keep the loop going when the plot or child list is
                            // shorter than the group list; that group then gets no entry in the
                            // shorter list.
                            if (i < plotDataSource.size())
                                plotDataArray.add(plotDataSource.get(i));
                            if (i < childDataSource.size())
                                childDataArray.add(childDataSource.get(i));
                        }
                    }

                    // Clears and refills the existing lists rather than replacing them, so the
                    // references held in groupData, childData and plotData stay the same.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            groupData.clear();
                            childData.clear();
                            plotData.clear();

                            groupData.addAll(groupDataArray);
                            childData.addAll(childDataArray);
                            plotData.addAll(plotDataArray);

                            initList();
                        }
                    });
                }
            }
        }, 400);
    }

    /**
     * True once data is shown; callers can check it before calling applySearch, which otherwise
     * ignores the call.
     */
    public boolean readyToSearch(){
        return loaded;
    }

    // --- REQUESTS -----

    @Subscribe
    public void onDynamics(ShowDynamicsEvent event){
        DynamicData data = event.getDataSet();
        //sort
        if (groupSortList != null) {
            // Sorting happens on the received data before any copy is taken, so the source and
            // working lists both use the sorted order.
            data.sort(groupSortList);
        }
        // Each working list starts as a fresh copy of its source, so later filtering never changes
        // the source.
        this.groupDataSource =  data.getGroupData();
        this.groupData       = new ArrayList<>();
        this.groupData.addAll(groupDataSource);

        this.plotDataSource  = data.getPlotData();
        this.plotData        = new ArrayList<>();
        this.plotData.addAll(plotDataSource);

        this.childDataSource = data.getChildData();
        this.childData = new ArrayList<>();
        this.childData.addAll(this.childDataSource);

        // Header and footer are added only when absent, so repeated replies never add them twice;
        // re-adding the header sets offset back to 1.
        if (elvMain.getHeaderViewsCount() == 0){
            elvMain.addHeaderView(vHeader);
            offset = 1;
        }
        if (elvMain.getFooterViewsCount() == 0)
            elvMain.addFooterView(vFooter);
        initList();
    }


    /**
     * Rebuilds the names list and sets a new adapter each time rather than updating the old one,
     * then shows the list and marks loading finished.
     */
    private void initList(){
        groupDataNames.clear();
        for (int i = 0; i < groupData.size(); i++){
            groupDataNames.add(groupData.get(i).getGroupName());
        }

        GroupDataAdapter adapter = new GroupDataAdapter(getActivity(), groupDataNames);
        elvMain.setAdapter(adapter);

        elvMain.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
        loaded = true;
    }

    @Subscribe
    public void onApiRetrofit(ApiErrorEvent event){
        // Leaves loading mode without changing loaded, so applySearch keeps ignoring input after
        // this error.
        elvMain.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
        // Only failures of the dynamics request, which has code SHOW_DYNAMICS_REQUEST, show a
        // message. Errors for other requests only restore the list visibility.
        if ((int)event.getParentEvent().getRequestCode() == RequestCodesConstants.SHOW_DYNAMICS_REQUEST)
            Toast.makeText(context, context.getString(R.string.could_not_load_data_from_server), Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent event){
        // Uses the error's message when present. A null error gives "", and an empty or null
        // message falls back to the generic text plus the connection hint.
        String error = event.getError() == null ? "" : event.getError().getMessage();
        if (error != null && !error.isEmpty())
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, getString(R.string.could_not_load_data_from_server) + getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
        // Restores the header, and below it the footer, so the screen looks as it did before
        // loading.
        hideSearchBar();
        if (elvMain.getFooterViewsCount() == 0)
            elvMain.addFooterView(vFooter);
        elvMain.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
    }

    /**
     * Attaches the header row if it is missing and sets offset to 1, so tap positions stay
     * aligned.
     */
    public void hideSearchBar() {
        if (elvMain.getHeaderViewsCount() == 0){
            elvMain.addHeaderView(vHeader);
            offset = 1;
        }
    }

    /**
     * Detaches the header and sets offset to 0; together with hideSearchBar this keeps offset
     * matching what the list shows.
     */
    public void showSearchBar(){
        elvMain.removeHeaderView(vHeader);
        offset = 0;
    }
}
