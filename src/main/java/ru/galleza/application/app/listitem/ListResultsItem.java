/*
 * Renders one results row in a list adapter. The constructor stores three strings and two flags,
 * and getView inflates or reuses a row layout, then fills its three text fields from them. The
 * info flag shows or hides the info button. The out-of-range flag colours the second text red
 * instead of a dark green resource colour.
 */
package ru.galleza.application.app.listitem;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.galleza.application.R;

public class ListResultsItem implements Item {

    /**
     * Holds the row texts in constructor order: index 0, 1 and 2 go to list_content1, 2 and 3.
     */
    private final String[] texts = new String[3];
    private final Context context;

    private boolean info;
    private boolean outOfrange;

    public ListResultsItem(final String text1, final String text2, final String text3,
                           final boolean info, final boolean outOfRange, final Context context) {
        texts[0] = text1;
        texts[1] = text2;
        texts[2] = text3;
        this.info = info;
        this.outOfrange = outOfRange;
        this.context = context;
    }

    @Override
    public int getViewType() {
        // Every instance reports the same row type, so an adapter can pass any recycled row of
        // this layout back as convertView.
        return TwoTextAA.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, FragmentManager fragmentManager, boolean isPreorderAvaliable) {
        View view;
        // Reuses a recycled view when one is given, otherwise inflates without a parent. Every
        // field is set again below, so no value from an earlier row survives.
        if (convertView == null) {
            view = inflater.inflate(R.layout.results_list_item_new, null);
        } else {
            view = convertView;
        }
        TextView text1 = (TextView) view.findViewById(R.id.list_content1);
        TextView text2 = (TextView) view.findViewById(R.id.list_content2);
        TextView text3 = (TextView) view.findViewById(R.id.list_content3);
        ImageButton btnInfo = (ImageButton) view.findViewById(R.id.imgInfo);

        text1.setText(texts[0]);
        text2.setText(texts[1]);
        text3.setText(texts[2]);
        btnInfo.setVisibility(info?View.VISIBLE:View.GONE);

        // Only the second text changes colour: outOfRange true gives red, false gives the green
        // colour resource read through context.
        text2.setTextColor(outOfrange?Color.RED:context.getResources()
                .getColor(R.color.new_main_green_dark));

        return view;
    }
}
