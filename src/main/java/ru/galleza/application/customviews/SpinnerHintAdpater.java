/*
 * ArrayAdapter for spinners whose items are SpinnerHintItems, each marked NORMAL or HINT. The
 * closed spinner uses the base ArrayAdapter view with each item's toString text. The drop-down
 * builds a new spinner_dropdown_item for every row, removes ListView dividers, pads rows by
 * position with two dimension resources and hides HINT rows, while getView still shows a HINT item
 * when it is selected.
 */
package ru.galleza.application.customviews;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.galleza.application.R;

public class SpinnerHintAdpater extends ArrayAdapter<SpinnerHintAdpater.SpinnerHintItem>
{
    /**
     * Pixel sizes read from dimension resources; the int cast drops any fraction.
     */
    private int margin = 0;
    private int botMargin = 0;

    public static class SpinnerHintItem
    {
        public enum TYPE
        {
            HINT,NORMAL
        }
        String text;
        /**
         * Items are NORMAL unless a type is passed or set later.
         */
        TYPE type = TYPE.NORMAL;

        public SpinnerHintItem(String text) {
            this.text = text;
        }

        public SpinnerHintItem(String text, TYPE type) {
            this.text = text;
            this.type = type;
        }

        /**
         * ArrayAdapter's default view shows this text.
         */
        public String toString(){ return text; }

        public void setType(TYPE type)
        {
            this.type = type;
        }

        public TYPE getType()
        {
            return type;
        }
    }


    public SpinnerHintAdpater(Context context, int resource, List<SpinnerHintItem> items) {
        super(context, resource, items);

        margin = (int)context.getResources().getDimension(R.dimen.spinner_margin);
        botMargin = (int)context.getResources().getDimension(R.dimen.spinner_margin_bot);


    }

    public SpinnerHintAdpater(Context context, int resource, int textViewResourceId, List<SpinnerHintItem> items) {
        super(context, resource, textViewResourceId, items);

        margin = (int)context.getResources().getDimension(R.dimen.spinner_margin);
        botMargin = (int)context.getResources().getDimension(R.dimen.spinner_margin_bot);


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and the parent is null, so each row is a new view with no layout
        // params from the list.
        TextView view = (TextView) View.inflate(getContext(),R.layout.spinner_dropdown_item, null);

        view.setBackgroundDrawable(null);

        // instanceof is false for null, so the cast cannot fail; dividers are zeroed again on
        // every call.
        if (parent != null && parent instanceof ListView)
        {
            ListView listView = null;
            try {
                listView = (ListView) parent;
            } catch (Exception e) {}

            if (listView != null)
                listView.setDividerHeight(0);
        }

        // Padding by position: row 0 gets only the left margin; row 1 gets a bottom margin only
        // when it is also the last row; the last row gets top and bottom; other rows get top only.
        // With 4 items: 0 and 1 left only, 2 left and top, 3 left, top and bottom.
        if (position < 1 )
            view.setPadding(margin, 0, 0, 0);
        else if (position == 1)
        {
            if(getCount() == 2)
                view.setPadding(margin, 0, 0, botMargin);
            else
                view.setPadding(margin, 0, 0, 0);
        }
        else if(position == getCount()-1)
            view.setPadding(margin, margin, 0,botMargin);
        else
            view.setPadding(margin, margin, 0, 0);

        // A GONE row is still returned but takes no space in the drop-down list.
        if (getItem(position).getType() == SpinnerHintItem.TYPE.HINT) {
            view.setText(getItem(position).toString());
            view.setVisibility(View.GONE);
        } else {
            view.setText(getItem(position).toString());
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
