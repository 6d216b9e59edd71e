/*
 * Builds a City from a JSON object by reading each known key separately. Keys that are absent or
 * JSON null are skipped, so the City keeps its defaults for them. Once the name is read, a sort
 * rank puts Moscow first and Saint Petersburg second. Phones are stored as a single string with
 * one pair of surrounding brackets removed.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.galleza.application.model.City;

public class CitiesSerializer implements JsonDeserializer<City> {

    public static final String DELETED = "deleted";
    public static final String REV = "rev";
    public static final String ID = "id";
    public static final String GUID = "guid";
    public static final String REGION_ID = "region_id";
    public static final String COUNTRY = "country";
    public static final String CODE = "code";
    public static final String NAME = "name";
    public static final String PHONES = "phones";

    /**
     * The bracket markers stripped from the phones value.
     */
    public static final String PREFIX = "[";
    public static final String SUFFIX = "]";

    /**
     * Exact city names matched in deserialize to assign sort ranks 1 and 2.
     */
    public static final String MOSCOW = "Москва";
    public static final String PITER = "Санкт-Петербург";

    @Override
    public City deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        JsonObject jObject = json.getAsJsonObject();
        City response = new City();
        JsonElement je = jObject.get(ID);
        // Every field uses this guard: get returns null for a missing key and JsonNull for a JSON
        // null, and both leave the setter uncalled.
        if (je != null && !je.isJsonNull()) {
            response.setId(je.getAsInt());
        }
        je = jObject.get(REV);
        if (je != null && !je.isJsonNull()) {
            response.setRevision(je.getAsInt());
        }
        je = jObject.get(DELETED);
        if (je != null && !je.isJsonNull()) {
            response.setDeleted(je.getAsBoolean());
        }

        je = jObject.get(COUNTRY);
        if (je != null && !je.isJsonNull()) {
            response.setCountry(je.getAsString());
        }
        je = jObject.get(CODE);
        if (je != null && !je.isJsonNull()) {
            response.setCode(je.getAsString());
        }
        je = jObject.get(NAME);
        if (je != null && !je.isJsonNull()) {
            response.setName(je.getAsString());
        }
        // Rank 1 goes to MOSCOW, 2 to PITER and 3 to any other name. The match is exact and
        // case-sensitive, and a City without a name keeps its default sort.
        if (response.getName() != null) {
            if (response.getName().equals(MOSCOW))
                response.setSort(1);
            else if (response.getName().equals(PITER))
                response.setSort(2);
            else response.setSort(3);
        }
        je = jObject.get(REGION_ID);
        if (je != null && !je.isJsonNull()) {
            response.setRegionId(je.getAsString());
        }

        je = jObject.get(GUID);
        if (je != null && !je.isJsonNull()) {
            response.setGuid(je.getAsString());
        }

        je = jObject.get(PHONES);
        if (je != null && !je.isJsonNull()) {
            String stringPhones = je.getAsString();
            // Values of one character or less are dropped. A value like "[111, 222]" becomes "111,
            // 222", "[]" becomes an empty string, and text without both brackets is stored
            // unchanged.
            if (stringPhones != null && stringPhones.length() > 1) {
                if (stringPhones.startsWith(PREFIX) && stringPhones.endsWith(SUFFIX)) {
                    stringPhones = stringPhones.substring(1, stringPhones.length() - 1);
                }
                response.setPhones(stringPhones);
            }
        }

        return response;
    }

}
