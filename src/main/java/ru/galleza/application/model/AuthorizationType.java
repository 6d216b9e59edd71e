/*
 * Lists the authorization kinds, each with two flags. Only INZAuthorization sets showInzOnly. The
 * email, Facebook, Odnoklassniki and Vkontakte kinds set the flag read by isPinAuthEnabled, and
 * NoAuthorization sets neither.
 */
package ru.galleza.application.model;

import java.io.Serializable;

public enum AuthorizationType implements Serializable {
    NoAuthorization(false, false),
    INZAuthorization(true, false),
    EmailAuthorization(false, true),
    FacebookAuthorization(false, true),
    OdnoklassnikiAuthorization(false, true),
    VkontakteAuthorization(false, true);
    private boolean showInzOnly;
    private boolean isPibAuthEnabled;

    AuthorizationType(boolean showInnOnly, boolean isPibAuthEnabled) {
        this.showInzOnly = showInnOnly;
        this.isPibAuthEnabled = isPibAuthEnabled;
    }

    public boolean isShowInzOnly() {
        return showInzOnly;
    }

    public boolean isPinAuthEnabled() {return isPibAuthEnabled;}
}
