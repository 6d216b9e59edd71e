/*
 * Turns a comma-separated id list into an HTML bullet list of test titles, then reuses
 * ViewTestinfoFragment's arguments with that list, so the parent's screen shows it as its content.
 */
package ru.galleza.application.app.fragments;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;

/**
 * Composition tab of a profile: content is the comma-separated ids of the tests it is made of,
 * shown as a list of their titles, with the same title, price and basket button as the other tabs.
 */
public class ViewTestinfoListFragment extends ViewTestinfoFragment {

    public static Fragment newInstance(String content, String title, int id, String guid, boolean hasBucket, String priceCode, String price, boolean isCovidTest) {
        Map<String, String> titles = new HashMap<>();
        // Titles come from one query over all ids. A null cursor leaves the map empty, and the
        // list comes out as "<ul></ul>".
        Cursor cursor = DatabaseHelper.getInstance().getCursor(new Queries().getTestTitlesByIds(content));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.put(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("title")));
            }
            cursor.close();
        }
        StringBuilder list = new StringBuilder("<ul>");
        // Keeps the order of content and drops ids with no title, trimming whitespace before the
        // lookup. For "12, 7,99" with titles only for 12 and 7, the list is two items, 12's title
        // then 7's.
        for (String item : content.split(",")) {
            if (titles.containsKey(item.trim()))
                list.append("<li>").append(titles.get(item.trim())).append("</li>");
        }
        list.append("</ul>");
        Fragment fragment = new ViewTestinfoListFragment();
        fragment.setArguments(ViewTestinfoFragment.newInstance(list.toString(), title, id, guid, hasBucket, priceCode, price, isCovidTest).getArguments());
        return fragment;
    }
}
