/*
 * Adapts a mixed list of Item rows to an Android list. Each row reports its own RowType ordinal
 * and builds its own view. The adapter only supplies one shared inflater plus a fragment manager
 * and a preorder flag, both set through setters. Call those setters before rows are drawn, because
 * getView passes whatever values are current.
 */
package ru.galleza.application.app.listitem;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class TwoTextAA extends ArrayAdapter<Item> {

    private LayoutInflater mInflater;
    private FragmentManager fragmentManager;
    private boolean hasPreorder = false;


    public TwoTextAA(Context context, List<Item> items) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager =  fragmentManager;
    }

    public void setHasPreorder(boolean hasPreorder) {
        this.hasPreorder = hasPreorder;
    }

    public enum RowType {
        HEADER_ITEM,
        LIST_ITEM,
        LIST_ITEM_2
    }

    @Override
    public int getViewTypeCount() {
        // The count must cover every ordinal an item can return, because the list recycles views
        // per type. Deriving it from values() keeps it in step when a constant is added.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Type-specific work is delegated to the item at this position; the parent is not used.
        return getItem(position).getView(mInflater, convertView, fragmentManager, hasPreorder);
    }
}
