/*
 * Shows the user's test results as an expandable list grouped by patient, driven by events on the
 * Otto bus. onResume either resets the section when neither a token nor a session id exists, or
 * posts a results request. onResults hands the returned patient results to a background thread.
 * That thread rebuilds headers and childs, moves the patient flagged as mine to the front, and
 * installs a ResultAdapter on the UI thread. The error subscribers restore the list and hide the
 * progress bar, and tapping a child passes its INZ and request id to MainActivity.showResult.
 */
package ru.galleza.application.app.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.adapters.ResultAdapter;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.tabbed.AppSection;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.api.ResultListItem;
import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.model.api.profile.PatientResult;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnChangeOfficeRequest;
import ru.galleza.application.services.http.events.request.OnGetPatientResultsEvent;
import ru.galleza.application.services.http.events.respond.AfterChangeOfficeEvent;
import ru.galleza.application.services.http.events.respond.GetResultsEvent;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

public class ViewResultsListFragment extends RestrictedAccessFragment {
    private Context context;
    private ExpandableListView resultList;
    private ProgressBar pbRequest;
    /**
     * Patients shown as groups, in display order; group position i is headers.get(i).
     */
    private List<Patient> headers = new ArrayList<Patient>();
    /**
     * Results per patient, keyed by patient id; the background fill replaces this with a
     * LinkedHashMap so keys keep the order of the server list.
     */
    private HashMap<String, List<ResultListItem>> childs = new HashMap<String, List<ResultListItem>>();
    private String reqIdForMyData;
    private static ArrayList<String> arrINZ;
    private static JSONArray arrJSON;
    private Settings settings;

    public static Fragment newInstance() {
        ViewResultsListFragment viewResultsListFragment = new ViewResultsListFragment();
        return viewResultsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps headers and childs across configuration changes, while the
        // views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.results_list, container, false);

        context = getActivity();

        resultList = (ExpandableListView) v.findViewById(R.id.result_list);

        // Each office button posts a change-office request with a fixed numeric id, office GUID
        // and display name; the reply arrives as AfterChangeOfficeEvent in onUpdated.
        v.findViewById(R.id.office1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new OnChangeOfficeRequest(1L, "593625A1-000F-47BC-B39D-24E7A747C9B5", "Авиамоторная"));
            }
        });
        v.findViewById(R.id.office2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                eventBus.post(new OnChangeOfficeRequest(2L, "222A4697-8714-4883-B150-0F59B5757C72", "Аэропорт"));
            }
        });



        View header = inflater.inflate(R.layout.results_list_header, null);

        resultList.addHeaderView(header);

        // setIndicatorBoundsRelative exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // use absolute bounds; both calls pass a 7dp start bound and 0 as the end bound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            resultList.setIndicatorBounds(Common.dpToPixels(7.0F), 0);
        } else {
            resultList.setIndicatorBoundsRelative(Common.dpToPixels(7.0F), 0);
        }

        pbRequest = (ProgressBar) v.findViewById(R.id.progressBar);

        resultList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
                // Both lookups return an empty string when the positions do not map to a stored
                // item. Returning false leaves the click unconsumed.
                showResultData(getINZ(groupPos, childPos), getINZCode(groupPos, childPos));
                return false;
            }
        });

        // The button and both header icons all route to the same addResult call.
        v.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addResult();
            }});

        v.findViewById(R.id.imgPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addResult();
            }});

        v.findViewById(R.id.imgArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addResult();
            }});

        settings = new Settings(getActivity());


        ((BaseActivity)getActivity()).setToolbarShadow(0);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        String token = GallezaApp.getUserDataManager().getToken();

        String sessionId = GallezaApp.getUserDataManager().getSessionId();

        // With neither credential, the tab stack is reset to the section's first screen. If only
        // the session id exists, the request is still posted, with a null token.
        if (token == null && sessionId == null){
            ((MainActivity)getActivity()).getTabsStackManager().setFirstTabInSection(0);
            ((MainActivity)getActivity()).dropScreenHierarhy(AppSection.Inzs);
        }else {
            // GET_RESULT_LIST_REQUEST is the request code that onApiRetrofit checks before showing
            // the account-loading error.
            OnGetPatientResultsEvent event = new OnGetPatientResultsEvent(RequestCodesConstants.GET_RESULT_LIST_REQUEST, token);
            eventBus.post(event);
        }

        ((MainActivity)getActivity()).getSupportActionBar().setCustomView(R.layout.galleza_title);
    }

    @Subscribe
    public void onUpdated(AfterChangeOfficeEvent event){
        // Only logs the response timestamp divided by 1000; the list is not reloaded here.
        LogUtils.e("TIMME", "Time : "+event.getTimestamp()/1000+" seconds ");
    }

    private void addResult(){
        FragmentActivity activity = getActivity();

        // Skips the call when the hosting activity is gone, so a late click does not reach a
        // destroyed MainActivity.
        if (!Common.isActivityDestroyed(activity)) {

            ((MainActivity)activity).addResult();
        }
    }

    /**
     * Maps group position i to a patient through headers, then child to that patient's item in
     * childs. Any miss, such as an index out of range or no list for the id, is caught and yields
     * an empty string.
     */
    private String getINZ(int i, int child) {
        try {
            List<ResultListItem> items = childs.get(headers.get(i).getPatientId());
            ResultListItem item = items.get(child);
            return item.getInz();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same lookup as getINZ, but returns the item's request id, which showResultData passes on as
     * the test id.
     */
    private String getINZCode(int i, int child) {
        try {
            List<ResultListItem> items = childs.get(headers.get(i).getPatientId());
            ResultListItem item = items.get(child);
            return item.getReqId();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same lookup, with the item's status turned into display text by translateStatus.
     */
    private String getStatus(int i, int child) {
        try {
            List<ResultListItem> items = childs.get(headers.get(i).getPatientId());
            ResultListItem item = items.get(child);
            return translateStatus(item.getStatus());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private void showResultData(String inz, String testId) {
        // Ignores clicks that arrive after the fragment has detached.
        if (getActivity() != null && isAdded()) {
            ((MainActivity)getActivity()).showResult(testId, inz);
        }
    }

    /**
     * Maps the status codes complete, partial and none to localized text; any other value yields
     * an empty string. A null status throws here, and getStatus catches that.
     */
    private String translateStatus(String status) {
        if (status.equals("complete")){
            return context.getString(R.string.ready);
        }else if(status.equals("partial")){
            return context.getString(R.string.partly_ready);
        }else if(status.equals("none")){
            return context.getString(R.string.not_ready);
        }else{
            return "";
        }
    }

    /// SUBSCRIBERS / OTTO

    @Subscribe
    public void onApiRetrofit(ApiErrorEvent event) {
        // Any API error brings the list back and stops the spinner before the request code is
        // checked.
        resultList.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);

        // Only the results request (GET_RESULT_LIST_REQUEST) shows a toast; other failed requests
        // just restore the list.
        if ((int) event.getParentEvent().getRequestCode() == RequestCodesConstants.GET_RESULT_LIST_REQUEST) {
            Toast.makeText(context, context.getString(R.string.error_during_entering_account)+"\n" +context.getString(R.string.could_not_load_data_from_server), Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onNetworkUnavailable(NetworkUnavailableEvent event) {
        // A missing network only restores the list; no message is shown here.
        resultList.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
    }

    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent event) {
        // Defaults to an empty message so the string checks below never see null.
        String error = "";

        if (event.getError() != null && event.getError().getMessage() != null) {
            error = event.getError().getMessage();
        }

        // TODO: Локализация
        if (event != null) {
            // A message equal to timeout or containing No address associated gets the generic
            // interrupted text; any other message is shown as it is.
            if (error.equals("timeout") || error.contains("No address associated")) {
                Toast.makeText(context, context.getString(R.string.interrupted_error), Toast.LENGTH_LONG).show();
            } else {
                //TODO: локализация
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(context, context.getString(R.string.interrupted_error), Toast.LENGTH_LONG).show();
        }

        // Runs after the toast, so the list is restored whatever message was shown.
        resultList.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
    }

    @Subscribe
    public void onResults(GetResultsEvent event) {

        // A null data set shows a no-analyses message instead of filling the list.
        if (event.getDataSet() == null) {
            Toast.makeText(context, context.getString(R.string.analyses_not_exist), Toast.LENGTH_LONG).show();
        } else {
            // Building the lists runs off the UI thread; FillResultListRunnable posts the adapter
            // update back with runOnUiThread.
            Runnable task = new FillResultListRunnable(event.getDataSet());
            new Thread(task).start();
        }
    }

    /**
     * Rebuilds headers and childs from the list of PatientResult, then binds them to the list
     * view.
     */
    private class FillResultListRunnable implements Runnable {
        List<PatientResult> itemsList;

        public FillResultListRunnable(List<PatientResult> itemsList) {
            this.itemsList = itemsList;
        }

        @Override
        public void run() {
            try {
                // Fresh collections replace the fields on every response, so groups from an
                // earlier response never mix with the new ones.
                headers = new ArrayList<Patient>();
                childs = new LinkedHashMap<String, List<ResultListItem>>();

                for (PatientResult item : itemsList) {
                    Patient header = item.getPatient();

                    List<ResultListItem> inzlist = item.getInzs();

                    // Patients with no results are skipped, so they get no group at all.
                    if (inzlist == null || inzlist.isEmpty()) {
                        continue;
                    }

                    //add to header list
                    headers.add(header);

                    // Copies the items into a new list stored under the patient id, which is the
                    // key getINZ and getINZCode look up.
                    List<ResultListItem> resList = new ArrayList<ResultListItem>();

                    for (ResultListItem child : inzlist) {
                        resList.add(child);
                    }

                    childs.put(header.getPatientId(), resList);
                }

                // When some patient is mine but is not first, it is moved to slot 0 and the others
                // keep their relative order. For example, [A, B(mine), C] becomes [B, A, C]. The
                // counter i starts at 1 because slot 0 is reserved for the own patient.
                if (headers.size() > 0 && hasMy(headers)) {

                    Patient headerPatient = headers.get(0);

                    if (!headerPatient.isMine()) {

                        Patient[] temp = new Patient[headers.size()];

                        int i = 1;
                        for (Patient header : headers) {
                            if (header.isMine()) {
                                temp[0] = header;
                            } else {
                                temp[i] = header;
                                i++;
                            }
                        }

                        // Wrapped in a new ArrayList because Arrays.asList returns a fixed-size
                        // list.
                        headers = new ArrayList(Arrays.asList(temp));
                    }
                }

                // If the fragment has detached by the time the loop finishes, the new data stays
                // in the fields but nothing is bound.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ResultAdapter resultAdapter = new ResultAdapter(context, headers, childs);
                            resultList.setAdapter(resultAdapter);
                            // Expands the first group, which after the reordering is the user's
                            // own patient when one exists.
                            resultList.expandGroup(0);
                            resultList.setVisibility(View.VISIBLE);
                            pbRequest.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * True if any patient is flagged as mine; false for an empty list.
         */
        private boolean hasMy(List<Patient> headers) {
            for (Patient header : headers) {
                if (header.isMine()) {
                    return true;
                }
            }

            return false;
        }
    }
}
