/*
 * Builds a Rubric from a JSON object by copying id, rev, deleted, sort, title, color and parent_id
 * when each is present and not JSON null. The type key is handed to the Gson context as a TestType
 * and then translated into a numeric code stored alongside it. Absent or null keys leave the new
 * Rubric's defaults in place.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.TestType;

public class RubricSerializer implements JsonDeserializer<Rubric> {

    @Override
    public Rubric deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Throws if the root element is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();
        Rubric rubric = new Rubric();
        JsonElement jsonElement = jsonObject.get("id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int id = jsonElement.getAsInt();
            rubric.setId(id);
        }
        jsonElement = jsonObject.get("rev");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int revision = jsonElement.getAsInt();
            rubric.setRevision(revision);
        }
        jsonElement = jsonObject.get("deleted");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            boolean deleted = jsonElement.getAsBoolean();
            rubric.setDeleted(deleted);
        }
        jsonElement = jsonObject.get("sort");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            int sort = jsonElement.getAsInt();
            rubric.setSort(sort);
        }
        jsonElement = jsonObject.get("title");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String title = jsonElement.getAsString();
            rubric.setTitle(title);
        }
        jsonElement = jsonObject.get("color");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String color = jsonElement.getAsString();
            if (color != null)
                rubric.setColor(color);
        }
        jsonElement = jsonObject.get("parent_id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // parent_id is read as a long, unlike the int id above.
            Long parent_id = jsonElement.getAsLong();
            if (parent_id != null)
                rubric.setParent_id(parent_id);
        }
        jsonElement = jsonObject.get("type");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // The enum value depends on how the calling Gson maps TestType; the numeric code is
            // derived from that value.
            TestType type = context.deserialize(jsonElement, TestType.class);
            rubric.setType(type);
            // The codes are ADDING 1, TEST 2 and PROFILE 3; any other constant leaves iType at its
            // default. For example, type TEST stores TEST together with iType 2.
            switch (type) {
                case TEST:
                    rubric.setiType(2);
                    break;
                case PROFILE:
                    rubric.setiType(3);
                    break;
                case ADDING:
                    rubric.setiType(1);
                    break;
                default:
                    break;
            }
        }
        return rubric;
    }
}
