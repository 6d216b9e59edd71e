/*
 * Turns a create-patient reply into CreatePatientResponse. An object under "error" is kept
 * verbatim as the single error string; otherwise the whole reply is mapped by reflection.
 */
package ru.galleza.application.gson;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.galleza.application.model.api.CreatePatientResponse;

public class CreatePatientSerializer implements JsonDeserializer<CreatePatientResponse> {

	@Override
	public CreatePatientResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		CreatePatientResponse response = new CreatePatientResponse();
		final JsonObject root = json.getAsJsonObject();
		final JsonElement el = root.get("error");
		final List<String> errors = new ArrayList<>();
		if (el != null && el.isJsonObject()) {
			// toString gives the raw JSON text, so {"code":5} is stored as exactly that string.
			errors.add(el.toString());
			response.setError(errors);
		} else {
			// A fresh Gson is used instead of context, because context would call this
			// deserializer again for the same type.
			response = new Gson().fromJson(json, CreatePatientResponse.class);
		}
		return response;
	}

}
