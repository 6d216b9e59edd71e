/*
 * Base for fragments that refresh the user's last-access record through the user data manager on
 * both resume and pause, so the record covers the whole time the screen was visible.
 */
package ru.galleza.application.app.fragments;

import ru.galleza.application.GallezaApp;

public abstract class RestrictedAccessFragment extends AbstractAppFragment
{
    @Override
    public void onPause ()
    {
        super.onPause ();
        updateAccessTime ();
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        updateAccessTime ();
    }

    public void updateAccessTime ()
    {
        GallezaApp.getUserDataManager ().updateLastAccessPreff ();
    }
}
