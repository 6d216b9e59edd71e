/*
 * Builds list items for a rubric in one of two modes, chosen by parameters. With null or empty
 * parameters it loads the rubric's test prices by pcode, rubricId and optSort. It emits headers
 * wherever the rubric path changes, then one ListThreeItems per price, skipping repeated ids and,
 * in the bucket tab, rows without vnd. With parameters set it lists rubrics instead, one
 * ListOneItem per row, with the rubric id in arrId. Both modes set errCode to -1 on
 * SQLiteException and close the helper in finally.
 */
package ru.galleza.application.utils.data_items;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.HashSet;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.listitem.HeaderAA;
import ru.galleza.application.app.listitem.ListOneItem;
import ru.galleza.application.app.listitem.ListThreeItems;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.utils.Common;

public class RubricTestPriceList extends RubricBaseLoader {
    private static final String TAG = RubricTestPriceList.class.getSimpleName();

    public RubricTestPriceList(int pcode, int rubricId, String parameters, int optSort, boolean
            doCheckFavorite, DatabaseHelper dbHelper, boolean onlyFavoriteOffices) {
        if (parameters == null || parameters.isEmpty()) {
            try {
                Cursor c = dbHelper.getCursor(new Queries().getTestPrice_byRubric(pcode, rubricId, optSort));
                if (c != null) {
                    // Previous row's rubric path. It starts as all zeros, so the first price gets
                    // a header for every titled level.
                    int[] arrPrevRubricId = new int[]{0, 0, 0, 0, 0};

                    int prevLastId = 0;
                    int lastId = 0;
                    TestPrice price = null;
                    // Ids already emitted; a repeated id is skipped so each test appears once.
                    Set<Integer> taskIds = new HashSet<>();
                    if (!onlyFavoriteOffices) {
                        onlyFavoriteOffices = GallezaApp.getUserDataManager().isFavouriteOfficeSelected();
                    }
                    if (c.moveToFirst()) {
                        do {
                            price = new TestPrice(c, 1);
                            if ((GallezaApp.getUserDataManager().isBucketTab() && !price.vnd) || taskIds.contains(price.id))
                                continue;
                            Common.GuidInfo guidInfo = Common.getGuidForTest(c);
                            boolean isXMLTimeSlots = guidInfo.hasGuid();
                            // Runs before the price item is added, so headers come first. It also
                            // records price.id in taskIds, and adding the same id again below
                            // leaves the set unchanged.
                            setHeader(price, prevLastId, lastId, arrPrevRubricId, taskIds);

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
                            // Saved for the next row's comparison in setHeader; level must be at
                            // least 1.
                            prevLastId = price.level;
                            lastId = price.arrRubricId[prevLastId - 1];
                            arrPrevRubricId = price.arrRubricId;
                        } while (c.moveToNext());
                    }

                    c.close();
                }
            } catch (SQLiteException e) {
                errCode = -1;
                Common.e(TAG, e);
            } finally {
                dbHelper.close();
            }
        } else {
            Rubric rubric = null;
            try {
                Cursor c = dbHelper.getCursor(new Queries().getRubricList(optSort, rubricId, parameters));
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            rubric = new Rubric(c);
                            this.items.add(new ListOneItem(rubric.title, R.layout.listitem));
                            this.arrId.add(Integer.valueOf(rubric.id));
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            } catch (SQLiteException e) {
                errCode = -1;
                Common.e(TAG, e);
            } finally {
                dbHelper.close();
            }
        }
    }

    /**
     * Adds headers only if the level or the deepest rubric id differs from the previous row. It
     * then adds one header for each level whose id differs and whose title is non-null, each with
     * id 0 in arrId. Example: previous path 4,2,8 at level 3 and new path 4,5,1 at level 3 give
     * headers for levels 2 and 3.
     */
    private void setHeader(TestPrice price, int prevLastId, int lastId, int[] arrPrevRubricId, Set<Integer> pTaskSet) {
        if (price.level != prevLastId || price.arrRubricId[price.level - 1] !=
                lastId) {
            for (int idx = 0; idx < price.level; ++idx) {
                if (price.arrRubricId[idx] != arrPrevRubricId[idx]) {
                    String title = price.arrRubricTitle[idx];
                    if (title != null) {
                        this.items.add(new HeaderAA(title));
                        pTaskSet.add(price.id);
                        this.arrId.add(Integer.valueOf(0));
                    }
                }
            }
        }
    }

}
