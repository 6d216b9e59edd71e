/*
 * Hierarchical group record with an SQLite table definition and a server query path that takes a
 * revision. It can be built three ways: from a Cursor row (id and title only), empty, or by
 * streaming one JSON object. The JSON constructor sets both an enum type and a matching integer
 * code in iType. toString returns the title, so string conversion shows just the title.
 */
package ru.galleza.application.model;

import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class Rubric
{
    public final static String TABLE_NAME = "rubric";
    /**
     * parent_id is BIGINT to match the Long field, and type is INTEGER to match the iType codes 1
     * to 3.
     */
    public final static String TABLE_CREATION = "CREATE TABLE " + TABLE_NAME + " (" + "id INTEGER PRIMARY KEY," + "title TEXT," + "sort INTEGER,"
            + "color TEXT," + "type INTEGER," + "revision INTEGER," + "parent_id BIGINT," + "has_tests INTEGER," + "title_lower TEXT" + ")";
    public final static String HTTP_QUERY = "/data/1/collection/testgroup?rev=%s";

    public int id;
    public String title;
    public int sort;
    public String color;
    public boolean deleted;
    public int revision;
    /**
     * An int rather than a boolean, matching the INTEGER has_tests column; it stays 0 unless
     * setHasTests is called.
     */
    public int hasTests;
    /**
     * Boxed so that null can mean no parent; a JSON null leaves it null.
     */
    public Long parent_id;
    public TestType type;
    /**
     * Integer form of type as the JSON constructor sets it: 1 for ADDING, 2 for TEST, 3 for
     * PROFILE.
     */
    public int iType;

    /**
     * Reads only id and title, so type, parent_id and color stay null and the numbers stay 0.
     */
    public Rubric(Cursor cursor)
    {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
    }

    public Rubric()
    {
    }

    /**
     * The reader must be at the start of an object, and the constructor consumes exactly that
     * object.
     */
    public Rubric(JsonReader jr)
    {
        try
        {
            jr.beginObject();
            while (jr.hasNext())
            {
                String name = jr.nextName();
                if (name.equals("id"))
                {
                    id = jr.nextInt();
                }
                else if (name.equals("rev"))
                {
                    revision = jr.nextInt();
                }
                else if (name.equals("deleted"))
                {
                    deleted = jr.nextBoolean();
                }
                else if (name.equals("sort"))
                {
                    sort = jr.nextInt();
                }
                else if (name.equals("title"))
                {
                    title = jr.nextString();
                }
                else if (name.equals("color"))
                {
                    // peek guards against a JSON null, which nextString would reject with an
                    // IllegalStateException. skipValue consumes the null so the name/value loop
                    // stays in step.
                    if (jr.peek() != JsonToken.NULL)
                    {
                        color = jr.nextString();
                    }
                    else
                    {
                        jr.skipValue();
                    }
                }
                else if (name.equals("parent_id"))
                {
                    // Same null guard as for color; here a null leaves parent_id null, meaning no
                    // parent.
                    if (jr.peek() != JsonToken.NULL)
                    {
                        parent_id = jr.nextLong();
                    }
                    else
                    {
                        jr.skipValue();
                    }
                }
                else if (name.equals("type"))
                {
                    // Has no null guard, so a JSON null type throws IllegalStateException, which
                    // the IOException catch does not handle.
                    String string = jr.nextString();
                    if (string.equals("test"))
                    {
                        type = TestType.TEST;
                        iType = 2;
                    }
                    else if (string.equals("profile"))
                    {
                        type = TestType.PROFILE;
                        iType = 3;
                    }
                    else
                    {
                        // Any string other than "test" or "profile", such as "group", becomes
                        // ADDING with code 1.
                        type = TestType.ADDING;
                        iType = 1;
                    }
                }
                else
                {
                    // Unknown keys are skipped together with their whole value, so extra server
                    // fields are ignored.
                    jr.skipValue();
                }
            }
            jr.endObject();
        }
        catch (IOException e)
        {
            // The error is only printed, so the object comes back filled with just the fields read
            // before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Returns the title, which is null if none was set.
     */
    @Override
    public String toString()
    {
        return this.title;
    }

    public TestType getType()
    {
        return type;
    }

    public void setType(TestType type)
    {
        this.type = type;
    }

    public Long getParent_id()
    {
        return parent_id;
    }

    public void setParent_id(Long parent_id)
    {
        this.parent_id = parent_id;
    }

    public int getRevision()
    {
        return revision;
    }

    public void setRevision(int revision)
    {
        this.revision = revision;
    }

    public int getSort()
    {
        return sort;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getColor()
    {
        return color;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public int getiType()
    {
        return iType;
    }

    public void setiType(int iType)
    {
        this.iType = iType;
    }

    /**
     * Returns the raw int value, 0 unless setHasTests was called.
     */
    public int isHasTests()
    {
        return hasTests;
    }

    public void setHasTests(int hasTests)
    {
        this.hasTests = hasTests;
    }
}
