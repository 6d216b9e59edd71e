/*
 * Gson model of the password-restore reply with two booleans read from "sendByEmail" and
 * "sendBySms". A missing key leaves its flag false. The keys match RegistrationFeedback, but this
 * class has no result.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

public class RestorePasswordFeedback
{
    @SerializedName("sendByEmail")
    private boolean byEmailCreated;
    @SerializedName("sendBySms")
    private boolean byPhoneCreated;

    public boolean isByEmailCreated()
    {
        return byEmailCreated;
    }

    public void setByEmailCreated(boolean byEmailCreated)
    {
        this.byEmailCreated = byEmailCreated;
    }

    public boolean isByPhoneCreated()
    {
        return byPhoneCreated;
    }

    public void setByPhoneCreated(boolean byPhoneCreated)
    {
        this.byPhoneCreated = byPhoneCreated;
    }
}
