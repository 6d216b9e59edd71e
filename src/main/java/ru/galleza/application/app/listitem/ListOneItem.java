/*
 * Renders a one-text row whose layout resource is chosen by the caller. It reports the LIST_ITEM_2
 * view type and writes its text into the text1 view, reusing a recycled view when one is given.
 */
package ru.galleza.application.app.listitem;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.galleza.application.R;

public class ListOneItem implements Item {

    private final String text;
    private final int resource;

    public ListOneItem(String text, int resource) {
        this.text = text;
        this.resource = resource;
    }

    @Override
    public int getViewType() {
        return TwoTextAA.RowType.LIST_ITEM_2.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, FragmentManager fragmentManager, boolean hasPreorder) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(resource, null);
        }

        // The caller's layout must contain a view with id text1; otherwise findViewById returns
        // null and setText throws a NullPointerException.
        TextView text1 = (TextView) view.findViewById(R.id.text1);

        text1.setText(text);

        return view;
    }
}
