/*
 * List row contract: a view type plus a row view built with a fragment manager and a preorder
 * flag.
 */
package ru.galleza.application.app.listitem;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView,  FragmentManager fragmentManager, boolean isPreorderAvaliable);
}
