/*
 * Extends ResultFeedback with two flags read from "sendByEmail" and "sendBySms", and overrides the
 * result getter and setter.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

public class RegistrationFeedback extends ResultFeedback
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

    /**
     * Reads the inherited result field directly, so that field must stay accessible from this
     * subclass.
     */
    @Override
    public String getResult()
    {
        return result;
    }

    @Override
    public void setResult(String result)
    {
        this.result = result;
    }
}
