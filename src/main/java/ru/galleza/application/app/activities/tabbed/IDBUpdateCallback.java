/*
 * Callback with one notification that an update finished and one that a progress dialog should
 * close.
 */
package ru.galleza.application.app.activities.tabbed;

public interface IDBUpdateCallback {
    void finishUpdate();

    void finishProgressDialog();
}
