/*
 * Builds a Timetable from a JSON object: a numeric service id, a description, and a "time" array
 * whose entries are assigned to weekdays by position. Keys that are missing or null leave the
 * Timetable's defaults in place.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.galleza.application.model.Timetable;

/**
 * Десериализатор расписания
 */
public class TimeTableSerializer implements JsonDeserializer<Timetable> {

    public Timetable deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final Timetable e = new Timetable();

        final JsonObject jsonObject = json.getAsJsonObject();

// serviceId:
        JsonElement jsonElement = jsonObject.get("service_id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // Only a numeric primitive is accepted; a service_id sent as a string such as "15" is
            // ignored, and the field keeps its default.
            if (jsonElement.getAsJsonPrimitive().isNumber()) {
                e.setService_id(jsonElement.getAsLong());
            }
        }
// description:
        jsonElement = jsonObject.get("description");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setDescription(jsonString);
            }
        }
// Timetable:
        int dayOfWeek = 1;

        // Positions map to days starting at Monday: entry 0 is Monday and entry 6 is Sunday. With
        // fewer than seven entries the later days stay unset. Entries past the seventh are still
        // read, but they match no case and are dropped. Without a time key no day is set.
        if (jsonObject.has("time")) {
            final JsonArray timetableObjects = jsonObject.get("time").getAsJsonArray();

            for (int i = 0; i < timetableObjects.size(); i++) {
                // Each entry is read as a string, so each day holds the text of its array element.
                final String timetable = timetableObjects.get(i).getAsString();

                // The post-increment switches on the current day before advancing it, so here
                // dayOfWeek always equals i + 1.
                switch (dayOfWeek++) {
                    case 1:
                        e.setMonday(timetable);
                        break;
                    case 2:
                        e.setTuesday(timetable);
                        break;
                    case 3:
                        e.setWednesday(timetable);
                        break;
                    case 4:
                        e.setThursday(timetable);
                        break;
                    case 5:
                        e.setFriday(timetable);
                        break;
                    case 6:
                        e.setSaturday(timetable);
                        break;
                    case 7:
                        e.setSunday(timetable);
                        break;
                }
            }
        }
        return e;
    }
}
