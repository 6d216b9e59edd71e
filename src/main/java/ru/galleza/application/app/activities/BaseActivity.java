/*
 * Provides the shared frame for the app's screens. onCreate sets the activity_base root, installs
 * its toolbar as the action bar and inflates the subclass layout from provideScreenLayout into
 * root_content. It also registers one broadcast receiver for a list of app actions plus a network
 * state receiver, and subscribes a NetworkErrorHandler to the event bus; onDestroy undoes these
 * registrations. Subclasses supply the layout and the network-state callback, and may override the
 * checkConnectionBar, onTokenExpired and initReceivers hooks. Helpers cover RxPermissions
 * requests, Play Services checks, push token sending and a press-again-to-exit back behaviour.
 */
package ru.galleza.application.app.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.List;
import java.util.Locale;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.gcm.GCMRegistrator;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.RequestCodesConstants;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.TokenExpiredEvent;
import ru.galleza.application.services.http.events.request.OnSendTokenEvent;
import ru.galleza.application.utils.LanguageManager;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.NetworkStateReceiver;
import ru.galleza.application.utils.Settings;

import rx.Observable;
import rx.functions.Func2;

public abstract class BaseActivity extends AppCompatActivity implements NetworkStateReceiver.NetworkStateListener {

    /**
     * Broadcast action registered together with the others in registerReceivers; it is public so
     * other code can send or match the same string.
     */
    public static final String lockInzSection = "ru.galleza.application.lockInz";

    /**
     * Request code handed to the Play Services error dialog, so the dialog's result can be matched
     * when it comes back to this activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Window in milliseconds during which a second back press exits.
     */
    private static final long BACK_PRESS_EXIT_DELAY = 1000;

    protected UserDataManager userDataManager;
    /**
     * Created in onCreate before subclass code runs, so subclasses can read it after
     * super.onCreate.
     */
    protected Settings settings;

    /**
     * Deadline for the second back press. Because it starts at 0, the first press always falls
     * outside it and only shows the toast.
     */
    private long backPressExitTime = 0;
    private Toast backPressToast;
    private ActivityManager activityManager;
    protected BroadcastReceiver broadcastReceiver;
    /**
     * Event-bus subscriber that stays registered from onCreate to onDestroy.
     */
    protected NetworkErrorHandler networkErrorHandler;
    private ViewGroup content;
    private View shadow;

    private LayoutInflater inflater;

    private RxPermissions rxPermissions;

    private Toolbar supportActionBar;

    protected void setStatusBarColor(int color) {

        // status bar tint
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // enable navigation bar tint
        tintManager.setNavigationBarTintEnabled(false);

        // set a custom tint color for the status bar
        tintManager.setStatusBarTintColor(color);

        tintManager.setTintColor(color);
    }

    /**
     * Resolves the theme's actionBarSize attribute to its dimension resource and returns that size
     * in pixels.
     */
    protected int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    protected int getStatusBarHeight() {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform has no such dimen, so the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    protected abstract int provideScreenLayout();

    /**
     * Order matters here. The root layout must be set before the toolbar and content lookups, and
     * settings must exist before subclass onCreate code runs. The toolbar must also be the support
     * action bar before its home indicator is replaced.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userDataManager = GallezaApp.getUserDataManager();
        inflater = LayoutInflater.from(this);
        setContentView(provideRootLayout());
        settings = new Settings(this);
        initToolbarContent();
        initMainContent();
        broadcastReceiver = initReceivers();
        registerReceivers();
        networkErrorHandler = new NetworkErrorHandler();
        networkErrorHandler.register(GallezaApp.getEventBus());

        Drawable d = getResources().getDrawable(R.drawable.home_button_container);
        getSupportActionBar().setHomeAsUpIndicator(d);

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

    }

    /**
     * The root layout must contain toolbar, shadow and root_content views, because later setup
     * looks them up by those ids.
     */
    protected int provideRootLayout() {
        return R.layout.activity_base;
    }

    protected void inflateContent() {
        int screenLayout = provideScreenLayout();
        // A layout id of 0 or less skips inflation and leaves root_content empty; any other id is
        // attached as children of root_content.
        if (screenLayout > 0) {
            inflater.inflate(screenLayout, content);
        }
    }

    protected void initToolbarContent() {
        supportActionBar = (Toolbar) findViewById(R.id.toolbar);
        // The shadow must be found before setToolbarShadow runs below, since that call and any
        // later subclass calls dereference it.
        shadow = (View)findViewById(R.id.shadow);
        setSupportActionBar(supportActionBar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setSubtitle(null);
            // The shadow starts hidden; screens that want it call setToolbarShadow(View.VISIBLE)
            // after super.onCreate.
            setToolbarShadow(View.GONE);
        }
    }

    protected void initMainContent() {
        content = (ViewGroup) findViewById(R.id.root_content);
        inflateContent();
    }


    /**
     * The default receiver finishes the activity on the login/logout, database-update and no-owner
     * actions. The other registered actions also reach it but are ignored unless a subclass
     * overrides this method.
     */
    protected BroadcastReceiver initReceivers() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action.equals("ru.galleza.application.NeedLoginOrLogout")) {
                    finish();
                } else if (action.equals("ru.galleza.application.NeedUpdateDataBase")) {
                    finish();
                } else if (action.equals("ru.galleza.application.NOOWNER")) {
                    finish();
                }

            }
        };
    }

    /**
     * Registers the same receiver once per action, each time with its own filter; one
     * unregisterReceiver call for that receiver removes all of these registrations.
     */
    private void registerReceiversWithActions(String... actions) {
        IntentFilter filter;
        for (String action : actions) {
            filter = new IntentFilter(action);
            registerReceiver(broadcastReceiver, filter);
        }
    }

    protected void registerReceivers() {
        // Any throwable here is swallowed. If one occurs before the network receiver is created,
        // networkStateReciever stays null and the later unregister call ends in its own catch.
        try {
            registerReceiversWithActions("ru.galleza.application.NeedUpdateDataBase",
                    "ru.galleza.application.NeedChangeCity",
                    "ru.galleza.application.NeedLoginOrLogout",
                    "ru.galleza.application.MessageLoyalty",
                    "ru.galleza.application.MessageProfle",
                    "ru.galleza.application.MessageQR",
                    "ru.galleza.application.History",
                    "ru.galleza.application.OpenOrderFromHistory",
                    lockInzSection,
                    "ru.galleza.application.NeedChangeOffice",
                    "ru.galleza.application.NOOWNER",
                    "ru.galleza.application.NeedReplaceDB",
                    "ru.galleza.application.MessageLogoutOnTokenExpired");
            networkStateReciever = new NetworkStateReceiver(this);

        } catch (Throwable ex) {
        }
    }

    /**
     * Created in registerReceivers and released in unregisterReceiver.
     */
    private NetworkStateReceiver networkStateReciever;

    @Override
    protected void onResume() {
        super.onResume();
        checkConnectionBar();
    }

    /**
     * Empty hook run on every onResume so that subclasses can refresh a connection indicator.
     */
    public void checkConnectionBar() {

    }

    /**
     * A no-argument overload, separate from Context.unregisterReceiver(BroadcastReceiver). Both
     * steps share one catch, so an exception in the first step skips the second.
     */
    public void unregisterReceiver() {
        try {
            unregisterReceiver(broadcastReceiver);
            networkStateReciever.unregister();
        } catch (Throwable t) {
        }
    }

    public RxPermissions getRxPermissions() {
        // Created lazily on first use and reused for later requests.
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(this);
        }
        return rxPermissions;
    }

    public Observable<Boolean> requestLocationPermissions() {
        Observable<Permission> permissionObservable = getRxPermissions().requestEach(Manifest.permission.ACCESS_COARSE_LOCATION,
                                                                                         Manifest.permission.ACCESS_FINE_LOCATION);
        // true if at least one of the location permissions was granted
        return permissionObservable.reduce(false, new Func2<Boolean, Permission, Boolean>() {
            @Override
            public Boolean call(Boolean s, Permission permission) {
                return s || permission.granted;
            }
        });
    }

    /**
     * Checks only that the device has telephony hardware, not whether the call permission has been
     * granted.
     */
    public boolean canCallPhone() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public Observable<Boolean> requestCallPhonePermission() {
        return getRxPermissions().request(Manifest.permission.CALL_PHONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the receiver and event-bus registrations made in onCreate.
        unregisterReceiver();
        networkErrorHandler.unregister(GallezaApp.getEventBus());
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows the resolution
     * dialog for a recoverable error, or logs and finishes the activity, and returns false in both
     * cases.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtils.i("MainActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    protected void registerPush() {
        // With no stored registration id, registration runs on a new background thread and no
        // token is sent from here; with an id, the token is sent at once.
        final String regid = GCMRegistrator.getInstance().getRegistrationId(GallezaApp.getContext());
        if (regid == null || regid.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GCMRegistrator.getInstance().registerInBackground(GallezaApp.getContext());
                }
            }).start();
        } else {
            sendToken(regid);
        }
    }

    private void sendToken(String regid) {
        // A null or empty id posts nothing.
        if (regid == null || regid.isEmpty()) {
            return;
        }

        final long subid = RequestCodesConstants.SEND_TOKEN_REQUEST;
        String userLogin = GallezaApp.getUserDataManager().getToken();
        String applicationID = getPackageName();
        PackageManager pm = getPackageManager();
        String version = null;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(applicationID, 0);
            // Builds "<package>v<versionName>"; for example, package a.b with version 1.2 gives
            // a.bv1.2. If the package lookup fails, version stays null and the event is still
            // posted.
            version = applicationID + "v" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The default locale's language code is passed through LanguageManager before it goes into
        // the event.
        String lang = LanguageManager.performLocaleLanguage(getApplicationContext(), Locale.getDefault().getLanguage());
        OnSendTokenEvent onSendTokenEvent = new OnSendTokenEvent(subid, userLogin, regid, version, lang);
        // Posting only hands the request to whichever bus subscriber handles OnSendTokenEvent;
        // nothing here waits for a result.
        GallezaApp.getEventBus().post(onSendTokenEvent);
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Empty hook that NetworkErrorHandler calls when a TokenExpiredEvent arrives, for subclasses
     * to override.
     */
    protected void onTokenExpired() {

    }

    /**
     * A separate subscriber object stays on the bus from onCreate to onDestroy. Its events are
     * therefore handled even while subclasses have unregistered the activity itself in onPause.
     */
    private class NetworkErrorHandler {

        public void register(Bus bus) {
            bus.register(this);
        }

        public void unregister(Bus bus) {
            bus.unregister(this);
        }

        @Subscribe
        public void onNetworkUnavailable(NetworkUnavailableEvent event) {
            // Shows a short toast for every NetworkUnavailableEvent posted while this handler is
            // registered.
            Toast.makeText(BaseActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }

        @Subscribe
        public void onTokenExpired(TokenExpiredEvent event) {
            BaseActivity.this.onTokenExpired();
        }

    }

    /**
     * Requires initToolbarContent to have found the shadow view, so call it only after
     * super.onCreate.
     */
    public void setToolbarShadow(int visibility){
        shadow.setVisibility(visibility);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hides the soft keyboard and clears focus only when some view has focus; otherwise it does
     * nothing.
     */
    public void requestKeyboardHidding() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (null != focusView) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            focusView.clearFocus();
        }
    }

    @Override
    public void onBackPressed() {

        // The fragment back stack is popped first; the activity is considered for closing only
        // once that stack is empty.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }

        if (activityManager == null) {
            return;
        }

        // The first entry is the current task. The exit prompt applies only when that task holds a
        // single activity and its top activity is this class.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
        // last activity of the task: require a second press to exit
        if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(this.getClass().getName())) {
            // Cancels the previous toast so that repeated presses do not queue more toasts.
            if (backPressToast != null) {
                backPressToast.cancel();
            }
            long currentTime = System.currentTimeMillis();
            // For example, a press at 5000 ms shows the toast and sets the deadline to 6000. A
            // press at 5600 then finishes, while one at 6200 shows the toast again and moves the
            // deadline to 7200.
            if (currentTime <= backPressExitTime) {
                finish();
            } else {
                backPressToast = Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT);
                backPressToast.show();
                backPressExitTime = currentTime + BACK_PRESS_EXIT_DELAY;
            }
        } else {
            super.onBackPressed();
        }
    }
}
