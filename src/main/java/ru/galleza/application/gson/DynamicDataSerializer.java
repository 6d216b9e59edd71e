/*
 * Converts a JSON object whose values are arrays of measurement records into DynamicData, made of
 * three lists that stay aligned by index. Each key gives one group, named from the first record's
 * "ananame". It also gives a child list holding only that first record, and a plot list holding
 * every record. Each record becomes a DynamicDataItem with empty-string defaults, and its date is
 * rewritten from the sdfraw pattern into the sdf pattern.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.model.api.DynamicDataItem;
import ru.galleza.application.model.api.DynamicGroupItem;
import ru.galleza.application.utils.LogUtils;

public class DynamicDataSerializer implements JsonDeserializer<DynamicData> {

	@Override
	public DynamicData deserialize(JsonElement json, Type typeOfT,
								   JsonDeserializationContext context) throws JsonParseException {
		JsonObject jObject = json.getAsJsonObject();
		DynamicData response = new DynamicData();
		// New formatter instances are made per call, so concurrent deserializations share no
		// parser state.
		SimpleDateFormat sdfraw = new SimpleDateFormat("yyyy-mm-dd");
		SimpleDateFormat sdf = new SimpleDateFormat("dd.mm.yyyy");
		List<DynamicGroupItem> groupData = new ArrayList<>();
		// The lists are attached to the response first and then filled in place.
		response.setGroupData(groupData);
		List<List<DynamicDataItem>> childData = new ArrayList<>();
		response.setChildData(childData);
		List<List<DynamicDataItem>> plotData = new ArrayList<>();
		response.setPlotData(plotData);
		Set<Map.Entry<String, JsonElement>> entrySet = jObject.entrySet();
		for (Map.Entry<String, JsonElement> entry : entrySet) {
			// Every value in the object is expected to be an array of objects.
			JsonArray array = jObject.getAsJsonArray(entry.getKey());
			List<DynamicDataItem> itemsList = new ArrayList<DynamicDataItem>();
			List<DynamicDataItem> itemsList1 = new ArrayList<DynamicDataItem>();
			String group = null;
			for (int i = 0; i < array.size(); i++) {
				JsonObject jobject = array.get(i).getAsJsonObject();
				if (i == 0) {
					// Only the first record names the group; later "ananame" values are not read.
					group = jobject.get("ananame").getAsString();
				}
				LogUtils.i("*******", "group = " + group);
				DynamicDataItem item = new DynamicDataItem();
				Date itemDate = null;
				try {
					itemDate = sdfraw.parse(jobject.get("date").getAsString());
				} catch (ParseException e) { }
				// Keys that are absent leave these fields as empty strings.
				String itemValue = "";
				String itemMin = "";
				String itemMax = "";
				String itemUnit = "";
				String itemCommentText = "";
				String itemAnacommentText = "";
				if (jobject.has("value"))
					itemValue = jobject.get("value").getAsString();
				if (jobject.has("refmin"))
					itemMin = jobject.get("refmin").getAsString();
				if (jobject.has("refmax"))
					itemMax = jobject.get("refmax").getAsString();
				if (jobject.has("unit"))
					itemUnit = jobject.get("unit").getAsString();
				if (jobject.has("commentText")) {
					JsonElement je = jobject.get("commentText");
					if (je != null && !je.isJsonNull()) {
						itemCommentText = je.getAsString();
					}
				}
				if (jobject.has("anacomments")) {
					JsonElement je = jobject.get("anacomments");
					if (je != null && je.isJsonArray()) {
						JsonArray anaArray = je.getAsJsonArray();
						// Texts "a", "", "b" give "b"; an empty array leaves the empty default.
						if (anaArray.size() > 0) {
							anaArray = jobject.getAsJsonArray("anacomments");
							// the last non-empty comment wins
							for (int j = 0; j < anaArray.size(); j++) {
								JsonObject childObj = anaArray.get(j).getAsJsonObject();
								String text = childObj.get("text").getAsString();
								if (text != null && text.length() > 0)
									itemAnacommentText = text;
							}
						}
					}
				}
				item.setDate(sdf.format(itemDate));
				item.setValue(itemValue);
				item.setMinReference(itemMin);
				item.setMaxReference(itemMax);
				item.setUnit(itemUnit);
				item.setCommentText(itemCommentText);
				item.setAnacommentText(itemAnacommentText);
				// itemsList1 gathers every record for plotting, while itemsList keeps only record
				// 0.
				itemsList1.add(item);
				if (i == 0) {
					itemsList.add(item);
				}
			}
			// Adding to all three lists together keeps them aligned. A key with three records adds
			// [r0] to childData, [r0, r1, r2] to plotData and one group, while an empty array adds
			// nothing.
			if (!itemsList.isEmpty()) {
				childData.add(itemsList);
				plotData.add(itemsList1);
				DynamicGroupItem groupItem = new DynamicGroupItem();
				groupItem.setGroupName(group);
				groupData.add(groupItem);
			}
		}

		return response;
	}

}
