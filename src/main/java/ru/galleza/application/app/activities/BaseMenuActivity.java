/*
 * Builds a right-side navigation drawer on top of BaseActivity. onCreate calls initDrawer, which
 * looks up the drawer views, swallows touches on the drawer panel, attaches an
 * ActionBarDrawerToggle and binds the sections to OnMenuItemTap listeners tagged with an ItemType.
 * When the drawer reaches state 2, handleDrawerOpening refreshes labels and section visibility
 * from userDataManager and settings. Taps go through OnMenuItemTap to on* handlers that close the
 * drawer, call onBackPressed and send a broadcast, leaving the real work to receivers. onQuestion
 * and onRequest are empty hooks, and subclasses supply their content layout through
 * getScreenLayout.
 */
package ru.galleza.application.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.galleza.application.R;
import ru.galleza.application.model.api.ProfileInfo;
import ru.galleza.application.utils.AppData;
import ru.galleza.application.utils.Common;

/**
 * Base activity with applied nav drawer functionality with defined structure
 */
@SuppressWarnings("unused")
public abstract class BaseMenuActivity extends BaseActivity {
    /**
     * Broadcast action strings sent by the on* handlers below; receivers must match these exact
     * values, so renaming one breaks delivery.
     */
    public static final String
            MessageChangeCity = "ru.galleza.application.NeedChangeCity",
            MessageChangeOffice = "ru.galleza.application.NeedChangeOffice",
            MessageHardReset = "ru.galleza.application.NeedReplaceDB",
            MessageUpdateDataBase = "ru.galleza.application.NeedUpdateDataBase",
            MessageLoginLogout = "ru.galleza.application.NeedLoginOrLogout",
            MessageLoyaltySection = "ru.galleza.application.MessageLoyalty",
            HistorySection = "ru.galleza.application.History",
            MessageProfileSection = "ru.galleza.application.MessageProfle",
            MessageQRSection = "ru.galleza.application.MessageQR",
            MessageLogoutOnTokenExpired = "ru.galleza.application.MessageLogoutOnTokenExpired";
    protected TextView currentAppVersion;
    protected TextView currentCityName;
    protected TextView currentUserName;
    protected TextView loginLogout;
    protected DrawerLayout drawerLayout;
    protected View selectCity;
    protected View loginLogoutSection;
    protected View reloadDataBaseSection;
    protected View currentUserNameSection;
    protected View loyaltySection;
    protected View questionSection;
    protected View requestSection;
    protected View changeCitySection;
    protected View exitSection;
    protected View historySection;
    /**
     * Display name rebuilt from the stored profile each time handleDrawerOpening runs.
     */
    protected String sName;
    private TextView changeOfficeName;
    private View changeOfficeSection;
    protected View reloadDB;
    protected ActionBarDrawerToggle drawerToggle;
    /**
     * setDrawerState changes the side menu item only while this is non-null.
     */
    protected Menu optionsMenu;
    /**
     * Last mode passed to setDrawerState; it starts true, so the drawer is usable until a subclass
     * locks it.
     */
    protected boolean sideMenuBtnVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initDrawer needs the drawer views to be findable once super.onCreate returns; any
        // missing section other than right_drawer throws a NullPointerException when its click
        // listener is set.
        initDrawer();
    }

    /**
     * Simple nav drawer declaration
     */
    protected void initDrawer() {
        // Only this lookup is null-checked; every other view found here is dereferenced without a
        // check.
        final View drawerSection = findViewById(R.id.right_drawer);
        loginLogoutSection = findViewById(R.id.loginSection);
        currentUserNameSection = findViewById(R.id.currentUserNameSection);
        loyaltySection = findViewById(R.id.loyaltySection);
        requestSection = findViewById(R.id.requestSection);
        historySection = findViewById(R.id.historySection);
        questionSection = findViewById(R.id.questionSection);
        changeOfficeSection = findViewById(R.id.changeOfficeSection);
        changeCitySection = findViewById(R.id.changeCitySection);
        reloadDataBaseSection = findViewById(R.id.reloadDataBaseSection);
        exitSection = findViewById(R.id.exitSection);

        currentUserName = (TextView) findViewById(R.id.currentUserName);
        selectCity = findViewById(R.id.changeCity);
        currentCityName = (TextView) findViewById(R.id.currentCityName);
        changeOfficeName = (TextView) findViewById(R.id.changeOfficeName);
        currentAppVersion = (TextView) findViewById(R.id.appInfoName);

        reloadDB = findViewById(R.id.reloadDataBase);
        loginLogout = (TextView) findViewById(R.id.loginLogout);

        /* BLOCK TOUCH EVENTS */
        if (drawerSection != null) {
            // Returning true consumes every touch that reaches the panel itself, so touches that
            // no section handles stop here instead of passing on.
            drawerSection.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    /* BLOCK TOUCH PROPAGATION */
                    return true;
                }
            });
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // The same string resource serves as both the open and the close description.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.sidemenu_button,
                R.string.sidemenu_button) {

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // The refresh runs only when the new state equals 2, not on every state change, so
                // drawer contents are filled at that transition rather than in onCreate.
                if (newState == 2) {
                    handleDrawerOpening();
                }

            }
        };

        // Without this registration onDrawerStateChanged above would never fire and the drawer
        // contents would never be filled.
        drawerLayout.addDrawerListener(drawerToggle);
        currentUserNameSection.setOnClickListener(new OnMenuItemTap(ItemType.Profile));
        loginLogoutSection.setOnClickListener(new OnMenuItemTap(ItemType.LoginLogout));
        loyaltySection.setOnClickListener(new OnMenuItemTap(ItemType.Loyalty));
        requestSection.setOnClickListener(new OnMenuItemTap(ItemType.Request));
        historySection.setOnClickListener(new OnMenuItemTap(ItemType.History));
        questionSection.setOnClickListener(new OnMenuItemTap(ItemType.Question));
        changeCitySection.setOnClickListener(new OnMenuItemTap(ItemType.ChangeCity));
        changeOfficeSection.setOnClickListener(new OnMenuItemTap(ItemType.ChangeOffice));
        // Three views lead to ChangeCity: the section, the selectCity view and the city label
        // itself.
        selectCity.setOnClickListener(new OnMenuItemTap(ItemType.ChangeCity));
        currentCityName.setOnClickListener(new OnMenuItemTap(ItemType.ChangeCity));
        reloadDataBaseSection.setOnClickListener(new OnMenuItemTap(ItemType.ReloadDB));
        // The exit row shares the LoginLogout action with the login row; only the visibility set
        // in handleDrawerOpening tells them apart.
        exitSection.setOnClickListener(new OnMenuItemTap(ItemType.LoginLogout));
    }

    /**
     * Enumerate drawer item types for handling nav tap
     */
    private enum ItemType {
        LoginLogout,
        ChangeCity,
        ReloadDB,
        Loyalty,
        History,
        Profile,
        Question,
        Request,
        ChangeOffice
    }

    /**
     * Handle drawer tab with applying logged user data into nav drawer items
     */
    protected void handleDrawerOpening() {
        // A new params object is applied to questionSection in both branches; only its top margin
        // depends on the login state.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The logged-in branch shows the name, request and exit rows and hides the login row; the
        // logged-out branch does the reverse and hides loyalty, history and office rows.
        if (userDataManager.isLoggedIn()) {
            ProfileInfo profile = settings.getUserProfile();

            /* Handling no name exception */
            if (profile != null && (profile.getFirstName() != null || profile.getLastName() != null)) {
                sName = ((profile.getFirstName() != null) ? profile.getFirstName() : "");
                sName += " " + ((profile.getLastName() != null) ? profile.getLastName() : "");
            } else {
                sName = getString(R.string.no_name);
            }

            currentUserNameSection.setVisibility(View.VISIBLE);
            currentUserName.setText(sName);
            loginLogoutSection.setVisibility(View.GONE);
            loginLogout.setText(R.string.logout_sidebutton);

            // checkLoyalty needs both the configuration flag and the profile owner flag.
            if (checkLoyalty()) {
                loyaltySection.setVisibility(View.VISIBLE);
            } else {
                loyaltySection.setVisibility(View.GONE);
            }
            requestSection.setVisibility(View.VISIBLE);
            exitSection.setVisibility(View.VISIBLE);

            // History and office rows depend only on whether the stored country supports preorder.
            if (settings.getCountryEnum().hasPreorder()) {
                historySection.setVisibility(View.VISIBLE);
                changeOfficeSection.setVisibility(View.VISIBLE);
            } else {
                historySection.setVisibility(View.GONE);
                changeOfficeSection.setVisibility(View.GONE);
            }

            // When logged in, the question section gets a top margin taken from label_top_margin;
            // when logged out the margin is zero.
            int offset = Common.dpToPixels(getResources().getDimension(R.dimen.label_top_margin));
            params.setMargins(0, offset, 0, 0);
            questionSection.setLayoutParams(params);

        } else {
            currentUserNameSection.setVisibility(View.GONE);
            loginLogoutSection.setVisibility(View.VISIBLE);
            loginLogout.setText(R.string.login_sidebutton);
            loyaltySection.setVisibility(View.GONE);
            requestSection.setVisibility(View.GONE);
            exitSection.setVisibility(View.GONE);

            params.setMargins(0, 0, 0, 0);
            questionSection.setLayoutParams(params);
            historySection.setVisibility(View.GONE);
            changeOfficeSection.setVisibility(View.GONE);
        }

        loginLogout.invalidate();

        final String cityName = settings.getCityName();

        // Only the city is null-checked; a city "Y" with country "X" shows "X, Y".
        if (cityName != null) {
            currentCityName.setText(settings.getCountry() + ", " + cityName);
        } else {
            currentCityName.setText(R.string.no_city);
        }

        final String officeName = userDataManager.getFavouriteOfficeName();

        if (officeName != null) {
            changeOfficeName.setText(officeName);
        } else {
            changeOfficeName.setText(R.string.no_office);
        }

        currentAppVersion.setText(AppData.getInstance().getAppVersionCode());

        // setCurrentVisibility runs last, so its defaults override the request row visibility set
        // above; subclasses override it to show extra rows.
        setCurrentVisibility();
        requestKeyboardHidding();
    }

    /**
     * Returns true only if the configuration is non-null with loyalty enabled and the user profile
     * is non-null with isHasOwner set; either null short-circuits to false.
     */
    private boolean checkLoyalty() {
        return (settings.getConfiguration() != null &&
                settings.getConfiguration().isLoyaltyEnabled()
                && settings.getUserProfile() != null && settings.getUserProfile().isHasOwner());
    }

    @Override
    protected int provideRootLayout() {
        // The root layout activity_base_menu holds the drawer that initDrawer looks up.
        return R.layout.activity_base_menu;
    }

    @Override
    protected int provideScreenLayout() {
        // Delegates to the abstract getScreenLayout so each subclass chooses its own screen
        // content.
        return getScreenLayout();
    }

    /**
     * Send broadcast and close nav drawer when cit changing request occured
     */
    protected void onChangeCityRequest() {
        // After closing the drawer, onBackPressed runs the override below, which calls
        // super.onBackPressed, so the default back action happens before the broadcast is sent;
        // the handlers below follow the same order.
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(MessageChangeCity));
    }

    /**
     * Send broadcast and close nav drawer when office changing request occured
     */
    protected void onChangeOfficeRequest() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(MessageChangeOffice));
    }

    /**
     * Send broadcast and close nav drawer when database reload request occured
     */
    protected void onReloadDBRequest() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(MessageUpdateDataBase));
    }

    /**
     * Empty hooks for the Question and Request rows; a tap does nothing unless a subclass
     * overrides them.
     */
    protected void onQuestion() {

    }

    protected void onRequest() {

    }

    /**
     * Send broadcast and close nav drawer when login/logout request occured
     */
    protected void onLoginLogout() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(MessageLoginLogout));
    }

    /**
     * Send broadcast and close nav drawer when loyalty request occured
     */
    protected void onLoyalty() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(MessageLoyaltySection));
    }

    /**
     * Send broadcast and close nav drawer when user's profile request occured
     */
    protected void onProfile() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(MessageProfileSection));
    }

    /**
     * Send broadcast and close nav drawer when history section request occured
     */
    protected void onHistory() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        onBackPressed();
        sendBroadcast(new Intent(HistorySection));
    }

    @Override
    protected void onTokenExpired() {
        // No explicit drawer close is needed here, because onBackPressed closes an open drawer
        // first.
        onBackPressed();
        sendBroadcast(new Intent(MessageLogoutOnTokenExpired));
    }

    /**
     * Simple visibility setter to handle additional tabs tap
     */
    protected void setCurrentVisibility() {
        // By default the request and question rows are hidden after every refresh.
        requestSection.setVisibility(View.GONE);
        questionSection.setVisibility(View.GONE);
    }

    protected abstract int getScreenLayout();

    /**
     * Programmatically change drawer functionality
     *
     * @param mode - flag changes menu accewss
     */
    public void setDrawerState(boolean mode) {
        // True unlocks the drawer and shows the side menu button; false locks the drawer closed
        // and hides the button.
        sideMenuBtnVisible = mode;

        if (optionsMenu != null) {
            MenuItem actionSideMenu = optionsMenu.findItem(R.id.action_sidemenu);
            if (actionSideMenu != null) actionSideMenu.setVisible(sideMenuBtnVisible);
        }

        if (mode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed, but super.onBackPressed still runs, so a single back press
        // both closes the drawer and performs the default back action.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the side menu item toggles the drawer; the toggle returns true to mark the item as
        // handled.
        if (item.getItemId() != R.id.action_sidemenu) {
            return super.onOptionsItemSelected(item);
        }

        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }

        return true;
    }

    /**
     * TOUCH CLICK LISTENER FOR MENU ITEM
     */
    private class OnMenuItemTap implements View.OnClickListener {

        /**
         * Fixed at construction; the switch below has a case for each of the nine ItemType values.
         */
        private ItemType type;

        public OnMenuItemTap(ItemType type) {
            this.type = type;
        }

        @Override
        public void onClick(View view) {
            switch (type) {
                case ChangeCity:
                    onChangeCityRequest();
                    break;
                case ChangeOffice:
                    onChangeOfficeRequest();
                    break;
                case ReloadDB:
                    onReloadDBRequest();
                    break;
                case LoginLogout:
                    onLoginLogout();
                    break;
                case Loyalty:
                    onLoyalty();
                    break;
                case History:
                    onHistory();
                    break;
                case Profile:
                    onProfile();
                    break;
                case Question:
                    onQuestion();
                    break;
                case Request:
                    onRequest();
            }
        }
    }
}
