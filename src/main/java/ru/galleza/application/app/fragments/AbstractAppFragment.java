/*
 * Gives every screen fragment the shared bus, user data and settings, and keeps it subscribed only
 * between onResume and onPause. Two objects are registered: the fragment itself, for @Subscribe
 * methods a subclass declares, and an inner listener that forwards error and init-order events to
 * no-op hooks. A subclass overrides a hook to react, and the reflection check keeps an event from
 * reaching that override twice.
 */
package ru.galleza.application.app.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.services.UserDataManager;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.utils.Settings;

/**
 * Base of the app's screens. The fragment and its eventListener are on the bus while resumed, so
 * a screen gets its respond events while shown and none once it is gone. Otto sees @Subscribe
 * only on methods the concrete class declares: eventListener hands the error and order events to
 * the overridable hooks below, unless the subclass subscribes its override itself.
 */
public abstract class AbstractAppFragment extends Fragment {

    /**
     * These fields are set when the fragment object is constructed, so GallezaApp must already be
     * set up before any fragment is created.
     */
    protected Bus eventBus = GallezaApp.getEventBus();
    protected UserDataManager userDataManager = GallezaApp.getUserDataManager();
    protected Settings settings = new Settings(GallezaApp.getContext());
    protected Object eventListener = new EventListener();
    protected boolean registered;

    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps register and unregister paired, so each object is on the bus at most once
        // and is unregistered only after it was registered.
        if (!registered) {
            eventBus.register(this);
            eventBus.register(eventListener);
            registered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (registered) {
            eventBus.unregister(this);
            eventBus.unregister(eventListener);
            registered = false;
        }
    }

    /**
     * Title for the action bar; null lets MainActivity pick the section's default. It may be asked
     * before the fragment is attached.
     */
    public String getFragmentTitle() {
        return null;
    }

    /**
     * XML android:onClick hook forwarded by MainActivity to the fragment on top.
     */
    public void onClickEvent(View view) {
    }

    /**
     * The basket button at the bottom of the tests screens.
     */
    public void onBottomButtonClick(View view) {
        ((MainActivity) getActivity()).showBasket();
    }

    public void keyboardShowed() {
    }

    public void keyboardHidden() {
    }

    public void onError(ApiErrorEvent event) {
    }

    public void onError(RetrofitErrorEvent event) {
    }

    public void onError(NetworkUnavailableEvent event) {
    }

    public void AfterInitOrder(AfterInitOrderEvent event) {
    }

    /**
     * True when the concrete class declares the hook with @Subscribe, so Otto already calls it.
     */
    private boolean subscribedItself(String name, Class<?> type) {
        // Like Otto, this looks only at methods the concrete class declares. An annotated override
        // inherited from a middle class counts as not subscribed and is reached through the
        // listener, and NoSuchMethodException means the listener forwards the event. The lookup
        // runs on every event and nothing is cached.
        try {
            return getClass().getDeclaredMethod(name, type).isAnnotationPresent(Subscribe.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private class EventListener {
        @Subscribe
        public void onApiError(ApiErrorEvent event) {
            if (!subscribedItself("onError", ApiErrorEvent.class))
                onError(event);
        }

        @Subscribe
        public void onRetrofitError(RetrofitErrorEvent event) {
            if (!subscribedItself("onError", RetrofitErrorEvent.class))
                onError(event);
        }

        @Subscribe
        public void onNetworkUnavailable(NetworkUnavailableEvent event) {
            if (!subscribedItself("onError", NetworkUnavailableEvent.class))
                onError(event);
        }

        @Subscribe
        public void afterInitOrder(AfterInitOrderEvent event) {
            if (!subscribedItself("AfterInitOrder", AfterInitOrderEvent.class))
                AfterInitOrder(event);
        }
    }
}
