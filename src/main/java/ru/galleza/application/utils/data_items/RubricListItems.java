/*
 * Loads a rubric's test prices in alphabetical order as flat list items, with no headers and no
 * duplicate check. Each row becomes a ListThreeItems with its id added to arrId. Rows without vnd
 * are dropped when doCheckFavorite is set. The price text comes from the preorder price when the
 * row has a guid, and from the test price otherwise. Nothing here catches exceptions, so a
 * database exception reaches the caller and errCode stays 0.
 */
package ru.galleza.application.utils.data_items;

import android.database.Cursor;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.utils.Common;

public class RubricListItems extends RubricBaseLoader {
    @SuppressWarnings("unused")
    private static final String TAG = RubricListItems.class.getSimpleName();

    public RubricListItems(int pcode, int rubricId, String parameters, int optSort, boolean
            doCheckFavorite, DatabaseHelper dbHelper, boolean onlyFavoriteOffices) {
        Queries query = new Queries();

        Cursor c = dbHelper.getCursor(query.getTestPrice_byAlphabet(rubricId, parameters, 1));
        // A null cursor leaves both lists empty.
        if (c == null) {
            return;
        }

        if (c.moveToFirst()) {
            TestPrice price = null;
            if (!onlyFavoriteOffices) {
                onlyFavoriteOffices = GallezaApp.getUserDataManager().isFavouriteOfficeSelected();
            }
            do {
                price = new TestPrice(c, 3);
                if (doCheckFavorite && !price.vnd) continue;

                Common.GuidInfo guidInfo = Common.getGuidForTest(c);
                boolean isXMLTimeSlots = guidInfo.hasGuid();
                String strPrice;
                if (!isXMLTimeSlots) {
                    // not XML timestamp
                    strPrice = Common.getPriceFromTestPrice(price);
                } else {
                    strPrice = Common.getPreorderPrice(c, price);
                }

                ListThreeItems it = new ListThreeItems(price.pricecode, price.title, strPrice,
                        guidInfo,
                        R.layout.analysis_price_list_item, price.id);
                ListThreeItems.initItem(it, true, price);
                this.items.add(it);
                this.arrId.add(Integer.valueOf(price.id));
            } while (c.moveToNext());

        }

        c.close();

    }

    /**
     * Returns the preorderPrice column, or 0 if the column is absent, followed by a space and the
     * currency.
     */
    private String getPreorderPrice(Cursor pCursor, TestPrice pTestPrice) {
        int cprice = pCursor.getColumnIndex("preorderPrice");
        int priceValue = cprice != -1 ? pCursor.getInt(cprice) : 0;
        return Integer.toString(priceValue) + " " + pTestPrice.currency;
    }
}
