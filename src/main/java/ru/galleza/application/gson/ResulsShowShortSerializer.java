/*
 * Pulls only the patient's birthdate, surname and first name out of a result response, for a short
 * view of that result. It walks requisitions[0].doc.requisition.patient, so only the first
 * requisition is read. Each step of that path and all three patient keys must be present for the
 * getAs calls to succeed.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.galleza.application.model.api.ResultShowShort;

public class ResulsShowShortSerializer implements JsonDeserializer<ResultShowShort> {

    @Override
    public ResultShowShort deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ResultShowShort item = new ResultShowShort();
        JsonArray jsonArray = json.getAsJsonObject().getAsJsonArray("requisitions");
        JsonObject jsonEl = jsonArray.get(0).getAsJsonObject();
        jsonEl = jsonEl.getAsJsonObject("doc").getAsJsonObject("requisition").getAsJsonObject("patient");
        String birthdate = jsonEl.get("birthdate").getAsString();
        String surname = jsonEl.get("surname").getAsString();
        String firstname = jsonEl.get("firstname").getAsString();
        item.setBirthdate(birthdate);
        item.setSurname(surname);
        item.setFirstName(firstname);
        return item;
    }
}
