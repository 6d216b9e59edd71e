/*
 * Social login request event whose getName returns a display name read from a string resource
 * through the application context, in place of the base class's empty string.
 */
package ru.galleza.application.services.http.events.request;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.AuthorizationType;

public class OnLoginViaVK extends OnSocialLoginEvent {

    public OnLoginViaVK(long requestCode, AuthorizationType type, boolean isPinLoginChecked) {
        super(requestCode, type, isPinLoginChecked);
    }

    @Override
    public String getName() {
        return GallezaApp.getContext().getString(R.string.vkontakte);
    }
}
