/*
 * Builds a Price from a JSON object by copying eight optional keys one by one onto a fresh
 * instance through its setters. A key is read only when it is present and not JSON null, so a
 * missing or null key leaves the new Price's default in place instead of failing. The id is taken
 * as a string; rev, test_id, city_id and period are taken as ints, deleted as a boolean and price
 * as a float. A value Gson cannot convert to the requested kind makes that getAs call throw.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.galleza.application.model.Price;

public class PriceSerializer implements JsonDeserializer<Price> {

    @Override
    public Price deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Price item = new Price();
        // Throws if the root element is not a JSON object, so arrays and bare primitives are not
        // accepted.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement jsonElement = jsonObject.get("id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String id = jsonElement.getAsString();
            item.setId(id);
        }
        jsonElement = jsonObject.get("rev");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int revision = jsonElement.getAsInt();
            item.setRevision(revision);
        }
        jsonElement = jsonObject.get("deleted");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            boolean deleted = jsonElement.getAsBoolean();
            item.setDeleted(deleted);
        }
        jsonElement = jsonObject.get("test_id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int test_id = jsonElement.getAsInt();
            item.setTest_id(test_id);
        }
        jsonElement = jsonObject.get("city_id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int city_id = jsonElement.getAsInt();
            item.setCity_id(city_id);
        }
        jsonElement = jsonObject.get("period");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int period = jsonElement.getAsInt();
            item.setPeriod(period);
        }
        jsonElement = jsonObject.get("currency");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String currency = jsonElement.getAsString();
            item.setCurrency(currency);
        }
        jsonElement = jsonObject.get("price");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // Read with getAsFloat, so a numeric string such as "1250.5" is converted as well as a
            // plain JSON number.
            float price = jsonElement.getAsFloat();
            item.setPrice(price);
        }
        return item;
    }
}
