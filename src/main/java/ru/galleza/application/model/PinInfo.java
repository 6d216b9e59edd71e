/*
 * Mutable pairing of a login with a PIN in encoded form. The no-argument constructor leaves both
 * null, and the encoded PIN can be set only through the two-argument constructor.
 */
package ru.galleza.application.model;

public class PinInfo
{
    private String login;
    private String pinEncoded;

    public PinInfo()
    {
    }

    public PinInfo(String login, String pinEncoded)
    {
        this.login = login;
        this.pinEncoded = pinEncoded;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getPinEncoded()
    {
        return pinEncoded;
    }
}
