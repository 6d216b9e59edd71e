/*
 * Wraps one row view and caches its child views by id, so repeated lookups while binding the row
 * skip findViewById. It also carries a position and a type number that callers set and read.
 */
package ru.galleza.application.utils;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ViewHolder {

    @Override
    public String toString() {
        return "ViewHolder{" +
                "position=" + position +
                '}';
    }

    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public ViewHolder(View pView) {
        this.mRow = pView;
    }

    private View mRow;



    private Map<Integer, View> localViewCache = new HashMap<Integer, View>();

    /**
     * Only found views are cached. An id with no matching child is searched again on every call
     * and returns null.
     */
    public View getViewUsingId(int pId) {

        View view = localViewCache.get(pId);
        if (view == null) {
            view = mRow.findViewById(pId);
            if (view != null) {
                localViewCache.put(pId,view);
            }
        }
        return view;
    }

    private int viewHolderType;

    public int getViewHolderType() {
        return viewHolderType;
    }

    public void setViewHolderType(int viewHolderType) {
        this.viewHolderType = viewHolderType;
    }

}
