/*
 * Holds an office's opening hours for each weekday as free text, along with a description, the
 * service the row applies to and the owning office id. It is filled through setters, reflectively,
 * or from a database row through the cursor constructor.
 */
package ru.galleza.application.model;

import android.database.Cursor;

/**
 * One workhour row of an office: the hours of each weekday as text.
 */
public class Timetable {

    public String monday;
    public String tuesday;
    public String wednesday;
    public String thursday;
    public String friday;
    public String saturday;
    public String sunday;
    public String description;
    /**
     * The underscore in the name carries through to getService_id and setService_id; the field is
     * read from the column of the same name.
     */
    public long service_id;
    /**
     * Read from the office_id column and links this row to its Office.
     */
    public long officeId;

    public Timetable() {
    }

    /**
     * Reads a full workhour row.
     */
    public Timetable(Cursor cursor) {
        // Unlike City and Office, no column is optional here. A column the query did not select
        // gives index -1, which the cursor getters do not accept, so the query must return all ten
        // columns.
        monday = cursor.getString(cursor.getColumnIndex("monday"));
        tuesday = cursor.getString(cursor.getColumnIndex("tuesday"));
        wednesday = cursor.getString(cursor.getColumnIndex("wednesday"));
        thursday = cursor.getString(cursor.getColumnIndex("thursday"));
        friday = cursor.getString(cursor.getColumnIndex("friday"));
        saturday = cursor.getString(cursor.getColumnIndex("saturday"));
        sunday = cursor.getString(cursor.getColumnIndex("sunday"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        // Both ids are read with getLong to match their long fields; the day columns are read as
        // text, exactly as stored.
        service_id = cursor.getLong(cursor.getColumnIndex("service_id"));
        officeId = cursor.getLong(cursor.getColumnIndex("office_id"));
    }

    public String getMonday() {
        return monday;
    }

    public void setMonday(String monday) {
        this.monday = monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public void setTuesday(String tuesday) {
        this.tuesday = tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public void setWednesday(String wednesday) {
        this.wednesday = wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public void setThursday(String thursday) {
        this.thursday = thursday;
    }

    public String getFriday() {
        return friday;
    }

    public void setFriday(String friday) {
        this.friday = friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public void setSaturday(String saturday) {
        this.saturday = saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public void setSunday(String sunday) {
        this.sunday = sunday;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getService_id() {
        return service_id;
    }

    public void setService_id(long service_id) {
        this.service_id = service_id;
    }

    public long getOfficeId() {
        return officeId;
    }

    public void setOfficeId(long officeId) {
        this.officeId = officeId;
    }
}
