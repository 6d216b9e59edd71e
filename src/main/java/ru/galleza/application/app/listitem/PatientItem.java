/*
 * Supplies a row of the LIST_ITEM view type. It inflates the patient_list layout when no recycled
 * view is given and otherwise returns the recycled view as is.
 */
package ru.galleza.application.app.listitem;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import ru.galleza.application.R;

public class PatientItem implements Item {

    private final String value1;
    private final String value2;

    public PatientItem(String text1, String text2) {
        this.value1 = text1;
        this.value2 = text2;
    }

    @Override
    public int getViewType() {
        // This is the same view type that ListThreeItems reports, so the adapter treats their
        // views as interchangeable when it recycles them.
        return TwoTextAA.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, FragmentManager fragmentManager, boolean hasPreorder) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.patient_list, null);
        }
        return view;
    }
}
