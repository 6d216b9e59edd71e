/*
 * Social login request whose getName fetches its display label from the app's string resources
 * through the GallezaApp context on every call, with no stored copy.
 */
package ru.galleza.application.http.events.request;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.AuthorizationType;

public class OnLoginViaVK extends OnSocialLoginEvent {

    public OnLoginViaVK(long requestCode, AuthorizationType type) {
        super(requestCode, type);
    }

    @Override
    public String getName() {
        return GallezaApp.getContext().getString(R.string.vkontakte);
    }
}
