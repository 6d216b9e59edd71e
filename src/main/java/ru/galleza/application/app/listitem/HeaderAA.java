/*
 * Renders a section header row for the TwoTextAA list adapter. It reports the header view type and
 * writes its string, parsed as HTML, into the separator view. The header layout is inflated only
 * when no recycled view is passed in.
 */
package ru.galleza.application.app.listitem;

import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.galleza.application.R;

public class HeaderAA implements Item {

    private final String name;

    public HeaderAA(String name) {
        this.name = name;
    }

    @Override
    public int getViewType() {
        return TwoTextAA.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, FragmentManager fragmentManager, boolean hasPreorder) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.header, null);
        }
        ((TextView) view.findViewById(R.id.separator)).setText(Html.fromHtml(name));
        return view;
    }
}
