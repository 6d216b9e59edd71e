/*
 * Preorder price row for a price code, with its SQLite table definition and a constructor that
 * reads one Cursor row. Only columns present in the cursor are copied, so a partial projection
 * works and the missing fields keep Java defaults.
 */
package ru.galleza.application.model;

import android.database.Cursor;

public class PreorderPrice
{

    public final static String TABLE_NAME = "preorderprice";

    /**
     * pricecode is the primary key. preorderPrice is stored as INTEGER, and preorderAvailable as
     * an INTEGER flag.
     */
    public final static String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME + " (" +
            "pricecode TEXT PRIMARY KEY," +
            "guid TEXT, " +
            "preorderPrice INTEGER, " +
            "preorderAvailable INTEGER" +
            ")";
    private String pricecode;
    private String guid;
    private boolean preorderAvailable;
    private double preorderPrice;

    /**
     * The cursor must already be on a row; this constructor does not move it.
     */
    public PreorderPrice(Cursor cursor)
    {
        int index = 0;

        index = cursor.getColumnIndex("pricecode");
        // getColumnIndex returns -1 for a column missing from the result, and this check skips it.
        if (index >= 0)
        {
            this.pricecode = cursor.getString(index);
        }

        index = cursor.getColumnIndex("guid");
        if (index >= 0)
        {
            this.guid = cursor.getString(index);
        }

        index = cursor.getColumnIndex("preorderPrice");
        if (index >= 0)
        {
            // getInt drops any fraction before the value is widened, so a stored 350 becomes
            // 350.0.
            this.preorderPrice = cursor.getInt(index) * 1.0;
        }

        index = cursor.getColumnIndex("preorderAvailable");
        if (index >= 0)
        {
            // Any non-zero integer counts as available; only 0 reads as false.
            this.preorderAvailable = cursor.getInt(index) != 0;
        }

    }

    /**
     * Leaves every field at its default, ready to be filled through the setters.
     */
    public PreorderPrice()
    {
    }

    public String getPricecode()
    {
        return pricecode;
    }

    public void setPricecode(String pricecode)
    {
        this.pricecode = pricecode;
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public boolean isPreorderAvailable()
    {
        return preorderAvailable;
    }

    public void setPreorderAvailable(boolean preorderAvailable)
    {
        this.preorderAvailable = preorderAvailable;
    }

    public double getPreorderPrice()
    {
        return preorderPrice;
    }

    public void setPreorderPrice(double preorderPrice)
    {
        this.preorderPrice = preorderPrice;
    }
}
