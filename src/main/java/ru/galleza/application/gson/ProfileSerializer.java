/*
 * Turns a profile JSON object into a Profile by copying the name fields, the owner flag and the
 * birth date, and by building the patient list. Scalar keys are copied only when they are present
 * and not null. The birth date and each patient are handed back to the Gson context, so the
 * adapters that Gson has for Date and Patient decide how they are parsed.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.galleza.application.model.api.profile.Patient;
import ru.galleza.application.model.api.profile.Profile;

public class ProfileSerializer implements JsonDeserializer<Profile> {

    @Override
    public Profile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Profile item = new Profile();
        List<Patient> patients = new ArrayList<>();
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement jsonElement = jsonObject.get("firstName");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            item.setFirstName(jsonElement.getAsString());
        }
        jsonElement = jsonObject.get("lastName");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            item.setLastName(jsonElement.getAsString());
        }
        jsonElement = jsonObject.get("birthDate");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            item.setBirthDate(context.deserialize(jsonElement, Date.class));
        }
        jsonElement = jsonObject.get("hasOwner");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            item.setHasOwner(jsonElement.getAsBoolean());
        }
        jsonElement = jsonObject.get("patients");
        // The patients value must be an object that wraps an items array. When the key exists, the
        // list is set even if items is missing, which gives an empty list; an absent key leaves
        // patients unset.
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            JsonArray patientsArray = jsonElement.getAsJsonObject().getAsJsonArray("items");
            if (patientsArray != null && !patientsArray.isJsonNull()) {
                for (JsonElement el : patientsArray) {
                    patients.add(context.deserialize(el, Patient.class));
                }
            }
            item.setPatients(patients);
        }
        return item;
    }
}
