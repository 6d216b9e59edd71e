package ru.galleza.application.app.fragments;

import android.support.v4.app.Fragment;

/**
 * Composition tab of a test: the tests it is made of, shown as a list, with the same title, price
 * and basket button as the other tabs.
 */
public class ViewTestinfoListFragment extends ViewTestinfoFragment {

    public static Fragment newInstance(String content, String title, int id, String guid, boolean hasBucket, String priceCode, String price, boolean isCovidTest) {
        StringBuilder list = new StringBuilder("<ul>");
        for (String item : content.split("<br\\s*/?>|\\n|;")) {
            if (!item.trim().isEmpty())
                list.append("<li>").append(item.trim()).append("</li>");
        }
        list.append("</ul>");
        Fragment fragment = new ViewTestinfoListFragment();
        fragment.setArguments(ViewTestinfoFragment.newInstance(list.toString(), title, id, guid, hasBucket, priceCode, price, isCovidTest).getArguments());
        return fragment;
    }
}
