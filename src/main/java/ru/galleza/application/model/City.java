/*
 * Holds one city and is filled either through its setters or from a database cursor row. The
 * cursor constructor looks up each column by name and skips any it cannot find, so a partial
 * projection gives a partial city rather than an error. toString returns only the name.
 */
package ru.galleza.application.model;

import android.database.Cursor;

/**
 * One city row. Built by CitiesSerializer from the server, or from a city table cursor, whose
 * queries carry different column sets: a column the cursor lacks leaves its field at the default.
 */
public class City {

    public int id;
    public String name;
    public String country;
    public String code;
    public int revision;
    public int sort;
    public String phones;
    public String regionId;
    public String guid;
    /**
     * Never read from the cursor, so a city built from a row always has it false.
     */
    public boolean deleted;
    /**
     * The table key, id followed by country, e.g. "5KZ".
     */
    public String tableId;
    /**
     * Latitude and longitude stay 0.0 when the row lacks them, and 0.0 is a real point, not a sign
     * that they are absent.
     */
    public double latitude;
    public double longitude;

    public City() {
    }

    public City(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, and every i >= 0 check relies on that.
        // The key column is named "tId", not "id". The cursor must already be on a row, because
        // this constructor never moves it.
        int i = cursor.getColumnIndex("tId");
        if (i >= 0) tableId = cursor.getString(i);
        i = cursor.getColumnIndex("id");
        if (i >= 0) id = cursor.getInt(i);
        i = cursor.getColumnIndex("name");
        if (i >= 0) name = cursor.getString(i);
        i = cursor.getColumnIndex("country");
        if (i >= 0) country = cursor.getString(i);
        i = cursor.getColumnIndex("code");
        if (i >= 0) code = cursor.getString(i);
        i = cursor.getColumnIndex("revision");
        if (i >= 0) revision = cursor.getInt(i);
        i = cursor.getColumnIndex("sort");
        if (i >= 0) sort = cursor.getInt(i);
        i = cursor.getColumnIndex("phones");
        if (i >= 0) phones = cursor.getString(i);
        i = cursor.getColumnIndex("latitude");
        if (i >= 0) latitude = cursor.getDouble(i);
        i = cursor.getColumnIndex("longitude");
        if (i >= 0) longitude = cursor.getDouble(i);
        i = cursor.getColumnIndex("guid");
        if (i >= 0) guid = cursor.getString(i);
        // The column name "region_id" differs from the field name regionId. Each read stands
        // alone, so the order of the reads does not matter.
        i = cursor.getColumnIndex("region_id");
        if (i >= 0) regionId = cursor.getString(i);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The city list shows this text, and filters on it.
     */
    @Override
    public String toString() {
        // Returns null when no name was set.
        return name;
    }
}
