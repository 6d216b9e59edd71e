/*
 * Activity contract: perform logout, handle a login given its authorization type and PIN mode, and
 * set a logout callback.
 */
package ru.galleza.application.app.activities;

import ru.galleza.application.model.AuthorizationType;
import ru.galleza.application.model.PinMode;

public interface ISociaActivity {
    void performLogout();

    void haveLogin(AuthorizationType authorizationType, PinMode pinMode);

    void setLogoutCallback(SocialLogoutCallback callback);
}
