/*
 * Runs the app's main tabbed screen: four bottom tabs plus side-menu sections (loyalty, history,
 * office choice), each with its own fragment stack kept by tabsStackManager, which reports every
 * push and pop back through StackChangesListener so the action bar matches the top fragment. The
 * Inzs section also has a first-tab mode (0, 1, 4 or 5) that picks its root fragment: login or PIN
 * entry, the results list, the add-result form, or a single result. Startup sync begins in
 * onResume: the activity registers on the Otto event bus, asks for location permission, then posts
 * city-loading requests. Their start, progress, stop and error events come back to the @Subscribe
 * handlers, which drive a progress dialog and then either run the PickCity task or post a database
 * update. Broadcast actions and side-menu overrides route into the same section, reset and logout
 * methods. The bus is unregistered in onPause, so events posted while the activity is paused do
 * not reach it.
 */
package ru.galleza.application.app.activities.tabbed;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.otto.Subscribe;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseMenuActivity;
import ru.galleza.application.app.activities.CityPickActivity;
import ru.galleza.application.app.activities.ISociaActivity;
import ru.galleza.application.app.activities.PinRegistrtationActivity;
import ru.galleza.application.app.activities.ProfileActivity;
import ru.galleza.application.app.activities.SocialLogoutCallback;
import ru.galleza.application.app.fragments.AbstractAppFragment;
import ru.galleza.application.app.fragments.AbstractAppListFragment;
import ru.galleza.application.app.fragments.AddResultTabFragment;
import ru.galleza.application.app.fragments.AuthorizationBaseFragment;
import ru.galleza.application.app.fragments.BasketFragment;
import ru.galleza.application.app.fragments.CityPickFragment;
import ru.galleza.application.app.fragments.LoyaltyProgramFragment;
import ru.galleza.application.app.fragments.NewAppDialogFragment;
import ru.galleza.application.app.fragments.OfficesBaseFragment;
import ru.galleza.application.app.fragments.OrderHistoryFragment;
import ru.galleza.application.app.fragments.PinLoginFragment;
import ru.galleza.application.app.fragments.SendQuestionFragment;
import ru.galleza.application.app.fragments.ServicesFragment;
import ru.galleza.application.app.fragments.ViewResultFragment;
import ru.galleza.application.app.fragments.ViewResultsListFragment;
import ru.galleza.application.app.fragments.ViewTestsAndPricesBaseFragment;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.PinMode;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.AbstractApiDataService;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.progress.RequestProgressEvent;
import ru.galleza.application.services.http.events.progress.RequestStartsEvent;
import ru.galleza.application.services.http.events.progress.RequestStopsEvent;
import ru.galleza.application.services.http.events.request.CloseWorkerTaskEvent;
import ru.galleza.application.services.http.events.request.OnGetAfterLoginEvent;
import ru.galleza.application.services.http.events.request.OnGetCitiesRequest;
import ru.galleza.application.services.http.events.request.OnUpdateDBTablesEvent;
import ru.galleza.application.services.http.events.respond.CitiesLoadedEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.CityDistances;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.GPSTracker;
import ru.galleza.application.utils.HTTPQueries;
import ru.galleza.application.utils.IConnectionChecker;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.TemporaryValues;

import rx.functions.Action1;

public class MainActivity extends BaseMenuActivity implements ISociaActivity {

    /**
     * Request code used by onChangeCityRequest; onActivityResult reacts to it only with RESULT_OK
     * and non-null data, by rebuilding the stacks and posting a full database reset.
     */
    public static final int CHANGE_CITY_REQUEST = 1;
    public static final int VIEW_TEST_REQUEST = 11011;

    /**
     * Equals 1,800,000 ms; doInitSyncLogic compares it with the time since the stored
     * "cities_last_update" value to decide whether startup sync can be skipped.
     */
    private static final long CITIES_UPDATING_PERIOD
            = 30 * 60 * 1000; // 30 minutes in milliseconds
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Both statics are replaced on every onCreate, so they hold the objects built by the most
     * recently created instance of this activity.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker; // Instance that can be used to send tracking hits.

    /**
     * Boolean extra read from the result of REGISTRATON_CODE; when true, onActivityResult treats
     * the user as logged in with email authorization and a correct PIN.
     */
    public static String HAS_SESSION = "has_ssession";
    public static int REGISTRATON_CODE = 11311;

    /**
     * Extra key and value put into the CityPickActivity intent by onChangeCityRequest.
     */
    public static final String PURPOSE = "Purpose";
    public static final String PURPOSE_CHOOSE_AND_SAVE = "Choose and save";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the minimum age of the last recorded clear before
     * checkAndClearLogFile empties the request log again.
     */
    public static final long LOG_FILE_CLEAR_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Written only by setupActionBar for the current section; the home-button handler and the
     * keyboard-hidden branch read it to decide between going back and enabling the title bar.
     */
    private boolean homeBtnAsUp = false;
    /**
     * Stays true until the first onActivityResult or the first sync pass that needs no update;
     * while true, doInitSyncLogic with a GPS tracker starts the city-picking load.
     */
    private boolean firstCreate = true;
    /**
     * Keeps bus registration and unregistration paired across onResume and onPause.
     */
    private boolean isRegistered = false;
    /**
     * Set inside the permission callback, so until an answer arrives each onResume starts another
     * permission request and sync pass.
     */
    private boolean mapStatePermissionsRequested = false;

    private ActionBar actionBar;

    /**
     * Platform action bar title view, found by identifier in customizeActionBarText; when it stays
     * null, handleTitleBarEnablement does nothing.
     */
    private TextView titleBarView;

    /**
     * Holds each section's fragment stack, the current section and the Inzs first-tab mode; nearly
     * every navigation method here reads or changes it.
     */
    private TabsStackManger tabsStackManager;

    private Button inzsTabButton;
    private Button testsTabButton;
    private Button officesTabButton;
    private Button additionalServicesTabButton;

    private View bottomBar;

    private SearchView searchView;
    /**
     * Read when the options menu is built or prepared; showMagnifier is the only writer and
     * invalidates the menu so the change takes effect.
     */
    private boolean magnifierVisible;
    private View rootView;
    /**
     * Keyboard state kept by the global layout listener, so keyboardShowed and keyboardHidden fire
     * only on a change and not on every layout pass.
     */
    boolean isOpened;

    private ProgressDialog progressDialog;
    private GPSTracker gpsTracker;
    /**
     * Written by PickCity on its background thread and read in its onPostExecute when a newly
     * found city is saved.
     */
    private int nearestCityId;
    private String nearestCityName;
    /**
     * Only read here: while false, a PickCity result of -2 ends without a toast.
     */
    private boolean dbAlreadyRestored;

    /**
     * Set through setDBUpdateCallback; onPause closes its progress dialog and onDestroy finishes
     * its update.
     */
    private IDBUpdateCallback IDBUpdateCallback;

    /**
     * Receives submitted and changed query text from the action bar SearchView; both are skipped
     * while it is null.
     */
    private ISearchRequestedCallback ISearchRequestedCallback;
    /**
     * When set, performLogout hands the logout to it instead of calling userDataManager.logout.
     */
    private SocialLogoutCallback logoutCallback;
    private MenuItem searchItem;
    private View connectionBar;

    /**
     * Attached to the offline bar only while it is shown; a tap rechecks connectivity, which hides
     * the bar again once a connection exists.
     */
    private View.OnClickListener connectionBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            checkConnectionBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only whether a push token exists is logged, not the token itself.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("fcm_token", fcmToken != null ? "token available" : "no token");
        // The orientation is requested before super.onCreate, driven by a boolean resource.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);


        // Created before initTabs and customizeActionBarText; its listener refreshes the action
        // bar on every stack change.
        tabsStackManager = new TabsStackManger(this, new StackChangesListener());
		// Find the ActionBar title TextView.
        customizeActionBarText();

		//Initialize ActionBar object.
        actionBar = getSupportActionBar();
        // Both bars are looked up after super.onCreate; the keyboard listener and
        // updateConnectionBar depend on them.
        bottomBar = findViewById(R.id.bottom_bar);
        connectionBar = findViewById(R.id.connection_bar);
        actionBar.setDisplayShowHomeEnabled(true);

        initTabs();

        // Each launch clears temporary and HTTP values and logs the user data out, so the Inzs
        // section opens on login or PIN entry until haveLogin runs.
        TemporaryValues.clearValues();
        HTTPQueries.clearValues();
        userDataManager.onLogout();
        // Push registration here needs Play services; initUIAfterCorrectAuth registers again after
        // a successful login.
        if(checkPlayServices())
            registerPush();

        initBottomBar();

        // Empties every section stack and opens Inzs, so the first screen is built before the
        // bottom bar is used.
        dropAllHierarhies();

        checkAndClearLogFile();

        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this);

        analytics = GoogleAnalytics.getInstance(this);
        // The dispatch period is in seconds, so 1800 sends queued hits every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        Analytics.logApplicationInstalled(this);
        setToolbarShadow(8);

        // The dialog is shown on every creation of this activity.
        NewAppDialogFragment newAppDialogFragment = NewAppDialogFragment.newInstance();
        newAppDialogFragment.show(getSupportFragmentManager(), "NewAppDialogFragment");
    }

	/**
	 * Null until location permission is granted in initMapState or reinitGpsTracker runs.
	 */
	public GPSTracker getTracker() {
		return gpsTracker;
	}

    public TabsStackManger getTabsStackManager() {
        return tabsStackManager;
    }

    /**
     * The stacks must exist before the first section tap, which pushes into them.
     */
    private void initTabs() {
        tabsStackManager.initStack();
    }

    /**
     * Sets up keyboard detection by comparing root and content heights, then binds each bottom tab
     * button to a listener carrying its section.
     */
    private void initBottomBar() {
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: decor root 1920 px and content 1100 px give 820; with a 168 px action
                // bar the threshold is 504, so 820 counts as the keyboard being shown and the
                // bottom bar is hidden.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                // The keyboard is considered open when it takes more than three action bar heights.
                if (heightDiff > actionBar.getHeight() * 3) {
                    if (!isOpened) {
                        keyboardShowed();
                        bottomBar.setVisibility(View.GONE);
                    }
                    isOpened = true;
                } else if (isOpened) {
                    keyboardHidden();
                    isOpened = false;
                    bottomBar.setVisibility(View.VISIBLE);
                    if (homeBtnAsUp)
                        handleTitleBarEnablement(true);
                    else
                        handleTitleBarEnablement(false);
                }
            }
        });

        // Each button gets its own listener instance, so a tap always opens the section given
        // here, whatever section is current.
        inzsTabButton = (Button) findViewById(R.id.firstFrag);
        inzsTabButton.setOnClickListener(
                new OnTabTapClickListener(AppSection.Inzs));
        testsTabButton = (Button) findViewById(R.id.secondFrag);
        testsTabButton.setOnClickListener(
                new OnTabTapClickListener(AppSection.Tests));
        officesTabButton = (Button) findViewById(R.id.thirdFrag);
        officesTabButton.setOnClickListener(
                new OnTabTapClickListener(AppSection.Offices));
        additionalServicesTabButton = (Button) findViewById(R.id.fourFrag);
        additionalServicesTabButton.setOnClickListener(new OnTabTapClickListener(AppSection.AdditionalServices));
    }

    /**
     * Forwards the keyboard change to the top fragment of the current section if it derives from
     * one of the two base fragment types; other fragments and an empty stack are ignored.
     */
    public void keyboardShowed() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null)
            return;
        if (fragment instanceof AbstractAppFragment) {
            ((AbstractAppFragment) fragment).keyboardShowed();
        } else if (fragment instanceof AbstractAppListFragment) {
            ((AbstractAppListFragment) fragment).keyboardShowed();
        }
    }

    public void keyboardHidden() {
        Fragment fragment = getCurrentFragment();

        if (fragment == null)
            return;

        if (fragment instanceof AbstractAppFragment) {
            ((AbstractAppFragment) fragment).keyboardHidden();
        } else if (fragment instanceof AbstractAppListFragment) {
            ((AbstractAppListFragment)
                    fragment).keyboardHidden();
        }
    }

    /**
     * Returns the last, topmost fragment of the current section, or null when that stack is null
     * or empty.
     */
    public Fragment getCurrentFragment() {

        List<Fragment> stack = tabsStackManager.getCurrentSectionStack();
        if (stack != null && stack.size() > 0) {
            int lastIdx = stack.size() - 1;
            return stack.get(lastIdx);
        }

        return null;
    }

    @Override
    protected BroadcastReceiver initReceivers() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals("ru.galleza.application.lockInz"))
                    lockPrivateDate();

                else if (intent.getAction().equals("ru.galleza.application.NeedUpdateDataBase")) {
                    // After 300 ms the other tab stacks are dropped and Inzs is rebuilt, then a
                    // city reload is posted whose completion reaches onCitiesLoaded.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            afterDBUpdate();
                            GallezaApp.getEventBus().post(new OnGetCitiesRequest(RequestCodesConstants.ON_LOAD_CITIES, false, true));
                        }
                    }, 300);

                } else if (intent.getAction().equals("ru.galleza.application.NeedChangeCity")) {
                    onChangeCityRequest();

                } else if (intent.getAction().equals("ru.galleza.application.NeedLoginOrLogout")) {
                    loginLogout();

                }else if (intent.getAction().equals("ru.galleza.application.NeedReplaceDB")) {
                    // Resets the stacks first, then posts a full ForceReset of the database.
                    afterDBUpdate();
                    resetDB();

                } else if (intent.getAction().equals("ru.galleza.application.MessageLoyalty")) {
                    onLoyalty();

                } else if (intent.getAction().equals("ru.galleza.application.MessageProfle")) {
                    onProfile();

                } else if (intent.getAction().equals("ru.galleza.application.History")) {
                    onHistory();

                } else if (intent.getAction().equals("ru.galleza.application.NeedChangeOffice")) {
                    onChangeOfficeRequest();
                } else if (intent.getAction().equals("ru.galleza.application.OpenOrderFromHistory")) {
                    onOrderFromHistory();
                }else if (intent.getAction().equals("ru.galleza.application.NOOWNER")) {
                } else if (intent.getAction().equals("ru.galleza.application.MessageLogoutOnTokenExpired")) {
					onTokenExpired();
				}
            }
        };
    }

    /**
     * Clears the Inzs stack back to mode 0 and reopens it, so login or PIN entry shows again, then
     * silently empties History and trims the Tests stack at the basket.
     */
    public void lockPrivateDate() {
		dropINZStack();
		OnInzSectionTap();
        dropHistoryStackSilently();
		modifyTestsStackSilently();
    }

	/**
	 * Switches the current section to Tests only to reach its stack, then restores the previous
	 * section without any tab switch. Example: with the basket at position 2, the index becomes 1
	 * and the stack is cut at 1; a basket at position 0 keeps the index at 0.
	 */
	private void modifyTestsStackSilently() {
		AppSection currentSection = tabsStackManager.getCurrentSection();
		tabsStackManager.setCurrentSection(AppSection.Tests);

		List<Fragment> sectionFragments = tabsStackManager.getCurrentSectionStack();
		int index = -1;
		for (int i = 0; i < sectionFragments.size(); i++) {
			Fragment fragment = sectionFragments.get(i);
			if (fragment != null) {
				// Only an exact BasketFragment class matches; a subclass would not be found.
				if (fragment.getClass() == BasketFragment.class) {
					index = i;
					break;
				}
			}
		}
		if (index >= 0) {
			index--;
			if (index < 0)
				index = 0;

			tabsStackManager.cutStackToIndex(index);
		}

		tabsStackManager.setCurrentSection(currentSection);
	}

    /**
     * Uses the same temporary section switch as modifyTestsStackSilently to clear History in
     * place.
     */
    private void dropHistoryStackSilently() {
        AppSection rememberCurrentSection = tabsStackManager.getCurrentSection();
        tabsStackManager.setCurrentSection(AppSection.History);
        tabsStackManager.getCurrentSectionStack().clear();
        tabsStackManager.setCurrentSection(rememberCurrentSection);
    }

    private void dropAllHierarhies() {
        dropScreenHierarhy(AppSection.Inzs);
    }

	/**
	 * Example: a stored time of 0 passes the 24-hour test, but the file is left alone and only the
	 * current time is stored; on a later launch more than 24 hours on, the file is emptied.
	 */
	private void checkAndClearLogFile() {
		long logFileClearTime = settings.getLogFileClearTime();

		if (System.currentTimeMillis() - logFileClearTime > LOG_FILE_CLEAR_INTERVAL) {
			// Не чистим в первый раз.
			if (logFileClearTime != 0 && AbstractApiDataService.logFile.exists()) {
				try {
					// Opening a PrintWriter on the file truncates it to zero bytes; closing it
					// right away leaves it empty.
					new PrintWriter(AbstractApiDataService.logFile).close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			settings.setLogFileClearTime(System.currentTimeMillis());
		}
	}

    /**
     * After a database change, drops the Tests, Offices and Additional Services stacks when one of
     * those tabs is current, then either switches to Inzs as it is or, in mode 1, rebuilds Inzs
     * from an empty stack so a fresh results list is pushed.
     */
    private void afterDBUpdate() {
        if (tabsStackManager.getCurrentTabIndex() >= 1) {
            tabsStackManager.dropStackFromTab(AppSection.Tests);
            tabsStackManager.dropStackFromTab(AppSection.Offices);
            tabsStackManager.dropStackFromTab(AppSection.AdditionalServices);
        }


        if (tabsStackManager.getFirstTabInSection() != 1) {
            handleTabButtonsSelection(AppSection.Inzs);
            tabsStackManager.tabSwitch(AppSection.Inzs);
        } else {
            tabsStackManager.dropStackFromTab(AppSection.Inzs);
            OnInzSectionTap();
        }

    }

    /**
     * Reads city and domain zone fresh from settings. Request code ON_UPDATE_DB ties it to the
     * progress and error handlers.
     */
    public void handleUpdateDB(OnUpdateDBTablesEvent.UpdationMode mode) {
        // City and domain zone are read fresh on each call, so a city saved just before is used.
        int cityId = new Settings(GallezaApp.getContext()).getCityId();
        String domainZone = new Settings(GallezaApp.getContext())
                .getCountryEnum().getDomainZone();
        OnUpdateDBTablesEvent event = new OnUpdateDBTablesEvent(
                RequestCodesConstants.ON_UPDATE_DB, cityId, domainZone, null, mode);
        GallezaApp.getEventBus().post(event);
    }

    /**
     * Starts tracking only when a tracker exists and is not yet connected; a null tracker is
     * skipped.
     */
    private void connectTracker() {
        if (gpsTracker != null && !gpsTracker.isConnected()) {
            gpsTracker.startTracking();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Location updates stop while the activity is not visible.
        disconnectTracker();
    }

    private void disconnectTracker() {
        if (gpsTracker != null) {
            gpsTracker.stopTracking();
        }
    }

    /**
     * Полный сброс базы данных
     */
    public void resetDB() {
        // Posts a ForceReset with request code ON_UPDATE_DB, so the progress handlers show its
        // status.
        int cityId = new Settings(GallezaApp.getContext()).getCityId();
        String domainZone = new Settings(GallezaApp.getContext())
                .getCountryEnum().getDomainZone();
        OnUpdateDBTablesEvent event = new OnUpdateDBTablesEvent(
                RequestCodesConstants.ON_UPDATE_DB, cityId, domainZone, null, OnUpdateDBTablesEvent.UpdationMode.ForceReset);
        GallezaApp.getEventBus().post(event);

        // When logged in, the session token and the stored country's loyalty code, parsed as an
        // int, are posted as an OnGetAfterLoginEvent after the reset request.
        if (userDataManager.isLoggedIn()) {
            int countryId = Integer.parseInt(settings.getCountryEnum().getCountryLoyaltyCode());
            String sid = GallezaApp.getUserDataManager().getToken();
            GallezaApp.getEventBus().post(new OnGetAfterLoginEvent(1231, sid, countryId));
        }
    }

    /**
     * Builds the search action view, restores any search text saved in TemporaryValues and wires
     * the query callbacks, then keeps the menu for side-menu handling.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_galleza, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) item.getActionView();

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Integer.MAX_VALUE lets the expanded search field take the full action bar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        LinearLayout der = (LinearLayout) findViewById(R.id.der);

        EditText editText =
                (EditText) searchView.findViewById(R.id.search_src_text);

        editText.setHint(getResources().getString(R.string.search_analysis_hint));
        editText.setHintTextColor(Color.LTGRAY);
        editText.setTextColor(getResources().getColor(R.color.edit_text_main_green_dark));

        View v = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        v.setLayoutParams(params);

        // With the magnifier on, the action bar icon is replaced by a zero-size transparent
        // drawable.
        if (magnifierVisible) {
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
            colorDrawable.setBounds(0, 0, 0, 0);
            actionBar.setIcon(colorDrawable);
        }

        LogUtils.i("*********", "CREATE OPTIONS MENU");
        LogUtils.i("*********", "MainActivity search = " + TemporaryValues.getSearchPattern());

        final String searchPattern = TemporaryValues.getSearchPattern();

        searchItem = menu.findItem(R.id.action_search);

        // Hides the side-menu item while search is expanded and shows it on collapse; optionsMenu
        // is assigned only at the end of this method, so the null check matters when a saved
        // pattern expands the item during the first build.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (optionsMenu != null)
                    optionsMenu.findItem(R.id.action_sidemenu).setVisible(false);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (optionsMenu != null)
                    optionsMenu.findItem(R.id.action_sidemenu).setVisible(true);
                return true;
            }
        });

        if ((searchPattern != null) && !searchPattern.isEmpty()) {

            // A saved pattern reopens search: the first setQuery submits before the text listener
            // is attached, and the posted call sets the same text again later without submitting.
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(searchPattern, true);
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchPattern, false);
                }
            });

        } else {
            // With no saved pattern, search starts collapsed and empty.
            MenuItemCompat.collapseActionView(searchItem);
            searchView.setQuery(null, false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // On submit the keyboard is hidden and search collapsed before the callback sees
                // the query; returning false leaves SearchView's default submit handling in place.
                hideSearchKeyboard();
                searchItem.collapseActionView();
                if (ISearchRequestedCallback != null)
                    ISearchRequestedCallback.onQueryTextSubmit(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (ISearchRequestedCallback != null)
                    ISearchRequestedCallback.onQueryTextChange(newText);
                return false;
            }
        });

        optionsMenu = menu;
        setDrawerState(sideMenuBtnVisible);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing before the menu has created the search view.
     */
    private void hideSearchKeyboard() {
        if (searchView == null)
            return;
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Collapses search and re-applies title bar enablement from homeBtnAsUp, since collapsing can
     * leave it out of step.
     */
    public void hideSearch() {
        if (searchItem != null)
            searchItem.collapseActionView();

        if (homeBtnAsUp)
            handleTitleBarEnablement(true);
        else
            handleTitleBarEnablement(false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (magnifierVisible) {
            menu.findItem(R.id.action_search).setVisible(true);
        } else {
            menu.findItem(R.id.action_search).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_profile:
                return true;

            case android.R.id.home:

                switch (tabsStackManager.getCurrentSection()) {
                    case Inzs:

                        // The int mode is widened to double; comparing small whole numbers such as
                        // 1 and 5 stays exact.
                        double role = tabsStackManager.getFirstTabInSection();
                        if (role == 1 || (role == 5 && GallezaApp.getUserDataManager().getSessionId() != null)) {
                            performLogout();
                            return true;
                        } else {
                            if (homeBtnAsUp)
                                onBackPressed();
                        }

                        break;

                    default: {


                        if (homeBtnAsUp)
                            onBackPressed();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mode 5 marks Inzs as showing one result, which onBackPressed and the pop listener later turn
     * back into mode 1.
     */
    public void haveLoginViaINZ(String patientId) {
        tabsStackManager.setFirstTabInSection(5);
        tabsStackManager.setCurrentSection(AppSection.Inzs);
        TemporaryValues.setRefreshResultList(true);
        Fragment f = ViewResultFragment.newInstance(patientId, null, true);
        tabsStackManager.pushFragmentToTab(f);
    }

    @Override
    public void haveLogin(AuthorizationType authType, PinMode pinMode) {
        if (!authType.isShowInzOnly()) {
            switch (pinMode) {
                case NO_PIN_MODE:
                case CORRECT_PIN_MODE:
                    GallezaApp.getUserDataManager().updateLastAccessPreff();
                    GallezaApp.getUserDataManager().setPinEnter(true);
                    initUIAfterCorrectAuth();
                    break;

                case INIT_PIN_MODE:

                    GallezaApp.getUserDataManager().updateLastAccessPreff();
                    GallezaApp.getUserDataManager().setPinEnter(true);
                    initUIAfterCorrectAuth();

                    final Intent intent = new Intent(
                            MainActivity.this,
                            PinRegistrtationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The PIN registration screen is started 300 ms later through a main-thread
                    // Handler, after the UI rebuild above has run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(intent);
                        }
                    }, 300);
                    break;
                default:

                    // Pops before resetting to mode 0 so OnInzSectionTap finds the stack in its
                    // reduced state.
                    tabsStackManager.popFragmentFromTab(true);
                    tabsStackManager.setFirstTabInSection(0);
                    GallezaApp.getUserDataManager().setPinEnter(false);
                    OnInzSectionTap();
                    break;
            }
        }
    }

    /**
     * Replaces the bottom Inzs entry with a results list. Example: [Authorization] becomes
     * [Authorization, Results] and then [Results]. With a pending preorder product, it then opens
     * Tests when a favourite office is set, or stores the product as the basket and opens the
     * office chooser.
     */
    private void initUIAfterCorrectAuth() {
        TestPreorderService preorderService = GallezaApp.getPreorderServiceLocal();
        registerPush();
        if (preorderService.hasTempProduct()) {
            Fragment fragment;
            TemporaryValues.setRefreshResultList(true);
            tabsStackManager.setCurrentSection(AppSection.Inzs);
            fragment = ViewResultsListFragment.newInstance();
            // Adding straight to the list, rather than pushing, does not switch the tab; the
            // screen that follows is the one opened below.
            tabsStackManager.getCurrentSectionStack().add(fragment);
            tabsStackManager.getCurrentSectionStack().remove(0);

            if (GallezaApp.getUserDataManager().isFavouriteOfficeSelected()) {
                onTestSectionTap();
            } else {
                TemporaryValues.setPreorderBucket(preorderService.getTempProductItem());
                onChangeOfficeRequest();
            }

        } else {
            // Without a preorder the list is pushed in mode 1, titled, and the old bottom entry is
            // removed, so a back press from the list does not return to login.
            tabsStackManager.setCurrentSection(AppSection.Inzs);
            tabsStackManager.setFirstTabInSection(1);
            TemporaryValues.setRefreshResultList(true);
            Fragment fragment = ViewResultsListFragment.newInstance();
            tabsStackManager.pushFragmentToTab(fragment);
            // The cast requires the results list fragment to derive from AbstractAppFragment.
            setupActionBar(((AbstractAppFragment) fragment).getFragmentTitle());
            tabsStackManager.getCurrentSectionStack().remove(0);
        }
    }
    @Override
    public void performLogout() {
        LogUtils.i("*********", "Logout");
        dropINZStack();
        dropTestStack();
        if (logoutCallback != null)
            logoutCallback.onLogout();
        else
            userDataManager.logout();
        OnInzSectionTap();
    }

    /**
     * Leaves the current section set to Inzs with mode 0 and the PIN marked as not entered;
     * callers rely on that when they reopen Inzs next.
     */
    private void dropINZStack() {
        tabsStackManager.setCurrentSection(AppSection.Inzs);
        tabsStackManager.popAllFromTabForced();
        tabsStackManager.setFirstTabInSection(0);
        GallezaApp.getUserDataManager().setPinEnter(false);
    }

    public void dropTestStack() {
        tabsStackManager.setCurrentSection(AppSection.Tests);
        tabsStackManager.popAllFromTabForced();
    }

    /**
     * Clears History, then the Tests stack, which leaves Tests current, so the fresh tests
     * fragment is pushed into Tests and the Tests button is selected.
     */
    private void onOrderFromHistory() {

        tabsStackManager.setCurrentSection(AppSection.History);
        tabsStackManager.popAllFromTabForced();
        dropTestStack();

        Fragment fragment = ViewTestsAndPricesBaseFragment.newInstance();
        fragment.setRetainInstance(true);
        tabsStackManager.pushFragmentToTab(fragment);

        setTitle(getString(R.string.analyses_and_prices));
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
    }

    /**
     * Вкладка добавления результатов и ее изменение
     */
    public void addResult() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        tabsStackManager.setCurrentSection(AppSection.Inzs);
        if (tabsStackManager.getFirstTabInSection() != 4) {
            tabsStackManager.setFirstTabInSection(4);

            Fragment fragment = AddResultTabFragment.newInstance();
            tabsStackManager.pushFragmentToTab(fragment);
            setupActionBar(((AbstractAppFragment) fragment).getFragmentTitle());
        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
        showMagnifier(false);
    }

    /**
     * Mode 5 is set before switching to Inzs; the phone is passed as the first argument and the
     * legacy number as the second.
     */
    public void showResult(String legacyNumber, String phone) {
        tabsStackManager.setFirstTabInSection(5);
        TemporaryValues.setRefreshResultList(true);
        tabsStackManager.setCurrentSection(AppSection.Inzs);
        tabsStackManager.pushFragmentToTab(ViewResultFragment.newInstance(phone, legacyNumber, false));
    }
    /**
     * Forwards a click only to a top fragment that derives from AbstractAppFragment; list
     * fragments and an empty stack ignore it.
     */
    public void onClickEvent(View button) {
        List<Fragment> stack = tabsStackManager.getCurrentSectionStack();
        if (stack != null && stack.size() > 0) {
            int lastIdx = stack.size() - 1;
            Fragment f = stack.get(lastIdx);

            if (f instanceof AbstractAppFragment) {
                AbstractAppFragment fragment = (AbstractAppFragment) f;
                fragment.onClickEvent(button);
            }
        }
    }

    /**
     * Configures the action bar for the current section and, in Inzs, for the first-tab mode.
     * Modes 0 and 1 hide the up arrow, but mode 1 still sets homeBtnAsUp, so home logs out there;
     * modes 4 and 5 show up with add_inz as the default title. An Inzs mode outside these changes
     * only the background.
     */
    public void setupActionBar(String title) {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_background));
        switch (tabsStackManager.getCurrentSection()) {
            case Inzs: {
                switch (tabsStackManager.getFirstTabInSection()) {
                    case 0:

                        if (title != null) {
                            setTitle(title);
                            actionBar.setDisplayShowTitleEnabled(true);
                            actionBar.setDisplayShowCustomEnabled(false);
                        } else {
                            // A null title shows the custom brand layout instead of text.
                            actionBar.setCustomView(R.layout.galleza_title);
                            actionBar.setDisplayShowTitleEnabled(false);
                            actionBar.setDisplayShowCustomEnabled(true);
                        }

                        homeBtnAsUp = false;
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setDisplayShowHomeEnabled(false);
                        actionBar.setDisplayUseLogoEnabled(false);

                        handleTitleBarEnablement(false);

                        hideSearchBar();

                        break;
                    case 1:
                        if (title != null) {
                            actionBar.setDisplayShowTitleEnabled(true);
                            actionBar.setDisplayShowCustomEnabled(false);
                            setTitle(title);
                        } else {
                            actionBar.setCustomView(R.layout.galleza_title);
                            actionBar.setDisplayShowTitleEnabled(false);
                            actionBar.setDisplayShowCustomEnabled(true);
                        }

                        homeBtnAsUp = true;
                        actionBar.setDisplayHomeAsUpEnabled(false);
                        actionBar.setDisplayShowHomeEnabled(false);
                        actionBar.setDisplayUseLogoEnabled(false);

                        handleTitleBarEnablement(false);

                        hideSearchBar();

                        break;
                    case 4:
                    case 5:

                        actionBar.setDisplayShowCustomEnabled(false);
                        if (title != null) {
                            setTitle(title);
                        } else {
                            setTitle(getString(R.string.add_inz));
                        }
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setDisplayShowCustomEnabled(false);
                        homeBtnAsUp = true;
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setDisplayShowHomeEnabled(true);
                        actionBar.setDisplayUseLogoEnabled(true);

                        handleTitleBarEnablement(true);
                        actionBar.setLogo(null);

                        hideSearchBar();

                        break;
                }
                break;
            }
            case Tests:
            case Offices:
            case AdditionalServices:
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setLogo(null);
                actionBar.setDisplayShowTitleEnabled(true);

                // Example: a Tests stack of two fragments shows the up arrow and sets homeBtnAsUp,
                // so home runs onBackPressed; with one fragment, both are off.
                if (tabsStackManager.getCurrentSectionStackSize() > 1) {
                    homeBtnAsUp = true;
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayUseLogoEnabled(true);

                    handleTitleBarEnablement(true);

                } else {
                    homeBtnAsUp = false;
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayUseLogoEnabled(false);

                    handleTitleBarEnablement(false);

                }
                hideSearchBar();
                break;
            case Loyalty:
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setLogo(null);
                actionBar.setDisplayShowTitleEnabled(true);
                homeBtnAsUp = false;
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayUseLogoEnabled(false);

                handleTitleBarEnablement(false);

                hideSearchBar();

                break;
            case QR:
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setLogo(null);
                actionBar.setDisplayShowTitleEnabled(true);
                homeBtnAsUp = false;
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayUseLogoEnabled(false);

                handleTitleBarEnablement(false);

                hideSearchBar();

                break;
            // History shows the up arrow but keeps the title bar disabled, then continues into
            // default, which only breaks.
            case History:
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setLogo(null);
                actionBar.setDisplayShowTitleEnabled(true);
                homeBtnAsUp = true;
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);

                handleTitleBarEnablement(false);

                hideSearchBar();

            default:
                break;

        }
    }

    /**
     * Acts only when the search view exists and is visible; clearing the stored pattern keeps the
     * next menu build from reopening the search.
     */
    public void hideSearchBar() {
        if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
            hideSearchKeyboard();
            TemporaryValues.setSearchPattern(null);
        }

    }

    /**
     * Enables or disables the title view's parent and, if present, its grandparent; nothing
     * happens when the title view was not found.
     */
    private void handleTitleBarEnablement(boolean enable) {
        if (titleBarView != null) {
            View v = (View) titleBarView.getParent();
            v.setEnabled(enable);
            ViewParent parent = v.getParent();
            if (parent != null)
                ((View) parent).setEnabled(enable);
        }
    }

    /**
     * When the identifier or the view is missing, titleBarView stays null; any exception from the
     * lookup is swallowed.
     */
    private void customizeActionBarText() {
        try {
            // Get the ActionBar title's Id.
            int titleId = getResources().getIdentifier(
                    "action_bar_title", "id", "android");
            // Find the ActionBar title's view.
            titleBarView = (TextView) this.findViewById(titleId);
        } catch (Throwable e) {
            // ignoring exception
        }
    }

    /**
     * Makes Inzs current and, when its stack is empty, picks the root fragment by mode: 0 gives
     * PIN login or authorization, 1 and 5 give the results list with mode left at 1, and 4 gives
     * the add-result form. A non-empty stack is switched to unchanged.
     */
    void OnInzSectionTap() {
        LogUtils.i("*********", "First fragment");
        tabsStackManager.setCurrentSection(AppSection.Inzs);
        showMagnifier(false);
        Fragment inzTabFragment = null;

        // Runs before the stack size check, so an unavailable Inzs is dropped to mode 0 and then
        // rebuilt here as a login screen.
        checkInzAvailability();

        if (tabsStackManager.getCurrentSectionStackSize() <= 0) {

            switch (tabsStackManager.getFirstTabInSection()) {
                case 0:

                    TemporaryValues.setAuthorize(true);
                    if (settings == null)
                        settings = new Settings(this);

                    // With PIN enabled the PIN screen is used and the PIN-entered flag is cleared
                    // until the user passes it.
                    if (userDataManager.isPinEnabled()) {
                        inzTabFragment = PinLoginFragment.newInstance();
                        GallezaApp.getUserDataManager().setPinEnter(false);
                    } else {
                        inzTabFragment = AuthorizationBaseFragment.newInstance();
                    }

                    break;
                case 1:

                    tabsStackManager.setFirstTabInSection(1);
                    TemporaryValues.setRefreshResultList(true);
                    inzTabFragment = ViewResultsListFragment.newInstance();

                    break;
                case 4:

                    inzTabFragment = AddResultTabFragment.newInstance();

                    break;
                case 5:

                    tabsStackManager.setFirstTabInSection(1);
                    TemporaryValues.setRefreshResultList(true);
                    inzTabFragment = ViewResultsListFragment.newInstance();

                    break;

                default:
                    break;
            }

            tabsStackManager.pushFragmentToTab(inzTabFragment);

        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
    }

    /**
     * On failure, clears the Inzs stack and resets it to mode 0 with the PIN not entered.
     */
    private boolean checkInzAvailability() {
        if (GallezaApp.getUserDataManager().checkAvaliability() == false) {

            dropINZStack();
            return false;

        } else {
            return true;
        }

    }

    @Override
    protected void onLoyalty() {
        Analytics.logEvent("open_loyalty");
        drawerLayout.closeDrawer(Gravity.RIGHT);
        tabsStackManager.setCurrentSection(AppSection.Loyalty);

        int loyaltyStack = tabsStackManager.getCurrentSectionStackSize();

        if (loyaltyStack <= 0) {
            Fragment fragment = LoyaltyProgramFragment.newInstance();
            fragment.setRetainInstance(true);
            tabsStackManager.pushFragmentToTab(fragment);
        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }

        setupActionBar(null);
        setTitle(getString(R.string.loyalty_title));
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
        showMagnifier(false);

        int colorTo = getResources().getColor(R.color.new_main_green_light_transparent);

    }

    @Override
    public void onProfile() {

        if (settings != null && settings.getUserProfile() != null) {
            boolean hasOwner = settings.getUserProfile().isHasOwner();

            drawerLayout.closeDrawer(Gravity.RIGHT);
            TemporaryValues.setRefreshResultList(true);

            if (hasOwner == true) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else if (tabsStackManager.getFirstTabInSection() != 4) {
                addResult();
            }
        }

    }

    @Override
    public void onHistory() {
        Analytics.logEvent("open_history");
        drawerLayout.closeDrawer(Gravity.RIGHT);
        tabsStackManager.setCurrentSection(AppSection.History);

        int historyStack = tabsStackManager.getCurrentSectionStackSize();

        if (historyStack <= 0) {
            Fragment fragment = OrderHistoryFragment.newInstance();
            fragment.setRetainInstance(true);
            tabsStackManager.pushFragmentToTab(fragment);
        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }

        setupActionBar(getString(R.string.order_history));
        setTitle(getString(R.string.order_history));
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
        showMagnifier(false);

    }

    @Override
    public void onChangeOfficeRequest() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        tabsStackManager.setCurrentSection(AppSection.ChooseOffices);

        Fragment fragment = OfficesBaseFragment.newInstance(true, true);
        GallezaApp.getUserDataManager().setFavouriteOfficeSelecting(true);
        getTabsStackManager().pushFragmentToTab(fragment);

        setupActionBar(null);
        setTitle(getString(R.string.choose_addres_title));
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
        showMagnifier(false);

    }
    /**
     * Builds the tests root fragment only for an empty stack; otherwise it switches to the stored
     * stack.
     */
    public void onTestSectionTap() {
        tabsStackManager.setCurrentSection(AppSection.Tests);
        if (tabsStackManager.getCurrentSectionStackSize() <= 0) {
            Fragment fragment = ViewTestsAndPricesBaseFragment.newInstance();
            fragment.setRetainInstance(true);
            tabsStackManager.pushFragmentToTab(fragment);
        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }

        setTitle(getString(R.string.analyses_and_prices));
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
    }

    private void onOfficesSectionTap() {
        tabsStackManager.setCurrentSection(AppSection.Offices);
        if (tabsStackManager.getCurrentSectionStackSize() <= 0) {
            Fragment fragment = OfficesBaseFragment.newInstance();
            tabsStackManager.pushFragmentToTab(fragment);
        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }

        setTitle(getString(R.string.addresses_and_services));
        handleTabButtonsSelection(tabsStackManager.getCurrentSection());
    }

    /**
     * Shows the services fragment when VND info is stored, otherwise the question form. An
     * existing stack is kept as built, while the title follows the stored info on every tap.
     */
    private void onAdditionalServicesTap() {
        Analytics.logEvent("additional_services");
        tabsStackManager.setCurrentSection(AppSection.AdditionalServices);
        boolean isServiceExists = (settings.getVndInfo() != null);
        if (tabsStackManager.getCurrentSectionStackSize() <= 0) {
            if (isServiceExists) {
                Fragment fragment = ServicesFragment.newInstance();
                tabsStackManager.pushFragmentToTab(fragment);
            } else {
                Fragment fragment = SendQuestionFragment.newInstance();
                tabsStackManager.pushFragmentToTab(fragment);
            }
        } else {
            tabsStackManager.switchToTab(tabsStackManager.getCurrentSection());
        }

        if (isServiceExists)
            setTitle(getString(R.string.services));
        else
            setTitle(getString(R.string.ask_question_to_doctor));

        handleTabButtonsSelection(AppSection.AdditionalServices);
    }
    /**
     * Selects at most one bottom button by section index 0 to 3, makes tabSection current, and
     * highlights the matching side-menu row. The chosen row gets a translucent green section with
     * a transparent inner view; the others get the cell drawable with a white inner view, and QR
     * or any other section leaves every row plain.
     */
    private void handleTabButtonsSelection(AppSection tabSection) {
        int currentSectionNumber = tabSection.getIndex();
        inzsTabButton.setSelected(currentSectionNumber == 0 ? true : false);
        testsTabButton.setSelected(currentSectionNumber == 1 ? true : false);
        officesTabButton.setSelected(currentSectionNumber == 2 ? true : false);
        additionalServicesTabButton.setSelected(currentSectionNumber == 3 ? true : false);
        tabsStackManager.setCurrentSection(tabSection);

        int colorFrom = ContextCompat.getColor(this, R.color.new_main_green_light_transparent);
        int colorTo = ContextCompat.getColor(this, android.R.color.transparent);

        if (tabSection == AppSection.Loyalty) {
            findViewById(R.id.loyaltySection).setBackgroundColor(colorFrom);
            findViewById(R.id.loyalty).setBackgroundColor(colorTo);

            findViewById(R.id.historySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.history).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.changeOfficeSection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.changeOffice).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        } else if (tabSection == AppSection.QR) {
            findViewById(R.id.loyaltySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.loyalty).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.historySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.history).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.changeOfficeSection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.changeOffice).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } else if (tabSection == AppSection.History) {
            findViewById(R.id.historySection).setBackgroundColor(colorFrom);
            findViewById(R.id.history).setBackgroundColor(colorTo);

            findViewById(R.id.loyaltySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.loyalty).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.changeOfficeSection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.changeOffice).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

        } else if (tabSection == AppSection.ChooseOffices) {
            findViewById(R.id.changeOfficeSection).setBackgroundColor(colorFrom);
            findViewById(R.id.changeOffice).setBackgroundColor(colorTo);

            findViewById(R.id.loyaltySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.loyalty).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.historySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.history).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } else {
            findViewById(R.id.loyaltySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.loyalty).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.historySection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.history).setBackgroundColor(ContextCompat.getColor(this, R.color.white));

            findViewById(R.id.changeOfficeSection).setBackgroundResource(R.drawable.next_side_menu_cell);
            findViewById(R.id.changeOffice).setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.w("*******", "main result");
        // Any result clears firstCreate, so later sync passes with a tracker stop auto-starting
        // the city pick.
        firstCreate = false;
        if (data != null) {
            if ((requestCode == CHANGE_CITY_REQUEST) && (resultCode == RESULT_OK)) {
                if(GallezaApp.getUserDataManager().getSessionId() != null){
                    dropExeptFirstScreenHierarhy(AppSection.Inzs);
                }else
                    dropScreenHierarhy(AppSection.Inzs);

                LogUtils.e("CITY_PICK", "resetDB");
                resetDB();
                return;

            } else if (requestCode == REGISTRATON_CODE && resultCode == RESULT_OK) {
                if (data.getBooleanExtra(HAS_SESSION, false)) {
                    haveLogin(AuthorizationType.EmailAuthorization, PinMode.CORRECT_PIN_MODE);
                }
            }
            try {
                if (getSupportFragmentManager() != null) {
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    if (fragments != null && fragments.size() > 0) {

                        for (Fragment fragment : fragments) {
                            if(fragment != null) {
                                LogUtils.i("********* fragment", fragment.toString());
                                fragment.onActivityResult(requestCode, resultCode, data);
                            }
                        }
                    }
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Clears every section stack, then opens the given section, which rebuilds its root fragment
     * from an empty stack.
     */
    public void dropScreenHierarhy(AppSection screen) {
        tabsStackManager.dropStackForAll();

        switch (screen) {
            case Inzs:

                OnInzSectionTap();
                break;

            case Tests:

                onTestSectionTap();
                break;

            case Offices:

                onOfficesSectionTap();
                break;

            case AdditionalServices:

                onAdditionalServicesTap();
                break;

            default:
                break;
        }
    }

    /**
     * Clears only the three non-Inzs tab stacks; for Inzs it switches to the existing stack
     * instead of rebuilding it.
     */
    public void dropExeptFirstScreenHierarhy(AppSection screen) {
        tabsStackManager.dropStackFromTab(AppSection.Tests);
        tabsStackManager.dropStackFromTab(AppSection.Offices);
        tabsStackManager.dropStackFromTab(AppSection.AdditionalServices);

        switch (screen) {
            case Inzs:

                tabsStackManager.switchToTab(AppSection.Inzs);
                handleTabButtonsSelection(AppSection.Inzs);
                break;

            case Tests:

                onTestSectionTap();
                break;

            case Offices:

                onOfficesSectionTap();
                break;

            case AdditionalServices:

                onAdditionalServicesTap();
                break;

            default:
                break;
        }
    }

    /**
     * The tracker is created and started only when permission is granted; the sync logic runs in
     * both cases, and without a tracker it goes straight to the city pick.
     */
    private void initMapState() {
        requestLocationPermissions().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                mapStatePermissionsRequested = true;
                if (aBoolean) {
                    if (gpsTracker == null)
                        gpsTracker = new GPSTracker(MainActivity.this);
                    connectTracker();
                }

                doInitSyncLogic();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isRegistered) {
            GallezaApp.getEventBus().register(this);
            isRegistered = true;
        }
        if (tabsStackManager.getCurrentSection() == AppSection.Inzs) {
            OnInzSectionTap();
        }
        if (!mapStatePermissionsRequested)
            initMapState();

        LogUtils.e("CITY_PICK", "onResume");
    }

    /**
     * Runs once the location permission answer is known, granted or not. A stored app version
     * from 1 to 30109 always forces a sync; 0 (nothing synced yet) goes on to the city pick.
     * Otherwise the sync is skipped when the last cities update was under 30 minutes ago, for
     * example 10 minutes (600,000 ms) before now.
     */
    private void doInitSyncLogic() {
        // The startup progress bar and its text in the layout are hidden once permission has been
        // answered, before the sync decision.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.textView).setVisibility(View.GONE);

        long lastCitySync = settings.getLong("cities_last_update");
        boolean isNeedSync = settings.getAppVersion() > 0 &&

                settings.getAppVersion()
                        <= 30109;
        // Skip syncing when the cities were updated recently
        if (!isNeedSync &&
                (System.currentTimeMillis() - lastCitySync) < CITIES_UPDATING_PERIOD)
            return;

        boolean isNeedReset = GallezaApp.getUserDataManager().checkLocale();
        boolean isNeedUpdate = GallezaApp.getUserDataManager().isNeedUpdate();

        // With a tracker: a locale reset, pending update or forced sync loads the database without
        // a city pick, forcing a reset only for the sync case; otherwise only the first pass picks
        // a city. Without a tracker the city pick always runs, and PickCity then ends with -3.
        if (gpsTracker != null) {
            if (isNeedReset || isNeedUpdate || isNeedSync) {
                loadDatabase(isNeedSync);
            } else {
                if (firstCreate) {
                    firstCreate = false;
                    loadDatabaseAndPickCity();
                }
            }


        } else {

            loadDatabaseAndPickCity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (IDBUpdateCallback != null)
            IDBUpdateCallback.finishProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        GallezaApp.getEventBus().post(new CloseWorkerTaskEvent());

        if (isRegistered) {
            GallezaApp.getEventBus().unregister(this);
            isRegistered = false;
        }
    }

    /**
     * Creates and starts a tracker only when none exists; an existing tracker is left as is.
     */
    public void reinitGpsTracker() {

        if (this.gpsTracker == null) {
            this.gpsTracker = new GPSTracker(this);
            this.gpsTracker.startTracking();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (IDBUpdateCallback != null)
            IDBUpdateCallback.finishUpdate();
    }

    /**
     * A negative value does nothing, 1 or more posts a full reset, and 0 a normal update; either
     * way Inzs is then reopened. PickCity passes 1 after saving a new city and 0 when one was
     * already saved.
     */
    public void updateDbAndChangeDomain(int fixBase) {

        if (fixBase < 0) return;

        LogUtils.i("*********", "Приступим к обновлению БД");

        if (fixBase >= 1) {
            resetDB();
        } else {
            handleUpdateDB(OnUpdateDBTablesEvent.UpdationMode.Normal);
        }

        LogUtils.i("*********", "Открываем первую вкладку");

        OnInzSectionTap();
    }

    /**
     * Showing keeps the screen on and builds a new dialog only when none is showing. Example:
     * ON_LOAD_CITIES followed by ON_UPDATE_DB reuses the open dialog. Hiding clears the flag,
     * dismisses and drops the dialog; exceptions from a dialog whose window is gone are printed.
     */
    private void showProgressDialog(boolean isShow, String text) {
        if (isShow) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {

                try {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(Common.getColoredHtmlString(R.string.preparation_to_start, getApplicationContext()));
                    progressDialog.setMessage(Common.getColoredHtmlString(text, getApplicationContext()));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            try {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

            } catch (IllegalArgumentException ex) {

                ex.printStackTrace();

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    private void showProgressDialog(boolean isShow) {
        showProgressDialog(isShow, getString(R.string.preparation_to_start));
    }

    /**
     * Updates the message only while the dialog is showing; status text sent before show or after
     * dismiss is dropped.
     */
    private void showProgressStatus(String status) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(Common.getColoredHtmlString(status, getApplicationContext()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pushes the basket onto whichever section is current.
     */
    public void showBasket() {
        Fragment fragment = BasketFragment.newInstance();
        getTabsStackManager().pushFragmentToTab(fragment);
    }

    /**
     * The true flag makes onCitiesLoaded run PickCity once the cities arrive.
     */
    private void loadDatabaseAndPickCity() {
        OnGetCitiesRequest request = new OnGetCitiesRequest(RequestCodesConstants.ON_LOAD_CITIES, true);
        GallezaApp.getEventBus().post(request);
    }

    /**
     * The force flag is carried through the request, and onCitiesLoaded turns it into a ForceReset
     * or a Reset update.
     */
    private void loadDatabase(boolean forceReset) {
        OnGetCitiesRequest request = new OnGetCitiesRequest(RequestCodesConstants.ON_LOAD_CITIES);
        request.setForceReset(forceReset);
        GallezaApp.getEventBus().post(request);
    }

    /**
     * The request codes here must match the ones posted by loadDatabase, loadDatabaseAndPickCity,
     * handleUpdateDB and resetDB. Both ON_LOAD_CITIES and ON_UPDATE_DB open the progress dialog,
     * but only ON_UPDATE_DB streams status text into it.
     */
    @Subscribe
    public void onRequesStarts(RequestStartsEvent requestStartedEvent) {

        // The long request code is narrowed to int for the switch over int constants.
        long requestCode = requestStartedEvent.getInitialEvent().getRequestCode();

        switch ((int) requestCode) {
            case RequestCodesConstants.ON_LOAD_CITIES:
            case RequestCodesConstants.ON_UPDATE_DB:

                showProgressDialog(true,
                        getString(R.string.cities_syncronization));

                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onRequestProgress(RequestProgressEvent requestProgressEvent) {

        // Only ON_UPDATE_DB messages reach the dialog; a null message is skipped.
        long requestCode = requestProgressEvent.getInitialEvent().getRequestCode();

        switch ((int) requestCode) {
            case RequestCodesConstants.ON_UPDATE_DB:
                String status = requestProgressEvent.getMessage();

                if (status != null)
                    showProgressStatus(status);

                break;

            default:
                break;
        }
    }

    @Subscribe
    public void onRequestEnds(RequestStopsEvent requestStopedEvent) {

        // Both request kinds that open the dialog also close it here; a stop for either closes it
        // even while the other is still running.
        long requestCode = requestStopedEvent.getInitialEvent().getRequestCode();

        switch ((int) requestCode) {
            case RequestCodesConstants.ON_LOAD_CITIES:
            case RequestCodesConstants.ON_UPDATE_DB:

                showProgressDialog(false);

                break;

            default:
                break;
        }
    }

    /**
     * A failed ON_LOAD_CITIES request to "changeCities" shows the city dialog and returns early. It
     * stores no sync time and posts no CitiesLoadedEvent. Any other ON_LOAD_CITIES failure records
     * the sync time, so the 30-minute throttle applies, and then continues as if the cities had
     * loaded, using the cached data.
     */
    @Subscribe
    public void onRetrofitError(RetrofitErrorEvent retrofitErrorEvent) {


        long requestCode = retrofitErrorEvent.getRequestEvent().getRequestCode();
        String errorMessage;
        switch ((int) requestCode) {
            case RequestCodesConstants.ON_LOAD_CITIES:

                // The cached-data message is the default, replaced by the cause's message when
                // that message is non-empty.
                errorMessage = getString(R.string.low_signal_has_cache);
                RetrofitError e = retrofitErrorEvent.getError();
                // The failing request's URL string decides whether the change-city dialog takes
                // over.
                if (e.getUrl().equals("changeCities")) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        String message = cause.getMessage();
                        if (message != null && !message.isEmpty())
                            errorMessage = message;
                    }
                    buildAlertMessageChangeCity(errorMessage);
                    return;
                }

                // The same error is read again with a null check before its cause message is used.
                RetrofitError error = retrofitErrorEvent.getError();
                if (error != null) {
                    Throwable cause = error.getCause();
                    if (cause != null) {
                        String message = cause.getMessage();
                        if (message != null && !message.isEmpty())
                            errorMessage = message;
                    }
                }

                GallezaApp.getUserDataManager().getSettings().storeLong("cities_last_update", System.currentTimeMillis());
                Toast.makeText(GallezaApp.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                // The original request travels with the event, so onCitiesLoaded still picks a
                // city or updates the database as planned.
                GallezaApp.getEventBus().post(new CitiesLoadedEvent(retrofitErrorEvent.getRequestEvent()));
                break;

            // A failed ON_UPDATE_DB still records the sync time, so a failing update is not retried
            // on every resume within 30 minutes.
            case RequestCodesConstants.ON_UPDATE_DB:

                GallezaApp.getUserDataManager().getSettings().storeLong("cities_last_update", System.currentTimeMillis());

                errorMessage = getString(R.string.low_signal_has_cache);

                Toast.makeText(GallezaApp.getContext(), errorMessage, Toast.LENGTH_LONG).show();

                break;
            default:
                break;
        }
    }
    /**
     * The dialog cannot be cancelled; its only button logs the region and opens a city picker with
     * a preset default city, which cannot be cancelled either.
     */
    private void buildAlertMessageChangeCity(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Common.getColoredHtmlString(R.string.next, this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Show Moscow
                                Analytics.logUserRegion();


                                AppCompatDialogFragment cityPickFragment = CityPickFragment.newInstance(2,
                                        "Москва",
                                        getResources().getString(R.string.no_gps_city_checked_before),
                                        "Россия", true);
                                cityPickFragment.setCancelable(false);
                                cityPickFragment.show(getSupportFragmentManager(), CityPickFragment.TAG);

                                dialog.cancel();
                            }
                        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Request ON_UPDATE_DB also records the sync time here, which throttles retries.
     */
    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent apiErrorEvent) {

        long requestCode = apiErrorEvent.getParentEvent().getRequestCode();
        String errorMessage;
        switch ((int) requestCode) {

            // A failed email login shows a toast only; navigation is left unchanged.
            case RequestCodesConstants.EMAIL_AUTH_REQUEST:


                errorMessage = getString(R.string.could_not_authorize_in_application);
                Toast.makeText(GallezaApp.getContext(), errorMessage, Toast.LENGTH_LONG).show();

                break;
            case RequestCodesConstants.ON_UPDATE_DB:

                errorMessage = getString(R.string.could_not_update_database_no_connection);
                Toast.makeText(GallezaApp.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                GallezaApp.getUserDataManager().getSettings().storeLong("cities_last_update", System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onCitiesLoaded(CitiesLoadedEvent citiesLoadedEvent) {
        OnGetCitiesRequest request =
                (OnGetCitiesRequest) citiesLoadedEvent.getRequestEvent();

        if (request.isNeedPickCityTask()) {
            LogUtils.e("CITY_PICK", "Cities Loading");
            new PickCity().execute();
        } else {
            OnUpdateDBTablesEvent.UpdationMode mode = (request.isForceReset()) ?
                    OnUpdateDBTablesEvent.UpdationMode.ForceReset :
                    OnUpdateDBTablesEvent.UpdationMode.Reset;
            handleUpdateDB(mode);
        }
    }

    @Override
    public void onBackPressed() {
        TemporaryValues.clearValues();
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

        manageTabsStackIndexOnBack();

        if (!tabsStackManager.popFragmentFromTab()) {
            super.onBackPressed();
        }

    }

    /**
     * Обрабатываем состояния первого таба.
     */
    private void manageTabsStackIndexOnBack() {
        if (tabsStackManager.getCurrentSection() != AppSection.Inzs)
            return;

        int firstTabInSection = tabsStackManager.getFirstTabInSection();

        // Example: viewing a single result in mode 5, back switches to mode 1 so the results list
        // is the Inzs root again.
        if (firstTabInSection == 4 || firstTabInSection == 5) {
            tabsStackManager.setFirstTabInSection(1); // возвращаем в основной стек с результатами.
        }
    }

    /**
     * The menu is invalidated, so onPrepareOptionsMenu applies the new visibility.
     */
    public void showMagnifier(boolean visible) {
        this.magnifierVisible = visible;
        invalidateOptionsMenu();
    }

    /**
     * Replaces the callback; passing null stops query forwarding.
     */
    public void setISearchRequestedCallback(ISearchRequestedCallback ISearchRequestedCallback) {
        if (this.ISearchRequestedCallback != ISearchRequestedCallback)
            this.ISearchRequestedCallback = ISearchRequestedCallback;
    }

    @Override
    public void setLogoutCallback(SocialLogoutCallback callback) {
        if (this.logoutCallback != callback)
            this.logoutCallback = callback;
    }

    public void setDBUpdateCallback(IDBUpdateCallback IDBUpdateCallback) {
        if (this.IDBUpdateCallback != IDBUpdateCallback)
            this.IDBUpdateCallback = IDBUpdateCallback;
    }

    @Override
    protected void onChangeCityRequest() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        Intent intent = new Intent(this, CityPickActivity.class);
        intent.putExtra(PURPOSE, PURPOSE_CHOOSE_AND_SAVE);
        startActivityForResult(intent, CHANGE_CITY_REQUEST);
    }

    @Override
    protected void onReloadDBRequest() {

        drawerLayout.closeDrawer(Gravity.RIGHT);
        afterDBUpdate();
        GallezaApp.getEventBus().post(new OnGetCitiesRequest(RequestCodesConstants.ON_LOAD_CITIES, false, true));
    }

    @Override
    protected void onLoginLogout() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        loginLogout();
    }

	@Override
	protected void onTokenExpired() {
		loginLogout();
	}

	/**
	 * Example: no login and the PIN flag false opens Inzs on the login screen; a logged-in user,
	 * or a stored PIN-entered flag of true, goes through performLogout.
	 */
	private void loginLogout() {
        Settings settings = GallezaApp.getUserDataManager().getSettings();
        if (!GallezaApp.getUserDataManager().isLoggedIn() && !settings.getBool(UserDataManager.IS_PIN_ENTER, false))
            OnInzSectionTap();
        else
            performLogout();
    }

    /**
     * Forwards the bottom button click to the top fragment of either base type; an empty stack or
     * another type ignores it.
     */
    public void onBottomButtonClick(View v) {
        Fragment fragment = getCurrentFragment();
        if (fragment == null)
            return;

        if (fragment instanceof AbstractAppFragment) {
            ((AbstractAppFragment) fragment).onBottomButtonClick(v);
        } else if (fragment instanceof AbstractAppListFragment) {
            ((AbstractAppListFragment) fragment).onBottomButtonClick(v);
        }
    }

    /**
     * Enables or disables taps on all four bottom tabs together.
     */
    public void setupTabsState(boolean clickable) {
        inzsTabButton.setClickable(clickable);
        testsTabButton.setClickable(clickable);
        officesTabButton.setClickable(clickable);
        additionalServicesTabButton.setClickable(clickable);
    }

    @Override
    public void checkConnectionBar() {
        super.checkConnectionBar();
        updateConnectionBar(Common.isConnectedToInternet(this));
    }

    @Override
    public void onNetworkStateChange(boolean isConnected) {
        updateConnectionBar(isConnected);
    }

    /**
     * Offline shows the bar with a retry click; in History, if a last update is stored, its time
     * is shown too. The top fragment is told the state when it implements IConnectionChecker.
     */
    private void updateConnectionBar(boolean isConnected) {
        TextView lastUpdateView = (TextView) connectionBar.findViewById(R.id.last_update_time);
        if (isConnected) {
            connectionBar.setVisibility(View.GONE);
            connectionBar.setOnClickListener(null);
        } else {
            connectionBar.setVisibility(View.VISIBLE);
            connectionBar.setOnClickListener(connectionBarClick);
            if (tabsStackManager.getCurrentSection() == AppSection.History && settings.getLastHistoryUpdate() != null) {
                lastUpdateView.setVisibility(View.VISIBLE);
                lastUpdateView.setText(getString(R.string.last_history_update) + settings.getLastHistoryUpdate());
            } else {
                lastUpdateView.setVisibility(View.GONE);
            }
        }

        if (getCurrentFragment() instanceof IConnectionChecker) {
            ((IConnectionChecker) getCurrentFragment()).isConnected(isConnected);
        }
    }

    /**
     * Finds the nearest city from GPS. onPreExecute runs on the main thread, shows the dialog,
     * saves the stored city and sets errCode to -3 when the tracker is missing, disconnected or
     * has no location. doInBackground reverse-geocodes and measures distances; onPostExecute acts
     * on errCode.
     */
    private class PickCity extends AsyncTask<Void, Void, Void> {

        /**
         * Defaults to RU in onPreExecute and is replaced only when a nearest city is found.
         */
        private Country country;

        private int cityId;
        private String cityName;

        /**
         * Stays 0 unless set to -3 here or replaced by the distance result; 0 means a city was
         * found.
         */
        private int errCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(true);
            showProgressStatus(getString(R.string.searh_nearest));

            cityId = settings.getCityId();
            cityName = settings.getCityName();
            LogUtils.i("************", "city = " + cityName);
            country = Country.RU;
            if (gpsTracker != null) {
                if (gpsTracker.isConnected()) {
                    Location location = gpsTracker.getLocation();
                    if (location != null) {
                        LogUtils.i("**************", "GPS включен");
                        return;
                    } else {
                        errCode = -3;
                        return;
                    }
                } else {
                    errCode = -3;
                    return;
                }
            } else {
                errCode = -3;
                return;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // -3 from onPreExecute skips the lookup entirely.
            if (errCode == -3) {
                return null;
            }

            CityDistances cityDistances = null;

            // The geocoder call blocks, so it runs on this background thread; an IOException
            // leaves the country code null and the search falls back to all cities.
            Geocoder geo = new Geocoder(GallezaApp.getContext(), Locale.getDefault());
            List<Address> addresses = null;
            String code = null;
            try {

                if (gpsTracker != null)
                    addresses = geo.getFromLocation(gpsTracker.getLatitude(),
                            gpsTracker.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    code = addresses.get(0).getCountryCode();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (code == null) {
                cityDistances = findNearestCityInAllCities();
            } else {
                cityDistances = findNearestCityWithinCounty(code);

            }

            // A missing result or a nearest city id of 0 is treated as no location, giving -3.
            if (cityDistances == null || cityDistances.getNearestCityId() == 0) {
                errCode = -3;
                return null;
            } else {
                errCode = cityDistances.getErrorCode();
                nearestCityId = cityDistances.getNearestCityId();
                nearestCityName = cityDistances.getNearestCityName();
                country = cityDistances.getCountry();
            }

            return null;
        }

        private CityDistances findNearestCityWithinCounty(String countryCode) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            CityDistances cityDistances =
                    new CityDistances(dbHelper, latitude, longitude);
            // Limits the distance search to the country of the geocoded address.
            cityDistances.setCountry(Country.getCountry(countryCode));
            cityDistances.getDistances();
            return cityDistances;
        }

        private CityDistances findNearestCityInAllCities() {
            if (gpsTracker == null) {
                return null;
            }
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            CityDistances cityDistances =
                    new CityDistances(dbHelper, latitude, longitude);
            cityDistances.getDistances();
            return cityDistances;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(null);
            showProgressDialog(false);

            switch (errCode) {
                case 0: {
                    // Example: no saved city (id 0) with a nearest city found saves it and calls
                    // updateDbAndChangeDomain(1), a full reset; a saved city leads to a normal
                    // update with 0.
                    if (cityId == 0) { // Не выбран был регион в сохранениях
                        settings.setCountry(country.getCountryLongName());
                        settings.setCity(nearestCityName, nearestCityId, country.name());
                        updateDbAndChangeDomain(1);
                        break;
                    } else {
                        updateDbAndChangeDomain(0);
                        break;
                    }
                }

                case -1: {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.could_not_find_nearest_city)
                                    + getString(R.string.probably_out_of_free_space),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case -2: {
                    if (dbAlreadyRestored) {
                        Toast.makeText(MainActivity.this,
                                getString(R.string.could_not_find_nearest_city)
                                        + getString(R.string.cannot_read_data_from_database),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                // Example: GPS off with a saved city id 5 and a saved name runs a normal update;
                // with no saved city, the default city picker opens and cannot be dismissed.
                case -3: {
                    try {

                        if (cityId > 0 && cityName != null) {
                            updateDbAndChangeDomain(0);
                        } else {
                            // Show Moscow
                            Analytics.logUserRegion();

                            AppCompatDialogFragment cityPickFragment = CityPickFragment.newInstance(2,
                                    "Москва",
                                    getResources().getString(R.string.no_gps_city_checked_before),
                                    country.name(), true);
                            cityPickFragment.setCancelable(false);
                            cityPickFragment.show(getSupportFragmentManager(), CityPickFragment.TAG);
                        }
                    } catch (Exception e) {
                        Common.e(TAG, e);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            showProgressDialog(false);

            switch (errCode) {
                case -1: {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.could_not_find_nearest_city)
                                    + getString(R.string.probably_out_of_free_space),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case -2: {
                    if (dbAlreadyRestored) {
                        Toast.makeText(MainActivity.this,
                                getString(R.string.could_not_find_nearest_city)
                                        + getString(R.string.cannot_read_data_from_database),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

            }
        }
    }

	@Override
	protected int getScreenLayout() {
		return R.layout.activity_main;
	}

    /**
     * Holds the section fixed at construction and routes each tap to that section's open method;
     * sections without a branch are ignored.
     */
    private class OnTabTapClickListener implements View.OnClickListener {

        private AppSection currentTab;

        public OnTabTapClickListener(AppSection currentTab) {
            this.currentTab = currentTab;
        }

        @Override
        public void onClick(View view) {
            switch (currentTab) {
                case Inzs:
                    OnInzSectionTap();
                    break;
                case Tests:
                    onTestSectionTap();
                    break;
                case Offices:
                    onOfficesSectionTap();
                    break;
                case AdditionalServices:
                    onAdditionalServicesTap();
                    break;
            }
        }
    }

    /**
     * After every stack change: a pop in Inzs sets mode 1 whatever the previous mode, then the
     * action bar is rebuilt from the new top fragment's title, or with a null title for a null
     * fragment or one not derived from AbstractAppFragment.
     */
    private class StackChangesListener implements IStackChanged{

        @Override
        public void onStackChanged(Mode mode, AppSection section, Fragment fragment) {

            // Example: popping the add-result form in mode 4 sets mode 1, so an emptied Inzs stack
            // is rebuilt with the results list.
            if (section == AppSection.Inzs && mode == Mode.Pop) {
                tabsStackManager.setFirstTabInSection(1);
            }

            if (fragment == null) {
                setupActionBar(null);
            }

            if (fragment instanceof AbstractAppFragment) {
                setupActionBar(((AbstractAppFragment) fragment).getFragmentTitle());
            } else {
                setupActionBar(null);
            }
        }
    }
}
