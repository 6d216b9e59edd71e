/*
 * Builds an alphabetical list of test prices for a rubric from one query, inserting header rows
 * wherever a price's rubric path differs from the previous kept row's path. Each price becomes a
 * ListThreeItems. Its price text comes from the preorder price when the row has a guid, and from
 * the test price otherwise. items and arrId grow together, with 0 in arrId for each header. A
 * SQLiteException sets errCode to -1, and the finally block closes the helper in every case,
 * including the early return.
 */
package ru.galleza.application.utils.data_items;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.HashSet;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.listitem.HeaderAA;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.utils.Common;

public class AllSearchListItems extends RubricBaseLoader {
    private static final String TAG = RubricTestPriceList.class.getSimpleName();

    public AllSearchListItems(int rubricId, String parameters, DatabaseHelper

            dbHelper, boolean onlyFavoriteOffices) {
        try {
            Queries query = new Queries();

            Cursor c = dbHelper.getCursor(query.getAllTestPricebyAlphabet(rubricId, parameters));

            // A null cursor leaves both lists empty with errCode 0; the finally block still closes
            // the helper.
            if (c == null) {
                return;
            }

            if (!onlyFavoriteOffices) {
                onlyFavoriteOffices = GallezaApp.getUserDataManager().isFavouriteOfficeSelected();
            }

            int prevLevel1 = 0;
            int prevLevel2 = 0;
            int prevLevel3 = 0;
            int prevLevel4 = 0;
            int prevLevel5 = 0;
            int arrPrevRubricIdInit[] = new int[]{prevLevel1, prevLevel2, prevLevel3, prevLevel4, prevLevel5};
            // Ids already added; a later row with a seen id is skipped, so each test id appears at
            // most once.
            Set<Integer> taskIds = new HashSet<>();

            if (c.moveToFirst()) {
                TestPrice price = null;
                int lastId = 0;
                int[] arrPrevRubricId = arrPrevRubricIdInit;
                int prevLastId = 0;
                do {
                    price = new TestPrice(c, 1);
                    // In the bucket tab, only rows with vnd set are kept.
                    if ((GallezaApp.getUserDataManager().isBucketTab() && !price.vnd) || taskIds.contains(price.id))
                        continue;

                    Common.GuidInfo guidInfo = Common.getGuidForTest(c);
                    boolean isXMLTimeSlots = guidInfo.hasGuid();
                    // Must run before the price item is added, so that headers come ahead of the
                    // price they introduce.
                    setTitle(price, prevLastId, lastId, arrPrevRubricId);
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
                    taskIds.add(price.id);
                    // Keeps this row's level, deepest rubric id and full path for the next row's
                    // header check. price.level must be at least 1, or the index below fails.
                    prevLastId = price.level;
                    lastId = price.arrRubricId[prevLastId - 1];
                    arrPrevRubricId = price.arrRubricId;
                } while (c.moveToNext());
            }

            c.close();

        } catch (SQLiteException e) {
            errCode = -1;
            Common.e(TAG, e);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Formats the preorderPrice column, or 0 if the column is absent, followed by the currency:
     * for example 1200 with currency c gives "1200 c".
     */
    private String getPreorderPrice(Cursor pCursor, TestPrice pTestPrice) {
        int cprice = pCursor.getColumnIndex("preorderPrice");
        int priceValue = cprice != -1 ? pCursor.getInt(cprice) : 0;
        return Integer.toString(priceValue) + " " + pTestPrice.currency;
    }

    /**
     * Emits headers only when the level or the deepest rubric id has changed, then one header for
     * each level whose id differs from the previous path and has a title. Example: previous path
     * 3,7 at level 2 and new path 3,9 at level 2. Level 1 matches and level 2 differs, so only the
     * second title is added. The first row is compared against all zeros, so every titled level
     * gets a header.
     */
    private void setTitle(TestPrice price, int prevLastId, int lastId, int[] arrPrevRubricId) {
        if (price.level != prevLastId || price.arrRubricId[price.level - 1] !=
                lastId) {
            for (int idx = 0; idx < price.level; ++idx) {
                if (price.arrRubricId[idx] != arrPrevRubricId[idx]) {
                    String title = price.arrRubricTitle[idx];
                    if (title != null) {
                        this.items.add(new HeaderAA(title));
                        this.arrId.add(Integer.valueOf(0));
                    }
                }
            }
        }
    }
}
