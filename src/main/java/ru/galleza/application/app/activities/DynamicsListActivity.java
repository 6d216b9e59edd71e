/*
 * Hosts a DynamicsListFragment built from the launching intent's extras and connects the
 * action-bar SearchView to it. Typed text goes to the fragment's applySearch. Expanding the search
 * item shows the fragment's search bar, and collapsing it hides the bar and sends a null query. On
 * resume the activity registers on the event bus only if the user data manager's availability
 * check passes; otherwise it broadcasts a lock action and finishes. The connection bar is looked
 * up while the options menu is built, so connection updates that arrive before then are skipped.
 */
package ru.galleza.application.app.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.fragments.DynamicsListFragment;
import ru.galleza.application.utils.Common;

public class DynamicsListActivity extends BaseMenuActivity {
    private boolean searchMode = false;
    private String searchPattern = "";
    private Menu optionsMenu;
    private MenuItem searchBar;
    private View connectionBar;
    private SearchView searchView;
    private DynamicsListFragment fragment;

    private View.OnClickListener connectionBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkConnectionBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //by default only portrait mode for phones
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(null);
        setTitle(getString(R.string.dynamics));

        Intent i = getIntent();
        // The seven extras are passed through as given. A missing string extra arrives as null,
        // and "GroupSortList" is cast to a raw ArrayList.
        fragment = (DynamicsListFragment) DynamicsListFragment.newInstance(
                i.getStringExtra("Name"),
                i.getStringExtra("Age"),
                i.getStringExtra("Sex"),
                i.getStringExtra("Address"),
                i.getStringExtra("INZ"),
                i.getStringExtra("Request ID"),
                (ArrayList) i.getSerializableExtra("GroupSortList")
        );

        // The fragment is placed before the toolbar shadow is cleared.
        pushFragment(fragment);
        setToolbarShadow(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        getMenuInflater().inflate(R.menu.main_galleza, optionsMenu);
        MenuItem menuSearchItem = optionsMenu.findItem(R.id.action_search);
        // Kept so getSearchBar can hand the item out; it stays null until the menu has been
        // created.
        searchBar = menuSearchItem;
        searchBar.setVisible(true);
        searchView = (SearchView) menuSearchItem.getActionView();
        // Looked up here rather than in onCreate, so updateConnectionBar has to allow null until
        // the menu exists.
        connectionBar = findViewById(R.id.connection_bar);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(getResources().getString(R.string.search_hint));
        searchEditText.setHintTextColor(Color.LTGRAY);
        searchEditText.setTextColor(getResources().getColor(R.color.edit_text_main_green_dark));

        View searchMagnifyingGlass = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams searchTextViewLayoutParam = (LinearLayout.LayoutParams) searchMagnifyingGlass.getLayoutParams();
        searchTextViewLayoutParam.setMargins(Common.dpToPixels(20), 0, 0, 0);
        searchMagnifyingGlass.setLayoutParams(searchTextViewLayoutParam);

        //setting listener for searchView

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            // Each text change goes straight to the fragment; returning false keeps the
            // SearchView's default handling.
            public boolean onQueryTextChange(String newText) {
                handlerSearch(newText);
                return false;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);
        //setting listener for expanding or not searchview

        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (fragment != null)
                    fragment.showSearchBar();
                // Returning true lets the search item expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (fragment != null)
                    fragment.hideSearchBar();
                handlerSearch(null);
                return true;
            }
        };

        MenuItemCompat.setOnActionExpandListener(menuSearchItem, expandListener);

        this.optionsMenu = optionsMenu;
        // Applies the inherited side-menu button state to the freshly inflated menu.
        setDrawerState(sideMenuBtnVisible);
        return super.onCreateOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Selecting search only records search mode and consumes the event; the SearchView
            // itself expands as the item's action view.
            case R.id.action_search:
                searchMode = true;
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected int getScreenLayout() {
        return R.layout.activity_dynamics_list;
    }

    public MenuItem getSearchBar() {
        return searchBar;
    }

    private void handlerSearch(String text) {
        if (fragment != null)
            fragment.applySearch(text);
    }

    /**
     * Replaces whatever fragment is in the container. Allowing state loss means the commit does
     * not throw if state has already been saved. Nothing happens once the activity is finishing.
     */
    private void pushFragment(Fragment fragment) {
        if (isFinishing())
            return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.simple_fragment, fragment);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the availability check fails, the "ru.galleza.application.lockInz" broadcast is sent
        // and the screen closes without registering for events.
        if (GallezaApp.getUserDataManager().checkAvaliability())
            GallezaApp.getEventBus().register(this);
        else {
            Intent intent = new Intent("ru.galleza.application.lockInz");
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GallezaApp.getEventBus().unregister(this);
    }

    @Override
    public void checkConnectionBar() {
        super.checkConnectionBar();
        updateConnectionBar(Common.isConnectedToInternet(this));
    }

    @Override
    public void onNetworkStateChange(boolean internetOn) {
        updateConnectionBar(internetOn);
    }

    private void updateConnectionBar(boolean internetOn) {
        // Returns early until onCreateOptionsMenu has found the bar.
        if (connectionBar == null) {
            return;
        }
        if (internetOn) {
            connectionBar.setVisibility(View.GONE);
            connectionBar.setOnClickListener(null);
        } else {
            connectionBar.setVisibility(View.VISIBLE);
            connectionBar.setOnClickListener(connectionBarClick);
        }
    }
}
