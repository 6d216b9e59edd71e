/*
 * Holds one office with its location, contacts, service list and list of workhour rows. The cursor
 * constructor reads columns by name and skips any that the query did not select, so one
 * constructor serves every office query. It never reads deleted or workhours, so those stay false
 * and null. buildTestOffice makes a minimal office with the largest int id and an empty workhour
 * list.
 */
package ru.galleza.application.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * One office row. Built by OfficeSerializer from the server, or from an office cursor. The type
 * names the query the cursor came from (1 and 2: Queries.getOfficesByCity, 3: Queries.getOfficeList
 * with the city phones); a column the cursor lacks leaves its field at the default.
 */
public class Office {

    public int id;
    public String name;
    public String metro;
    /**
     * long here, while the id fields in this class and in City are int.
     */
    public long cityId;
    public int revision;
    public String comments;
    public String address;
    public String way;
    public double latitude;
    public double longitude;
    public String serviceList;
    public String guid;
    public String phones;
    /**
     * Never read from the cursor, so it is false for offices built from a row.
     */
    public boolean deleted;
    /**
     * Stays null for an office built from a cursor until setWorkhours is called.
     */
    public List<Timetable> workhours;

    public Office() {
    }

    public Office(Cursor cursor, int type) {
        // Each lookup is guarded by i >= 0 because getColumnIndex returns -1 for a column the
        // query did not select.
        int i = cursor.getColumnIndex("id");
        if (i >= 0) id = cursor.getInt(i);
        i = cursor.getColumnIndex("name");
        if (i >= 0) name = cursor.getString(i);
        i = cursor.getColumnIndex("metro");
        if (i >= 0) metro = cursor.getString(i);
        i = cursor.getColumnIndex("city_id");
        // city_id is read as a long to match the cityId field.
        if (i >= 0) cityId = cursor.getLong(i);
        i = cursor.getColumnIndex("revision");
        if (i >= 0) revision = cursor.getInt(i);
        i = cursor.getColumnIndex("comments");
        if (i >= 0) comments = cursor.getString(i);
        i = cursor.getColumnIndex("address");
        if (i >= 0) address = cursor.getString(i);
        i = cursor.getColumnIndex("way");
        if (i >= 0) way = cursor.getString(i);
        i = cursor.getColumnIndex("latitude");
        if (i >= 0) latitude = cursor.getDouble(i);
        i = cursor.getColumnIndex("longitude");
        if (i >= 0) longitude = cursor.getDouble(i);
        i = cursor.getColumnIndex("serviceList");
        if (i >= 0) serviceList = cursor.getString(i);
        i = cursor.getColumnIndex("guid");
        if (i >= 0) guid = cursor.getString(i);
        i = cursor.getColumnIndex("phones");
        if (i >= 0) phones = cursor.getString(i);
    }

    /**
     * An office appended to the loaded ones when BuildConfig.SET_TEST_OFFICE is set.
     */
    public static Office buildTestOffice() {
        Office office = new Office();
        // Integer.MAX_VALUE is the largest int, so this id is greater than any other office id.
        office.id = Integer.MAX_VALUE;
        office.name = "Test office";
        office.address = "Test office";
        // An empty list, not null, so code that loops over workhours on this office finds no rows
        // instead of failing.
        office.workhours = new ArrayList<>();
        return office;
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

    public void setMetro(String metro) {
        this.metro = metro;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setWay(String way) {
        this.way = way;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setServiceList(String serviceList) {
        this.serviceList = serviceList;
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

    public List<Timetable> getWorkhours() {
        return workhours;
    }

    public void setWorkhours(List<Timetable> workhours) {
        this.workhours = workhours;
    }
}
