/*
 * Plain mutable pair holding a login and the long time of its last SMS code confirmation.
 */
package ru.galleza.application.model;

public class LastSmsCodeInfo
{
    public String login;
    public long lastSmsConfirmDate;

    public LastSmsCodeInfo(String login, long lastSmsConfirmDate)
    {
        this.login = login;
        this.lastSmsConfirmDate = lastSmsConfirmDate;
    }
}
