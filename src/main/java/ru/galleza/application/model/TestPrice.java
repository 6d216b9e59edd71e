/*
 * Price-list row read from a Cursor, with the column set chosen by the fromTable code. pricecode,
 * vnd and covidTest are read for every code; codes 1, 3 and 4 then read their own columns, and any
 * other code leaves the rest at defaults. Each optional column is guarded by a -1 check from
 * getColumnIndex, so absent columns keep defaults.
 */
package ru.galleza.application.model;

import android.database.Cursor;

public class TestPrice {

    public int id;

    public String title;

    public String pricecode;

    public String serviceList;

    /**
     * Holds the integer column value unscaled; nothing here divides it by 100.
     */
    public float price;

    public String currency;

    public int level;

    /**
     * Allocated only for fromTable 1; for other codes both rubric arrays stay null.
     */
    public int[] arrRubricId;

    public String[] arrRubricTitle;
    /**
     * Fixes both the rubric array length and the column suffixes 1 to 5.
     */
    public final int MAXLEVEL = 5;
    public TestType type;
    public boolean vnd = false;
    public boolean isCovidTest = false;

    public TestPrice(Cursor cursor, int fromTable) {
        // Read without a presence check, so every cursor passed here needs a pricecode column; the
        // branches below read it again into the same field.
        int iCol = cursor.getColumnIndex("pricecode");
        pricecode = cursor.getString(iCol);
        iCol = cursor.getColumnIndex("vnd");
        if (iCol != -1) {
            vnd = cursor.getInt(iCol) != 0;
        }

        iCol = cursor.getColumnIndex("covidTest");
        if (iCol != -1) {
            isCovidTest = cursor.getInt(iCol) != 0;
        }

        if (fromTable == 1) {
            // This code takes the id from a column named TestId rather than id.
            iCol = cursor.getColumnIndex("TestId");
            if (iCol != -1) {
                id = cursor.getInt(iCol);
            }

            iCol = cursor.getColumnIndex("title");
            if (iCol != -1) {
                title = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("pricecode");
            if (iCol != -1) {
                pricecode = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("price");
            if (iCol != -1) {
                price = cursor.getInt(iCol);
            }

            iCol = cursor.getColumnIndex("currency");
            if (iCol != -1) {
                currency = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("level");
            if (iCol != -1) {
                level = cursor.getInt(iCol);
            }

            // rubric columns are named id1..id5 and title1..title5
            arrRubricId = new int[MAXLEVEL];
            arrRubricTitle = new String[MAXLEVEL];
            // Index i pairs with suffix i + 1; a cursor with only id1 to id3 fills slots 0 to 2
            // and leaves slots 3 and 4 as 0 and null.
            for (int i = 0; i < MAXLEVEL; i++) {
                iCol = cursor.getColumnIndex("id" + (i + 1));
                if (iCol != -1) {
                    arrRubricId[i] = cursor.getInt(iCol);
                }

                iCol = cursor.getColumnIndex("title" + (i + 1));
                if (iCol != -1) {
                    arrRubricTitle[i] = cursor.getString(iCol);
                }
            }
        } else if (fromTable == 3) {
            iCol = cursor.getColumnIndex("id");
            if (iCol != -1) {
                id = cursor.getInt(iCol);
            }

            iCol = cursor.getColumnIndex("title");
            if (iCol != -1) {
                title = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("pricecode");
            if (iCol != -1) {
                pricecode = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("price");
            if (iCol != -1) {
                price = cursor.getInt(iCol);
            }

            iCol = cursor.getColumnIndex("currency");
            if (iCol != -1) {
                currency = cursor.getString(iCol);
            }
        } else if (fromTable == 4) {
            // Reads serviceList but not currency, so currency stays null for this code.
            iCol = cursor.getColumnIndex("id");
            if (iCol != -1) {
                id = cursor.getInt(iCol);
            }

            iCol = cursor.getColumnIndex("title");
            if (iCol != -1) {
                title = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("pricecode");
            if (iCol != -1) {
                pricecode = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("serviceList");
            if (iCol != -1) {
                serviceList = cursor.getString(iCol);
            }

            iCol = cursor.getColumnIndex("price");
            if (iCol != -1) {
                price = cursor.getInt(iCol);
            }
        }
    }


}
