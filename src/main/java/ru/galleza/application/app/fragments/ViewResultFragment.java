/*
 * Shows one lab result in a fragment. On resume it registers with the Otto event bus and posts a
 * result request: by token when the user is logged in, by session id otherwise. ResultLoadedEvent
 * then fills the patient header and the list through CustomAdapter. PDF open, send and print
 * clicks first ask for storage permission, then FileOperations either uses the cached file or
 * posts a download event and shows that action's progress bar; OnPdfLoaded hides the bar and runs
 * the action named in the event. Logged-in users also get a dynamics check whose start, stop and
 * answer events toggle the dynamics button, and most error paths end by posting a delayed back
 * press.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.linearlistview.LinearListView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.DynamicsListActivity;
import ru.galleza.application.app.activities.PrintDialogActivity;
import ru.galleza.application.app.activities.RegistrationByUserDataActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.model.PdfAction;
import ru.galleza.application.model.ResultData;
import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.progress.RequestStartsEvent;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.DownloadPdfByInzEvent;
import ru.galleza.application.services.http.events.request.DownloadPdfEvent;
import ru.galleza.application.services.http.events.request.OnGetUserResultDataByUserEvent;
import ru.galleza.application.services.http.events.request.OnGetUserResultdataBySession;
import ru.galleza.application.services.http.events.request.OnNeedShowDynamic;
import ru.galleza.application.services.http.events.respond.AfterNeedShowDynamic;
import ru.galleza.application.services.http.events.respond.OnPdfLoaded;
import ru.galleza.application.services.http.events.respond.ResultLoadedEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.HTTPQueries;
import ru.galleza.application.utils.LogUtils;

import rx.functions.Action1;

public class ViewResultFragment extends RestrictedAccessFragment {

    /**
     * Keys for the fragment arguments; INZ and REQUEST_ID are also reused as Intent extra keys
     * when DynamicsListActivity is started.
     */
    public static final String INZ = "INZ";
    public static final String REQUEST_ID = "Request ID";
    public static final String FROM_INZ = "FROM_INZ";
    /**
     * Milliseconds between reaching the end of the scroll and the registration dialog appearing.
     */
    public static final int SHOW_DIALOG_DELAY = 1000;
    /**
     * Status bar height in dp; getStatusBarHeight multiplies it by screen density, e.g. 24 × 2.0 =
     * 48 px.
     */
    public static final int STATUS_BAR_DENSITY = 24;

    /**
     * Read once in onCreateView; it decides whether reqId is taken from the arguments and which
     * result request showResult posts.
     */
    private boolean isUserLogged;
    private ScrollView mainScroll;
    private LinearListView lvMain;
    /**
     * The host activity, captured in onCreateView and used for toasts, inflating rows and building
     * Intents.
     */
    private Context context;
    /**
     * Comments by list position, built in the same order as the adapter's items; a null entry
     * means that row has no comment, and a tap on it does nothing.
     */
    private ArrayList<String> arrComments;
    private String inz;
    private String reqId;
    /**
     * Filled by onShowResult and forwarded as extras when the dynamics screen is opened.
     */
    private String patientName;
    /**
     * patientAge is shown in the header, while patientAgeDynamics is the value sent as the "Age"
     * extra to the dynamics screen.
     */
    private String patientAddress, patientSex, patientAge, patientAgeDynamics;
    /**
     * Points at the same view as root; header widgets are looked up through it.
     */
    private View vHeader;
    private ProgressBar pbRequest;
    /**
     * Each of the three PDF bars replaces its action button while that download runs;
     * isTaskRunning reads their visibility to block a second PDF action.
     */
    private ProgressBar pbSendRequest;
    private ProgressBar pbShowRequest;
    private ProgressBar pbPrintRequest;
    /**
     * Spinner for the dynamics check, shown between RequestStartsEvent and RequestStopsEvent with
     * code IS_SHOW_DYNAMIC_REQUEST.
     */
    private ProgressBar pbdRequest;
    private ImageButton btnOpenPDF;
    private ImageButton btnSendPDF;
    private ImageButton btnPrintPDF;
    private ImageButton btnDynamics;
    /**
     * Lowercased item names in list order, passed as the "GroupSortList" extra to the dynamics
     * screen.
     */
    private ArrayList<String> groupNames;
    /**
     * Set once the registration dialog has been shown, so the scroll checks stop offering it.
     */
    private boolean isRegisterDialogShow = false;
    /**
     * True while the dynamics check is in flight; onClickEvent ignores dynamics clicks meanwhile.
     */
    private boolean isDynamicsRunning;
    private boolean fromINZ = false;
    private boolean isShowDynamic;

    /**
     * Null identifiers are left out of the bundle, so getString returns null for them later;
     * fromINZ is always stored.
     */
    public static ViewResultFragment newInstance(String INZ, String reqId, boolean fromINZ) {
        ViewResultFragment viewResultFragment = new ViewResultFragment();

        final Bundle args = new Bundle();
        if (INZ != null) args.putString(ViewResultFragment.INZ, INZ);
        if (reqId != null) args.putString(ViewResultFragment.REQUEST_ID, reqId);
        args.putBoolean(ViewResultFragment.FROM_INZ, fromINZ);
        viewResultFragment.setArguments(args);

        return viewResultFragment;
    }

    private View root;
    /**
     * Null until the first ResultLoadedEvent; onClickEvent checks it before any PDF action, and
     * each result load replaces it with one bound to the new patient name.
     */
    private FileOperations fOperationsManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found on the inflated root, and the header's dynamics controls start disabled
        // until the server allows them.
        Analytics.logEvent("open_result");

        context = getActivity();
        root = inflater.inflate(R.layout.activity_result, container, false);
        mainScroll = (ScrollView) root.findViewById(R.id.result_activity_main_scroll);
        lvMain = (LinearListView) root.findViewById(R.id.listView);
        vHeader = root;

        pbRequest = (ProgressBar) vHeader.findViewById(R.id.progressBar);
        btnOpenPDF = (ImageButton) vHeader.findViewById(R.id.imageButtonShowPDF);
        btnSendPDF = (ImageButton) vHeader.findViewById(R.id.imageButtonSendPDF);
        btnPrintPDF = (ImageButton) vHeader.findViewById(R.id.imageButtonPrintPDF);
        btnDynamics = (ImageButton) vHeader.findViewById(R.id.imageButtonDynamics);
        pbdRequest = (ProgressBar) root.findViewById(R.id.progressBarDynamics);
        pbSendRequest = (ProgressBar) root.findViewById(R.id.progressBarSendPDF);
        pbShowRequest = (ProgressBar) root.findViewById(R.id.progressBarShowPDF);
        pbPrintRequest = (ProgressBar) root.findViewById(R.id.progressBarPrintPDF);

        // Stays disabled until an AfterNeedShowDynamic event with a positive answer enables it.
        btnDynamics.setEnabled(false);
        vHeader.findViewById(R.id.txtDynamics).setEnabled(false);

        // Spinner visible and list hidden until a result or an error event arrives.
        pbRequest.setVisibility(View.VISIBLE);
        lvMain.setVisibility(View.INVISIBLE);

        // Login state is sampled here, before the arguments are read, and is not re-read later in
        // this fragment's life.
        isUserLogged = userDataManager.isLoggedIn();

        inz = getArguments().getString(INZ);
        // Guests never take reqId from the arguments; onShowResult may still set it from the
        // loaded event.
        if (isUserLogged) reqId = getArguments().getString(REQUEST_ID);
        fromINZ = getArguments().getBoolean(FROM_INZ);



        if (!isUserLogged) {
            btnDynamics.setEnabled(false);
            vHeader.findViewById(R.id.txtDynamics).setEnabled(false);
        }
        // With no inz the format receives an empty string, so the title still renders.
        String ActivityTitle = (inz != null ? String.format(getString(R.string.inz_format), inz)
                : String.format(getString(R.string.inz_format), ""));
        getActivity().setTitle(ActivityTitle);
        modifyToolbar();
        // A tap opens the row's comment in a dialog; the list stays invisible until a result or an
        // error arrives, and onShowResult fills arrComments.
        lvMain.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(final LinearListView parent, final View view, final int position, final long id) {
                final String comment = arrComments.get(position);
                if (comment == null) return;
                // The dialog is not shown on an activity that is already finishing.
                if (getActivity().isFinishing()) return;
                ShowCommentFragment dialogFragment = ShowCommentFragment.newInstance(context, comment);
                dialogFragment.show(getActivity().getSupportFragmentManager(), ShowCommentFragment.TAG);
            }
        });

        // Wires the registration prompt to the scroll view before the first result arrives.
        showRegisterOnScroll();
        ((BaseActivity)getActivity()).setToolbarShadow(0);

        return root;
    }

    /**
     * On API 23+ a scroll listener watches for the bottom. Older versions lack
     * View.OnScrollChangeListener, so they check once, after a post, whether the content fits
     * without scrolling.
     */
    public void showRegisterOnScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mainScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Distance from the visible bottom edge to the last child's bottom; 0 means
                    // fully scrolled down. E.g. child bottom 2000, scroll height 800, scrollY 1200
                    // gives 2000 − 2000 = 0.
                    View view = mainScroll.getChildAt(mainScroll.getChildCount() - 1);

                    int diff = (view.getBottom() - (mainScroll.getHeight() + mainScroll
                            .getScrollY()));

                    if (diff == 0 && !isRegisterDialogShow && fromINZ) {

                        // The delayed task re-checks getActivity and isAdded because the fragment
                        // may have been detached during the delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && isAdded()) {
                                    showRegisterDialog();
                                }
                            }
                        }, SHOW_DIALOG_DELAY); // delay = 1 s
                    }
                }
            });
        } else {
            // Posted to the view's queue so canScroll reads heights after the creation code has
            // returned rather than during onCreateView.
            mainScroll.post(new Runnable() {
                @Override
                public void run() {
                    // Content that fits on the screen gets no scroll to the bottom, so this path
                    // offers the dialog without one.
                    if (fromINZ && !canScroll(mainScroll) && !isRegisterDialogShow) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && isAdded()) {
                                    showRegisterDialog();
                                }
                            }
                        }, SHOW_DIALOG_DELAY); // delay = 1 s
                    }
                }
            });
        }
    }

    /**
     * The positive button opens RegistrationByUserDataActivity; the negative one only dismisses
     * the dialog. The flag is set after show so later scroll triggers skip it.
     */
    public void showRegisterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setMessage(R.string.registration_message)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        Intent regIntent = new Intent(getActivity(), RegistrationByUserDataActivity.class);
                        getActivity().startActivity(regIntent);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        // Create the AlertDialog object and show it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Analytics.logRegisterByInz();
        isRegisterDialogShow = true;
    }

    /**
     * Compares the display height to the child height plus scroll padding, toolbar height and the
     * status bar estimate. E.g. display 1920, child 1500, no padding, toolbar 168, status 72 gives
     * 1740, which is below 1920, so it returns false.
     */
    private boolean canScroll(ScrollView scrollView) {

        View childView = scrollView.getChildAt(0);
        if (childView != null) {
            int childHeight = childView.getHeight();
            // The fragment's context is cast to Activity to reach the window manager; this assumes
            // the fragment is attached.
            Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            if (size.y < (childHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom() + (int)getResources().getDimension(R.dimen.toolbar_height) + getStatusBarHeight())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A density-based estimate; e.g. density 3.0 gives 72 px.
     */
    private int getStatusBarHeight() {
        return (int) (getResources().getDisplayMetrics().density * STATUS_BAR_DENSITY);
    }

    @Override
    public String getFragmentTitle() {
        // Builds the same title as onCreateView, but through the application context's resources
        // rather than the fragment's.
        String title = (inz != null) ? String.format(GallezaApp.getContext().getResources().getString(R.string.inz_format), inz)
                : String.format(GallezaApp.getContext().getResources().getString(R.string.inz_format), "");
        return title;
    }

    /**
     * The image button, label and wrapper button of each action map to one action id, so the
     * permission flow below only handles three cases. Dynamics is handled inline.
     */
    @Override
    public void onClickEvent(View view) {
        int btnNameId = -1;
        switch (view.getId()) {
            case R.id.imageButtonShowPDF:
            case R.id.txtShowPDF:
            case R.id.buttonShowPDF:
                btnNameId = R.id.imageButtonShowPDF;
                break;

            case R.id.imageButtonSendPDF:
            case R.id.txtSendPDF:
            case R.id.buttonSendPDF:
                btnNameId = R.id.imageButtonSendPDF;
                break;

            case R.id.imageButtonPrintPDF:
            case R.id.txtPrintPDF:
            case R.id.buttonPrintPDF:
                btnNameId = R.id.imageButtonPrintPDF;
                break;

            case R.id.imageButtonDynamics:
            case R.id.txtDynamics:
            case R.id.buttonDynamics:
                // Dynamics opens only after AfterNeedShowDynamic has allowed it and while no
                // IS_SHOW_DYNAMIC_REQUEST request is in flight.
                if (!isDynamicsRunning && isShowDynamic) {
                    setButtonHoverImage(btnDynamics, true);
                    final Intent intent = new Intent(context, DynamicsListActivity.class);
                    intent.putExtra(INZ, inz);
                    intent.putExtra(REQUEST_ID, reqId);
                    // Patient details come from the last loaded result and are null if no result
                    // has arrived yet.
                    intent.putExtra("Name", patientName);
                    intent.putExtra("Age", patientAgeDynamics);
                    intent.putExtra("Sex", patientSex);
                    intent.putExtra("Address", patientAddress);
                    intent.putExtra("GroupSortList", groupNames);
                    startActivity(intent);
                    Analytics.logProfileResultDynamic();
                    setButtonHoverImage(btnDynamics, false);
                }
                break;
        }

        // Dynamics clicks and unknown views stop here, as does any PDF click while one of the PDF
        // progress bars is showing.
        if (btnNameId == -1 || isTaskRunning()) {
            return;
        }

        // Copied to a final local so the anonymous subscriber can read it.
        final int action = btnNameId;
        ((BaseActivity) getActivity()).getRxPermissions().request("android.permission.WRITE_EXTERNAL_STORAGE").subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean granted) {
                if (granted && fOperationsManager != null) {
                    switch (action) {
                        case R.id.imageButtonShowPDF:
                            requestShowing();
                            break;
                        case R.id.imageButtonSendPDF:
                            requestSending();
                            break;
                        case R.id.imageButtonPrintPDF:
                            requestPrinting();
                            break;
                    }
                }
            }
        });

    }

    /**
     * The inherited registered flag keeps register and unregister paired across pause and resume.
     * The result is requested again on each resume, so returning from another screen reloads it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!registered) {
            eventBus.register(this);
            // A second subscriber, eventListener, follows the same registration cycle as this
            // fragment.
            eventBus.register(eventListener);
            registered = true;
        }

        showResult();

        if (GallezaApp.getUserDataManager().isLoggedIn()) {
            // Request code IS_SHOW_DYNAMIC_REQUEST tags the dynamics check. onProgressStart,
            // onProgressStops and onApiRetrofit recognise its events by the same code.
            OnNeedShowDynamic onNeedShowDynamic = new OnNeedShowDynamic(RequestCodesConstants.IS_SHOW_DYNAMIC_REQUEST, GallezaApp.getUserDataManager().getToken(), inz, reqId);
            GallezaApp.getEventBus().post(onNeedShowDynamic);
        }

    }

    /**
     * While unregistered, bus events such as a finished download or a loaded result are not
     * delivered to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (registered) {
            eventBus.unregister(this);
            eventBus.unregister(eventListener);
            registered = false;
        }
    }

    private void setButtonHoverImage(ImageButton btn, boolean longClick) {
        if (btn == btnOpenPDF) {
            if (fOperationsManager.isAvailable()) {
            } else {
            }
        } else if (btn == btnSendPDF) {
        } else if (btn == btnPrintPDF) {
        }
    }

    /**
     * Only the three PDF progress bars count as running tasks; the dynamics spinner does not.
     */
    private boolean isTaskRunning() {
        if (pbShowRequest != null && pbShowRequest.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (pbSendRequest != null && pbSendRequest.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (pbPrintRequest != null && pbPrintRequest.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * The bus carries start events for every request; only the dynamics check is acted on here.
     */
    @Subscribe
    public void onProgressStart(RequestStartsEvent event) {

        if (event.getInitialEvent().getRequestCode() == RequestCodesConstants.IS_SHOW_DYNAMIC_REQUEST) {
            btnDynamics.setVisibility(View.GONE);
            pbdRequest.setVisibility(View.VISIBLE);
            isDynamicsRunning = true;
        }

    }

    /**
     * Mirrors onProgressStart: the button returns, the spinner hides and dynamics clicks are
     * accepted again.
     */
    @Subscribe
    public void onProgressStops(RequestStopsEvent event) {
        if (event.getInitialEvent().getRequestCode() == RequestCodesConstants.IS_SHOW_DYNAMIC_REQUEST) {
            btnDynamics.setVisibility(View.VISIBLE);
            pbdRequest.setVisibility(View.GONE);
            isDynamicsRunning = false;
        }
    }

    /**
     * Enables the button and its label only on a positive answer; isShowDynamic then gates the
     * click in onClickEvent.
     */
    @Subscribe
    public void onDynamics(AfterNeedShowDynamic afterNeedShowDynamic) {
        if (afterNeedShowDynamic.isShowDynamic()) {
            isShowDynamic = true;
            btnDynamics.setEnabled(true);
            vHeader.findViewById(R.id.txtDynamics).setEnabled(true);
        } else {
            isShowDynamic = false;
            btnDynamics.setEnabled(false);
            vHeader.findViewById(R.id.txtDynamics).setEnabled(false);
        }
    }

    /**
     * Progress state is cleared first so isTaskRunning lets new clicks through, then the event's
     * own action, not currentActionType, picks what to do with the downloaded file.
     */
    @Subscribe
    public void onPdfLoaded(OnPdfLoaded onPdfLoaded) {
        hideProgressBarDownloadDialog();
        setButtonHoverImage(btnOpenPDF, false);
        switch (onPdfLoaded.getAction()) {
            case OPEN:
                fOperationsManager.openPdf();
                break;
            case SEND:
                fOperationsManager.sendPdf();
                break;
            case PRINT:
                fOperationsManager.printPdf();
                break;
        }
    }

    /**
     * Logged-in users ask by token, inz and reqId; guests ask by session id, with inz set
     * afterwards on the event.
     */
    private void showResult() {
        if (isUserLogged) {
            // Request code SHOW_RESULT_REQUEST tags the result load. Both error handlers match on
            // it to clear the header or pick the message.
            OnGetUserResultDataByUserEvent onGetUserResultDataByUserEvent = new OnGetUserResultDataByUserEvent(RequestCodesConstants.SHOW_RESULT_REQUEST, GallezaApp.getUserDataManager().getToken(), inz, reqId);
            GallezaApp.getEventBus().post(onGetUserResultDataByUserEvent);
        } else {
            OnGetUserResultdataBySession onGetUserResultdataBySession = new OnGetUserResultdataBySession(RequestCodesConstants.SHOW_RESULT_REQUEST, GallezaApp.getUserDataManager().getSessionId());
            onGetUserResultdataBySession.setInzId(inz);
            GallezaApp.getEventBus().post(onGetUserResultdataBySession);
        }
    }

    /**
     * Row view references cached in each row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView text1;
        private TextView text2;
        private TextView radiologyUrlTextView;
        private TextView text3;
        private ImageView btnInfo;
    }

    /**
     * Replaces all result state: a new FileOperations bound to the patient name, and fresh comment
     * and group lists built in item order so positions match the adapter rows.
     */
    @Subscribe
    public void onShowResult(ResultLoadedEvent event) {
        // Keeps the current reqId when the response carries none; guests, who start without one,
        // may get theirs here.
        if(event.getReqId() != null) reqId = event.getReqId();

        lvMain.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
        LogUtils.i("*********", "ИНЗ = " + inz);
        ResultShow resultShow = event.getDataSet();

        patientName = resultShow.getPatientName();
        // Created before the items are read, so PDF actions become possible as soon as a result
        // has loaded, even one with no items.
        fOperationsManager = new FileOperations(patientName, GallezaApp.getContext());
        patientAge = resultShow.getPatientAge();
        patientAgeDynamics = resultShow.getPatientAgeDynamics();
        patientSex = resultShow.getPatientSex();
        patientAddress = resultShow.getPatientAddress();
        arrComments = new ArrayList<>();
        groupNames = new ArrayList<>();
        if (resultShow.getItems() != null) {
            for (ResultData rd : resultShow.getItems()) {
                // Each item needs a non-null name here, since it is lowercased.
                groupNames.add(rd.getName().toLowerCase());
                arrComments.add(rd.getComment());
            }
        }
        ((TextView) vHeader.findViewById(R.id.txtFIO)).setText(patientName);
        ((TextView) vHeader.findViewById(R.id.txtAge)).setText(patientAge);
        ((TextView) vHeader.findViewById(R.id.txtSex)).setText(patientSex);
        ((TextView) vHeader.findViewById(R.id.txtOffice)).setText(patientAddress);
        HTTPQueries.clearBuffer();
        // With no items the adapter is removed, so the list shows no rows.
        if (resultShow.getItems() == null) {
            lvMain.setAdapter(null);
        } else {
            // The items list must be an ArrayList at run time for this cast to succeed.
            CustomAdapter adapter = new CustomAdapter(R.layout.results_list_item, (ArrayList<ResultData>) resultShow.getItems());
            lvMain.setAdapter(adapter);
        }
        setButtonHoverImage(btnOpenPDF, false);
    }

    /**
     * Runs for every API error: spinner hidden, a message picked by request code, then the screen
     * closes through a delayed back press.
     */
    @Subscribe
    public void onApiRetrofit(ApiErrorEvent apiErrorEvent) {
        lvMain.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
        // Cast to int so it can be switched on against the request code constants.
        final int requestCode = (int)apiErrorEvent.getParentEvent().getRequestCode();
        switch (requestCode) {
            case RequestCodesConstants.DOWNLOAD_PDF_REQUEST:
                // A failed download also restores the PDF button and clears the loading flag, so
                // the action can be retried.
                hideProgressBarDownloadDialog();
                Toast.makeText(context, getString(R.string.cannot_download_file), Toast.LENGTH_LONG).show();
                break;

            case RequestCodesConstants.IS_SHOW_DYNAMIC_REQUEST:
                Toast.makeText(context, getString(R.string.error_while_getting_data), Toast.LENGTH_LONG).show();
                break;

            // Header text is cleared so no stale patient data stays visible before the screen
            // closes.
            case RequestCodesConstants.SHOW_RESULT_REQUEST:
                Toast.makeText(context, getString(R.string.error_while_getting_data), Toast.LENGTH_LONG).show();
                ((TextView) vHeader.findViewById(R.id.txtFIO)).setText("");
                ((TextView) vHeader.findViewById(R.id.txtAge)).setText("");
                ((TextView) vHeader.findViewById(R.id.txtSex)).setText("");
                ((TextView) vHeader.findViewById(R.id.txtOffice)).setText("");
                break;
        }

        requestBackPressed();
    }

    /**
     * Network-level failures: a non-empty message is shown as is, except "timeout", which maps to
     * a localized message.
     */
    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent retrofitErrorEvent) {
        String errorMessage;
        if (retrofitErrorEvent.getError() == null) {
            errorMessage = "";
        } else {
            errorMessage = retrofitErrorEvent.getError().getMessage();
        }

        // A failed dynamics check is ignored here entirely, with no toast and no back press.
        Class<?> eventClass = retrofitErrorEvent.getRequestEvent().getClass();
        if (eventClass == OnNeedShowDynamic.class) {
            return;
        }

        // With no message text, the message is chosen by request code. Codes other than
        // DOWNLOAD_PDF_REQUEST and SHOW_RESULT_REQUEST show nothing.
        if (errorMessage == null || errorMessage.isEmpty()) {
            final int requestCode = (int)retrofitErrorEvent.getRequestEvent().getRequestCode();
            switch (requestCode) {
                case RequestCodesConstants.DOWNLOAD_PDF_REQUEST:
                    hideProgressBarDownloadDialog();
                    Toast.makeText(context, getString(R.string.cannot_download_file), Toast.LENGTH_LONG).show();
                    break;

                case RequestCodesConstants.SHOW_RESULT_REQUEST:
                    Toast.makeText(context, getString(R.string.could_not_load_data_from_server)
                            + getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                    break;
            }
        } else  {
            if (errorMessage.equals("timeout")) {
                Toast.makeText(context, context.getString(R.string.interrupted_error), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        lvMain.setVisibility(View.VISIBLE);
        pbRequest.setVisibility(View.GONE);
        requestBackPressed();
    }

    /**
     * Binds ResultData items to rows of the given layout; the dark green colour is resolved once
     * in the constructor rather than once per row.
     */
    private class CustomAdapter extends BaseAdapter {

        private ArrayList<ResultData> arrList;
        private LayoutInflater inflater;
        private int layout;
        private int greenDarkColor;

        public CustomAdapter(int layout, ArrayList<ResultData> arr) {
            greenDarkColor = getResources().getColor(R.color.new_main_green_dark);
            arrList = arr;
            this.layout = layout;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // arrList must not be null; onShowResult only builds this adapter when items exist.
            return arrList.size();
        }

        @Override
        public ResultData getItem(int position) {
            return arrList.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the item id, since the list is not reordered.
            return arg0;
        }

        /**
         * Every bound field is set on each call, because recycled rows keep whatever the previous
         * item set.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;

            if (convertView == null) {
                convertView = inflater.inflate(layout, parent, false);
                vh = new ViewHolder();
                vh.text1 = (TextView) convertView.findViewById(R.id.list_content1);
                vh.text2 = (TextView) convertView.findViewById(R.id.list_content2);
                vh.radiologyUrlTextView = (TextView) convertView.findViewById(R.id.radiology_url_view);
                vh.text3 = (TextView) convertView.findViewById(R.id.list_content3);
                vh.btnInfo = (ImageView) convertView.findViewById(R.id.imgInfo);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            ResultData result = arrList.get(position);
            vh.text1.setText(result.getName());
            String radiologyUrl = result.getRadiologyUrl();
            // With a radiology link, its HTML is rendered in its own view and made clickable
            // through LinkMovementMethod; without one that view is hidden.
            if (radiologyUrl != null) {
                vh.text2.setText(result.getValue());
                vh.radiologyUrlTextView.setVisibility(View.VISIBLE);
                vh.radiologyUrlTextView.setText(Html.fromHtml(radiologyUrl));
                vh.radiologyUrlTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                vh.text2.setText(result.getValue());
                vh.radiologyUrlTextView.setVisibility(View.GONE);
                vh.text2.setMovementMethod(null);
            }
            vh.text3.setText(result.getRange());

            // Matches the click rule in onCreateView: the info icon shows only for rows whose
            // comment is not null.
            vh.btnInfo.setVisibility(result.getComment() == null ? View.GONE : View.VISIBLE);

            // Out-of-range values are shown in red, the rest in dark green.
            vh.text2.setTextColor(result.isOutOfRange() ? Color.RED : greenDarkColor);

            return convertView;
        }
    }

    /**
     * Owns the cached PDF location under the app's private files directory and a loading flag; the
     * progress bar helpers set and clear that flag.
     */
    private class FileOperations {
        public static final String FILE_PROVIDER_ALIAS = "ru.galleza.application.fileprovider";
        private File extFolder;
        private String extFileName;
        private Context context;
        private boolean pdfLoadingInProgress = false;

        public FileOperations(String patientName, Context context) {
            this.context = context;
            if (patientName == null) {
                patientName = "";
            }
            // Internal private storage, so other apps reach the file only through FileProvider
            // URIs.
            extFolder = new File(context.getFilesDir(), "inzs");
            if (!extFolder.exists())
                extFolder.mkdirs();

            // E.g. inz 12345 and patient name "Test User" give analysis_12345_Test_User.pdf; a
            // null patient name becomes an empty part, giving analysis_12345_.pdf.
            extFileName = "analysis_" + inz + "_" + patientName.replace(" ", "_") + ".pdf";
        }

        /**
         * check file exist and his file size is more than 0 byte
         */
        public boolean pdfFileExists() {
            // A zero-length file counts as missing, so an empty leftover leads to a new download.
            final File file = new File(extFolder, extFileName);
            return (file.exists() && file.length() > 0);
        }

        public String getPath() {
            // Full path including the file name; download events receive it as the destination.
            return extFolder.getAbsolutePath() + "/" + extFileName;
        }

        private String getExtFileName() {
            return extFileName;
        }

        public void openPdf() {
            // getContext() resolves to the fragment's method, not to this class's context field.
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under a path it exposes.
            Uri uri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER_ALIAS, new File(extFolder, extFileName));
            ViewResultFragment.this.openPdf(uri);
        }

        public void sendPdf() {
            Uri uri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER_ALIAS, new File(extFolder, extFileName));
            ViewResultFragment.this.sendPdf(uri);
        }

        public void printPdf() {
            Uri uri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER_ALIAS, new File(extFolder, extFileName));
            ViewResultFragment.this.printPdf(uri, extFileName);
        }

        /**
         * False while a download is running, even if a complete older file exists, so a fresh
         * download isn't read halfway.
         */
        public boolean isAvailable() {
            return pdfFileExists() && !pdfLoadingInProgress;
        }

        public void startLoading() {
            pdfLoadingInProgress = true;
        }

        public void stopLoading() {
            pdfLoadingInProgress = false;
        }

        public boolean isLoading() {
            return pdfLoadingInProgress;
        }
    }

    /**
     * Closes the screen 300 ms later through MainActivity's back handling; any throwable, such as
     * a different host activity or a detached fragment, is swallowed.
     */
    private void requestBackPressed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ((MainActivity) getActivity()).onBackPressed();
                } catch (Throwable e) {
                }
            }
        }, 300);
    }

    /**
     * The MIME type comes from the content resolver for the FileProvider URI, and read permission
     * is granted to the viewer. If no activity handles the Intent, a chooser is tried, and if that
     * fails too, a toast is shown.
     */
    private void openPdf(Uri uri) {
        if (uri == null) return;
        Analytics.logProfileDownloadResult();

        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, context.getContentResolver().getType(uri));
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                startActivity(Intent.createChooser(i, getString(R.string.opening_pdf)));
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                Toast.makeText(context, getString(R.string.pdf_reader_not_installed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Attaches the PDF as a stream with subject and body text, then follows the same fallback as
     * openPdf: direct start, then a chooser, then a toast.
     */
    private void sendPdf(Uri uri) {
        Analytics.logProfileSendResult();

        final Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.analysis_result), inz));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.letter_body));
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.setType("text/plain");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                startActivity(Intent.createChooser(i, getString(R.string.choose_email_client)));
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                Toast.makeText(context, getString(R.string.email_client_not_installed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hands the URI, its type and a title built from the file name to PrintDialogActivity; any
     * start failure is only logged.
     */
    private void printPdf(Uri uri, String fileName) {
        Intent printIntent = new Intent(context, PrintDialogActivity.class);
        printIntent.setDataAndType(uri, context.getContentResolver().getType(uri));
        printIntent.putExtra("title", fileName + " (from Android device)");
        printIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(printIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the button for the action recorded by showProgressBarDownloadDialog and clears the
     * record, so a second call returns early. When an action was recorded, fOperationsManager must
     * not be null.
     */
    private void hideProgressBarDownloadDialog() {
        if (currentActionType == null) return;
        switch (currentActionType) {
            case Download:
                btnOpenPDF.setVisibility(View.VISIBLE);
                pbShowRequest.setVisibility(View.GONE);
                break;
            case Send:
                btnSendPDF.setVisibility(View.VISIBLE);
                pbSendRequest.setVisibility(View.GONE);
                break;
            case Print:
                btnPrintPDF.setVisibility(View.VISIBLE);
                pbPrintRequest.setVisibility(View.GONE);
                break;
        }
        currentActionType = null;
        fOperationsManager.stopLoading();
    }

    /**
     * Records the action, swaps its button for its progress bar and marks FileOperations as
     * loading; the argument must not be null, since it is switched on.
     */
    private void showProgressBarDownloadDialog(ResultActions estimatedResulTypeAction) {
        currentActionType = estimatedResulTypeAction;
        switch (currentActionType) {
            case Download:
                btnOpenPDF.setVisibility(View.GONE);
                pbShowRequest.setVisibility(View.VISIBLE);
                break;
            case Send:
                btnSendPDF.setVisibility(View.GONE);
                pbSendRequest.setVisibility(View.VISIBLE);
                break;
            case Print:
                btnPrintPDF.setVisibility(View.GONE);
                pbPrintRequest.setVisibility(View.VISIBLE);
                break;
        }
        fOperationsManager.startLoading();
    }

    /**
     * The single PDF action whose progress bar is showing; null when none is.
     */
    private ResultActions currentActionType;

    public enum ResultActions {
        Download, Send, Print;
    }

    /**
     * A cached, complete file opens at once. Otherwise, unless a download is already running, one
     * is posted, by token when a token exists and by session id otherwise, with PdfAction.OPEN so
     * that onPdfLoaded opens it.
     */
    private void requestShowing() {
        setButtonHoverImage(btnOpenPDF, true);
        if (fOperationsManager.isAvailable()) {
            fOperationsManager.openPdf();
        } else if (!fOperationsManager.isLoading()) {
            UserDataManager userDataManager = GallezaApp.getUserDataManager();
            if (userDataManager.getToken() != null && !userDataManager.getToken().isEmpty()) {
                DownloadPdfEvent downloadPdfEvent = new DownloadPdfEvent(RequestCodesConstants.DOWNLOAD_PDF_REQUEST, inz, reqId, userDataManager.getToken(), fOperationsManager.getPath(), PdfAction.OPEN);
                GallezaApp.getEventBus().post(downloadPdfEvent);
            } else {
                DownloadPdfByInzEvent downloadPdfEvent = new DownloadPdfByInzEvent(RequestCodesConstants.DOWNLOAD_PDF_REQUEST, inz, userDataManager.getSessionId(), fOperationsManager.getPath(), PdfAction.OPEN);
                GallezaApp.getEventBus().post(downloadPdfEvent);
            }
            showProgressBarDownloadDialog(ResultActions.Download);
            showToastz();
        }
        setButtonHoverImage(btnOpenPDF, false);
    }

    /**
     * Shows a short notice and then a long toast built from the save location text.
     */
    private void showToastz() {
        Toast.makeText(context, getString(R.string.pdf_will_be_downloaded_soon), Toast.LENGTH_SHORT).show();
        final String text = getString(R.string.file_will_be_saved_into_folder) + fOperationsManager.getPath() + fOperationsManager.getExtFileName();
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Same flow as requestShowing with PdfAction.SEND, except the progress bar is shown before the
     * event is posted.
     */
    private void requestSending() {
        setButtonHoverImage(btnSendPDF, true);
        if (fOperationsManager.isAvailable()) {
            fOperationsManager.sendPdf();
        } else if (!fOperationsManager.isLoading()) {
            showProgressBarDownloadDialog(ResultActions.Send);
            UserDataManager userDataManager = GallezaApp.getUserDataManager();
            if (userDataManager.getToken() != null && !userDataManager.getToken().isEmpty()) {
                DownloadPdfEvent downloadPdfEvent = new DownloadPdfEvent(RequestCodesConstants.DOWNLOAD_PDF_REQUEST, inz, reqId, userDataManager.getToken(), fOperationsManager.getPath(), PdfAction.SEND);
                GallezaApp.getEventBus().post(downloadPdfEvent);
            } else {
                DownloadPdfByInzEvent downloadPdfEvent = new DownloadPdfByInzEvent(RequestCodesConstants.DOWNLOAD_PDF_REQUEST, inz, userDataManager.getSessionId(), fOperationsManager.getPath(), PdfAction.SEND);
                GallezaApp.getEventBus().post(downloadPdfEvent);
            }
            showToastz();
        }
        setButtonHoverImage(btnSendPDF, false);
        setButtonHoverImage(btnOpenPDF, false);
    }

    /**
     * Same flow as requestShowing with PdfAction.PRINT, so that onPdfLoaded prints the file once
     * it arrives.
     */
    private void requestPrinting() {
        setButtonHoverImage(btnPrintPDF, true);
        if (fOperationsManager.isAvailable()) {
            fOperationsManager.printPdf();
        } else if (!fOperationsManager.isLoading()) {
            UserDataManager userDataManager = GallezaApp.getUserDataManager();
            if (userDataManager.getToken() != null && !userDataManager.getToken().isEmpty()) {
                DownloadPdfEvent downloadPdfEvent = new DownloadPdfEvent(RequestCodesConstants.DOWNLOAD_PDF_REQUEST, inz, reqId, userDataManager.getToken(), fOperationsManager.getPath(), PdfAction.PRINT);
                GallezaApp.getEventBus().post(downloadPdfEvent);
            } else {
                DownloadPdfByInzEvent downloadPdfEvent = new DownloadPdfByInzEvent(RequestCodesConstants.DOWNLOAD_PDF_REQUEST, inz, userDataManager.getSessionId(), fOperationsManager.getPath(), PdfAction.PRINT);
                GallezaApp.getEventBus().post(downloadPdfEvent);
            }
            showProgressBarDownloadDialog(ResultActions.Print);
            showToastz();
        }
        setButtonHoverImage(btnPrintPDF, false);
        setButtonHoverImage(btnOpenPDF, false);
    }

    private void modifyToolbar() {
    }

    /**
     * A StickyScrollView that reads the library's private redirectTouchesToStickyView flag by
     * reflection and reports touches as unhandled while it is set, so the scroll view doesn't
     * claim them.
     */
    public static class MyStickyScrollView extends StickyScrollView {

        private Field redirectTouchesToStickyViewField;

        public MyStickyScrollView(Context context) {
            super(context);
            init();
        }

        public MyStickyScrollView(Context context, AttributeSet attributeset) {
            super(context, attributeset);
            init();
        }

        public MyStickyScrollView(Context context, AttributeSet attributeset, int defStyle) {
            super(context, attributeset, defStyle);
            init();
        }

        private void init() {
            try {
                // The lookup goes one level up from the runtime class, which is StickyScrollView
                // for instances of this class.
                redirectTouchesToStickyViewField = this.getClass().getSuperclass().getDeclaredField("redirectTouchesToStickyView");
                redirectTouchesToStickyViewField.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The superclass runs first, so its own touch handling and any flag update happen
            // before the flag is read.
            boolean touchEventReturn = super.onTouchEvent(ev);
            boolean redirectTouchesToStickyView = false;
            try {
                // If the lookup in init failed, the field is null and get throws; the catch leaves
                // the flag false, so the superclass result stands.
                redirectTouchesToStickyView = (Boolean) redirectTouchesToStickyViewField.get(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return redirectTouchesToStickyView ? false : touchEventReturn;
        }

        public boolean onInterceptTouchEvent(MotionEvent ev) {
            boolean touchEventReturn = super.onInterceptTouchEvent(ev);
            boolean redirectTouchesToStickyView = false;
            try {
                redirectTouchesToStickyView = (Boolean) redirectTouchesToStickyViewField.get(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return redirectTouchesToStickyView ? false : touchEventReturn;
        }
    }
}
