/*
 * Shows the basket screen: a BaseMenuActivity subclass that sets up an up-navigation action bar,
 * places a BasketFragment into simple_fragment and uses basket_activity as its screen layout.
 * onResume registers with the event bus only after the user availability check passes, and onPause
 * unregisters, so registration lasts while the activity is resumed. It also overrides the status
 * bar tint and the action bar and status bar height helpers.
 */
package ru.galleza.application.app.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.fragments.BasketFragment;

@Deprecated
public class BasketActivity extends BaseMenuActivity{

    private BasketFragment fragment;
    private LinearLayout mainContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Orientation is requested before super.onCreate, ahead of any layout setup.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        // Logo use is enabled with a null logo, so the home area shows the up indicator set next.
        actionBar.setLogo(null);

        Drawable backIcon = getResources().getDrawable(R.drawable.home_button_container);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);

        setTitle("Корзина");
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        fragment = (BasketFragment) BasketFragment.newInstance();
        setToolbarShadow(0);

        // The fragment is created on every onCreate and replaces whatever sits in simple_fragment.
        pushFragment(fragment);
    }

    @Override
    public void onNetworkStateChange(boolean hasInternet) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The home arrow acts as back; other items go to BaseMenuActivity, which toggles the
        // drawer for the side menu item.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    @TargetApi (Build.VERSION_CODES.KITKAT)
    protected void setStatusBarColor(int color) {
        // Makes the status bar translucent, then tints it with the given color through
        // SystemBarTintManager; navigation bar tint stays off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(false);
        tintManager.setStatusBarTintColor(color);
        tintManager.setTintColor(color);
    }

    @Override
    protected int getActionBarHeight() {

        TypedValue tv = new TypedValue();

        // Resolves the theme's actionBarSize attribute to a resource id, then reads its size in
        // pixels.
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    @Override
    protected int getStatusBarHeight() {
        int result = 0;
        // Looks up the system dimension by name; getIdentifier returns 0 when it is absent, so the
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the availability check fails, a lock broadcast is sent and the activity finishes,
        // returning before event bus registration.
        if (!GallezaApp.getUserDataManager().checkAvaliability()) {
            sendBroadcast(new Intent("ru.galleza.application.lockInz"));
            finish();
            return;
        }

        GallezaApp.getEventBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GallezaApp.getEventBus().unregister(this);
    }

    private void pushFragment(final Fragment fragment) {

        // Skipped while finishing; commitAllowingStateLoss lets the replace go through even after
        // state has been saved.
        if (!isFinishing()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.simple_fragment, fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected int getScreenLayout() {
        return R.layout.basket_activity;
    }

    @Override
    protected int provideScreenLayout() {
        // Returns the same layout as getScreenLayout directly instead of delegating to it as the
        // parent does.
        return R.layout.basket_activity;
    }
}
