/*
 * Base of the list screens, with the shared bus, user data and settings. Unlike
 * AbstractAppFragment it registers only itself, so subclasses get events only through their own
 * @Subscribe methods. It also drives the basket button: the count and visibility come from the
 * local preorder service, and the enabled state follows connectivity. A test waiting as a
 * temporary product is moved into the preorder once the user can order.
 */
package ru.galleza.application.app.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Bus;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.utils.IConnectionChecker;
import ru.galleza.application.utils.Settings;

/**
 * Base of the list screens (tests and prices, offices). Like AbstractAppFragment, the fragment is
 * on the bus while resumed. vnd comes from the "vnd" argument: the call-a-doctor tests mode.
 */
public abstract class AbstractAppListFragment extends ListFragment implements IConnectionChecker {

    protected Bus eventBus = GallezaApp.getEventBus();
    protected UserDataManager userDataManager = GallezaApp.getUserDataManager();
    protected Settings settings = new Settings(GallezaApp.getContext());
    protected boolean vnd;
    protected View bottomButton;
    private boolean registered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, vnd stays false, which is the ordinary tests mode.
        if (getArguments() != null) {
            vnd = getArguments().getBoolean("vnd", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps register and unregister paired across pause and resume.
        if (!registered) {
            eventBus.register(this);
            registered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (registered) {
            eventBus.unregister(this);
            registered = false;
        }
    }

    /**
     * The basket button at the bottom of the list.
     */
    public void onBottomButtonClick(View view) {
        ((MainActivity) getActivity()).showBasket();
    }

    /**
     * Shows the basket button, with its item count, only while the preorder holds items.
     */
    protected void updateBottomButtonView(View button) {
        // The count is read on each call, so callers refresh the button after the preorder
        // changes. With 0 items the button is hidden; with 3 it is shown and its text is formatted
        // with 3.
        int count = GallezaApp.getPreorderServiceLocal().getAllItems().size();
        button.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        // Only a TextView gets the count text; other views just change visibility.
        if (button instanceof TextView) {
            ((TextView) button).setText(getString(R.string.scr_basket_button, count));
        }
    }

    protected void disableBottomButtonView(View button, boolean connected) {
        // A null button is ignored.
        if (button != null) {
            button.setEnabled(connected);
        }
    }

    /**
     * A test picked while logged out or without a favourite office waits as a temporary product;
     * once both are there, it goes into the preorder when the list shows.
     */
    protected void updateTestPreorder() {
        TestPreorderService preorderService = GallezaApp.getPreorderServiceLocal();
        // The check is skipped in vnd mode. Whether the temporary product is cleared after adding
        // is up to TestPreorderService.
        if (!vnd && preorderService.hasTempProduct() && userDataManager.isLoggedIn()
                && userDataManager.isFavouriteOfficeSelected()) {
            preorderService.addItem(preorderService.getTempProductItem());
        }
    }

    @Override
    public void isConnected(boolean connected) {
    }

    public void keyboardShowed() {
    }

    public void keyboardHidden() {
    }

    public void AfterInitOrder(AfterInitOrderEvent event) {
    }
}
