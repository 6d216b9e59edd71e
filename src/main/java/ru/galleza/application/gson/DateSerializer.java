/*
 * Gson adapter that reads dates given either as epoch milliseconds or as text in one of two
 * patterns, and writes them back as epoch milliseconds.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {


    /**
     * SimpleDateFormat keeps mutable state, so these shared instances are used only through
     * clones.
     */
    private static final DateFormat defFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
    private static final DateFormat birthDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        // A primitive with neither "T" nor "," is read as milliseconds, e.g. 0 gives the epoch
        // start.
        if (json.isJsonPrimitive() && !json.getAsString().contains("T") && !json.getAsString().contains(","))
            return new Date(json.getAsLong());
        String JSONString = json.getAsString();
        try {
            return ((DateFormat) defFormat.clone()).parse(JSONString);
        } catch (ParseException e) {
            try {
                // Tried second, for ISO-style text ending in a literal Z.
                return ((DateFormat) birthDateFormat.clone()).parse(JSONString);
            } catch (ParseException e1) {
                e1.printStackTrace();
                // When neither pattern fits, the current time is returned instead of failing the
                // whole parse.
                return new Date();
            }
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Emits getTime(), matching the numeric branch of deserialize.
        return context.serialize(src.getTime());
    }
}
