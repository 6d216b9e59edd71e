/*
 * Handles a failed token-based API call. When the server reports an expired token or bad
 * credentials, it posts a login event that carries the failed request, so the request can be sent
 * again after login. Any other failure goes to the inherited ApiCallback handling.
 */
package ru.galleza.application.services.http;

import com.squareup.otto.Bus;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.services.http.events.request.OnLoginUserEvent;
import ru.galleza.application.services.http.events.request.TokenBasedEvent;

public abstract class TokenReRegisterApiCallback<T> extends ApiCallback<T> {
    public static final String TOKEN_EXPIRED = "token expired";
    public static final String BAD_CREDENTIALS = "bad credentials";

    private final Bus eventBus;
    private TokenBasedEvent tokenBasedEvent;

    protected TokenReRegisterApiCallback(TokenBasedEvent parent, Bus eventBus) {
        super(parent);
        this.tokenBasedEvent = parent;
        this.eventBus = eventBus;
    }

    @Override
    public void failure(RetrofitError errors) {
        // The match against the error message is exact and case sensitive. A null message never
        // matches and falls through to super.failure.
        if (TOKEN_EXPIRED.equals(errors.getMessage()) || BAD_CREDENTIALS.equals(errors.getMessage())) {
            OnLoginUserEvent event = GallezaApp.getUserDataManager().buildLoginByCredentialsEvent(GallezaApp.getContext());
            event.setAfterLoginRequestEvent(tokenBasedEvent);
            eventBus.post(event);
        } else {
            super.failure(errors);
        }
    }
}
