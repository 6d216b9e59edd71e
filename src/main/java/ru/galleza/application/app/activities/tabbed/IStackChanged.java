/*
 * Reports a fragment stack change, tagged Pop, Push or Switch, with its section and fragment.
 */
package ru.galleza.application.app.activities.tabbed;

import android.support.v4.app.Fragment;

public interface IStackChanged {
    public enum Mode {
        Pop, Push, Switch
    }

    void onStackChanged(Mode mode, AppSection section, Fragment fragment);
}
