/*
 * Holds a list row of three strings (tag, short intro, text) with an optional guid, and builds its
 * view through BucketItem's createView hook. One constructor keeps only the three strings. The
 * other takes a Common.GuidInfo, passes its guid and the tag up to BucketItem, copies its uzi flag
 * and stores the guid as a fourth field. So getGuid can return a value only for rows built the
 * second way. After construction, initItem sets the bucket and covid flags from the user data
 * manager and a TestPrice.
 */
package ru.galleza.application.app.listitem;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.utils.Common;

public class ListThreeItems extends BucketItem {

    /**
     * Holds three entries for the plain constructor and four when a guid is stored, so index 3
     * exists only in the second case.
     */
    private final String[] strArray;
    private int resource;

    public ListThreeItems(String tag, String shortInto, String text, int resource, int typeCode) {
        super(typeCode);
        strArray = new String[3];
        strArray[0] = tag;
        strArray[1] = shortInto;
        strArray[2] = text;
        this.resource = resource;
    }

    public ListThreeItems(String tag, String shortInto, String text,
                          Common.GuidInfo info, int resource, int typeCode) {
        super(typeCode, info.guid, tag);
        setUziType(info.isUziType());
        strArray = new String[4];
        strArray[0] = tag;
        strArray[1] = shortInto;
        strArray[2] = text;
        strArray[3] = info.guid;
        this.resource = resource;
    }

    @Override
    public int getViewType() {
        return TwoTextAA.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public View createView(LayoutInflater inflater, View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(resource, null);
        }

        TextView list_content1 = (TextView) view.findViewById(R.id.list_content1);
        TextView list_content2 = (TextView) view.findViewById(R.id.list_content2);
        TextView list_content3 = (TextView) view.findViewById(R.id.list_content3);


        list_content1.setText(strArray[0]);
        // Only the short intro is parsed as HTML; the tag and the text are shown literally.
        list_content2.setText(Html.fromHtml(strArray[1]));
        list_content3.setText(strArray[2]);

        return view;
    }


    /**
     * There is no bounds check: index 3 on a three-field row throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getField(int fieldIndex) {
        return strArray[fieldIndex];
    }

    public String getGuid() {
        // The length check covers rows built without a guid. An empty stored guid is also reported
        // as null.
        if (strArray.length == 4 && !strArray[3].isEmpty()) {
            return strArray[3];
        } else {
            return null;
        }
    }

    /**
     * The covid flag is set only when the price marks a covid test and isBehavioral is also true;
     * for example, a covid price with isBehavioral false gives false. The bucket flag comes
     * straight from the user data manager's isBucketTab.
     */
    public static void initItem(ListThreeItems item, boolean isBehavioral, TestPrice price) {
        item.setHasBucket(GallezaApp.getUserDataManager().isBucketTab());
        item.setCovidTest(price.isCovidTest && isBehavioral);
    }
}
