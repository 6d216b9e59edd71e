/*
 * Price record filled by Gson from server JSON through its public fields. It comes with its SQLite
 * table definition and a server query path that takes two placeholders.
 */
package ru.galleza.application.model;

import com.google.gson.annotations.SerializedName;

public class Price
{
    public final static String TABLE_NAME = "price";
    public final static String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME + " (" + "id TEXT PRIMARY KEY," + "city_id INTEGER," + "revision INTEGER,"
            + "price REAL," + "test_id INTEGER," + "period INTEGER," + "currency TEXT" + ")";
    /**
     * The first %s fills a path segment and the second the revision: String.format(HTTP_QUERY, 5,
     * 40) gives "/data/1/collection/price/5?rev=40".
     */
    public final static String HTTP_QUERY = "/data/1/collection/price/%s?rev=%s";

    /**
     * Text id, matching the TEXT primary key column.
     */
    public String id;
    public int city_id;
    /**
     * Gson reads the JSON key "rev" into this field, while the column is named revision.
     */
    @SerializedName("rev")
    public int revision;
    /**
     * Held as a single-precision float, while the table column is REAL.
     */
    public float price;
    public int period;
    public String currency;
    public int test_id;
    /**
     * No column in the table holds this; it only carries the flag from the server.
     */
    public boolean deleted;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getCity_id()
    {
        return city_id;
    }

    public void setCity_id(int city_id)
    {
        this.city_id = city_id;
    }

    public float getPrice()
    {
        return price;
    }

    public void setPrice(float price)
    {
        this.price = price;
    }

    public int getRevision()
    {
        return revision;
    }

    public void setRevision(int revision)
    {
        this.revision = revision;
    }

    public int getPeriod()
    {
        return period;
    }

    public void setPeriod(int period)
    {
        this.period = period;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public int getTest_id()
    {
        return test_id;
    }

    public void setTest_id(int test_id)
    {
        this.test_id = test_id;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }
}
