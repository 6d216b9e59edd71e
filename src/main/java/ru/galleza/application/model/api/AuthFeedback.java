/*
 * Gson-mapped holder for the authentication reply: the "token", "token2fa" and "sessionid" keys
 * fill three string fields, which plain getters and setters expose unchanged.
 */
package ru.galleza.application.model.api;

import com.google.gson.annotations.SerializedName;

public class AuthFeedback
{
    @SerializedName("token")
    private String token;
    /**
     * Filled from the "token2fa" key and stays null when the reply lacks that key.
     */
    @SerializedName("token2fa")
    private String tokenForSecondStep;
    @SerializedName("sessionid")
    private String sesstion;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getTokenForSecondStep()
    {
        return tokenForSecondStep;
    }

    public void setTokenForSecondStep(String tokenForSecondStep)
    {
        this.tokenForSecondStep = tokenForSecondStep;
    }

    public String getSesstion() {
        return sesstion;
    }

    public void setSesstion(String sesstion) {
        this.sesstion = sesstion;
    }
}
