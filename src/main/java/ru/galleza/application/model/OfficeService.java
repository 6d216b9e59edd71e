/*
 * Office service record read from one streamed JSON object. The class also holds its SQLite table
 * definition and a server query path whose placeholder takes a revision number.
 */
package ru.galleza.application.model;

import android.util.JsonReader;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

public class OfficeService
{

    public final static String TABLE_NAME = "service";
    public final static String TABLE_CREATION = "CREATE TABLE service (" + "id INTEGER PRIMARY KEY," + "name TEXT," + "block_id INTEGER," + "revision INTEGER" + ")";
    /**
     * The %s takes a revision: String.format(HTTP_QUERY, 12) ends in "officeservice?rev=12".
     */
    public final static String HTTP_QUERY = "/data/1/collection/officeservice?rev=%s";
    /**
     * Gson maps the JSON key "rev" onto this field, while the table column is named revision.
     */
    @SerializedName("rev")
    public int revision;

    public int id;
    public String name;
    /**
     * No column in TABLE_CREATION holds this flag; it only carries the value read from JSON.
     */
    public boolean deleted;
    public int block_id;

    /**
     * The reader must sit at the start of an object, and the constructor consumes exactly that
     * object, leaving the reader ready for the next array element. Keys that are absent leave
     * their fields at 0, null or false.
     */
    public OfficeService(JsonReader jr)
    {
        try
        {
            jr.beginObject();
            while (jr.hasNext())
            {
                // This local name hides the field, which is why the name branch assigns through
                // this.name.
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
                else if (name.equals("block_id"))
                {
                    block_id = jr.nextInt();
                }
                else if (name.equals("name"))
                {
                    this.name = jr.nextString();
                }
                else
                {
                    // Unknown keys are skipped together with their whole value, nested objects
                    // included, so extra server fields do not throw the loop out of step.
                    jr.skipValue();
                }
            }
            jr.endObject();
        }
        catch (IOException e)
        {
            // An IOException is rethrown unchecked, so no partly filled object comes out.
            throw new RuntimeException(e);
        }
    }

}
