/*
 * One callback with no arguments or result; the implementer decides what signing out involves.
 */
package ru.galleza.application.app.activities;

/**
 * Set on the activity after a sign-in through a social network: logging out then signs out of
 * that network too.
 */
public interface SocialLogoutCallback {
    void onLogout();
}
