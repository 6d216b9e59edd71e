/*
 * Receives submitted search queries, every query text change, and a request to clear.
 */
package ru.galleza.application.app.activities.tabbed;

public interface ISearchRequestedCallback {
    void onQueryTextSubmit(String query);

    void onQueryTextChange(String newText);

    void clear();
}
