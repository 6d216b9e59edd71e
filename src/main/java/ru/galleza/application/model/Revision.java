/*
 * Revision counter for one kind of synced data and a city. It is built either from a stored SQLite
 * row or fresh for a RevisionType at revision 0. The name string links the two paths: it is set to
 * the type's server name, and the Cursor constructor maps it back to a type.
 */
package ru.galleza.application.model;

import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Revision
{
    public final static String TABLE_NAME = "revision";
    public final static String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME + " (" + "id Text PRIMARY KEY," + "name TEXT," + "revision INTEGER, "
            + "city_id INTEGER" + ")";

    public String id;
    public String name;
    @SerializedName("rev")
    public int revision = 0;
    @SerializedName("city_id")
    public int city_id;
    public RevisionType type;

    /**
     * Expects all four columns in the cursor and the cursor on a row; it does not move the cursor.
     */
    public Revision(Cursor cursor)
    {
        this.id = cursor.getString(cursor.getColumnIndex("id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.revision = cursor.getInt(cursor.getColumnIndex("revision"));
        this.city_id = cursor.getInt(cursor.getColumnIndex("city_id"));
        // A null name throws here. A name that matches none of the branches, such as "vndinfo",
        // leaves type null.
        if (name.equals("city"))
        {
            type = RevisionType.CITY;
        }
        else if (name.equals("office"))
        {
            type = RevisionType.OFFICE;
        }
        else if (name.equals("test"))
        {
            type = RevisionType.TEST;
        }
        else if (name.equals("testgroup"))
        {
            type = RevisionType.TESTGROUP;
        }
        else if (name.equals("price"))
        {
            type = RevisionType.PRICE;
        }
        else if (name.equals("officeservice"))
        {
            type = RevisionType.OFFICESERVICE;
        }
    }

    public Revision(String id, RevisionType type, int city_id)
    {
        this.id = id;
        // Storing the server name lets the Cursor constructor restore type from the name column.
        this.name = type.getServerName();
        this.revision = 0;
        this.city_id = city_id;
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getRevision()
    {
        return revision;
    }

    public void setRevision(int revision)
    {
        this.revision = revision;
    }

    public int getCity_id()
    {
        return city_id;
    }

    public void setCity_id(int city_id)
    {
        this.city_id = city_id;
    }

    public RevisionType getType()
    {
        return type;
    }

    public void setType(RevisionType type)
    {
        this.type = type;
    }
}
