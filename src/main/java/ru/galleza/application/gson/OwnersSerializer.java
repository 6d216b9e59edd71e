/*
 * Reads a JSON object keyed by owner id, turns each value into OwnerData through the Gson context
 * and stamps it with its key. When the mapped data has no contacts, one OwnerContact is built from
 * the value's own "email" and "phone" fields. Owners are listed in the object's key order.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galleza.application.model.api.profile.OwnerContact;
import ru.galleza.application.model.api.profile.OwnerData;
import ru.galleza.application.model.api.profile.OwnerDataResponse;

public class OwnersSerializer implements JsonDeserializer<OwnerDataResponse> {

	@Override
	public OwnerDataResponse deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		final OwnerDataResponse response = new OwnerDataResponse();
		final JsonObject object = json.getAsJsonObject();
		final List<OwnerData> ownerDataList = new ArrayList<>();
		final Set<Map.Entry<String, JsonElement>> entrySet = object.entrySet();
		for (final Map.Entry<String, JsonElement> entry : entrySet) {
			final OwnerData data = context.deserialize(entry.getValue(), OwnerData.class);
			if (data.getContacts() == null) {
				final OwnerContact contact = new OwnerContact();
				// The single fallback contact is set even when both email and phone are absent,
				// which leaves its fields unset.
				if (entry.getValue() != null && entry.getValue().getAsJsonObject() != null) {
					JsonElement element = entry.getValue().getAsJsonObject().get("email");
					if (element != null && !element.isJsonNull()) {
						contact.setEmail(element.getAsString());
					}
					element = entry.getValue().getAsJsonObject().get("phone");
					if (element != null && !element.isJsonNull()) {
						contact.setPhone(element.getAsString());
					}
					// Arrays.asList gives a fixed-size list holding one contact.
					data.setContacts(Arrays.asList(contact));
				}
			}
			// The map key replaces any owner id that came from the value itself.
			data.setOwnerId(entry.getKey());
			ownerDataList.add(data);
		}
		response.setOwnerList(ownerDataList);
		return response;
	}
}
