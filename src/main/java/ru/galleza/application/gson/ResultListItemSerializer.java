/*
 * Turns a JSON array of result entries into a ResultListItemResponse whose list is ordered newest
 * first. Each element is deserialized through the Gson context as a ResultListItem, and the list
 * is sorted before it is stored.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.galleza.application.model.api.ResultListItem;
import ru.galleza.application.model.api.profile.ResultListItemResponse;

public class ResultListItemSerializer implements JsonDeserializer<ResultListItemResponse> {

    @Override
    public ResultListItemResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ResultListItemResponse item = new ResultListItemResponse();
        List<ResultListItem> list = new ArrayList<>();
        JsonArray jsonArray = json.getAsJsonArray();
        if (jsonArray != null && !jsonArray.isJsonNull()) {
            for (JsonElement el : jsonArray) {
                ResultListItem resultListItem = new ResultListItem();
                resultListItem = context.deserialize(el, ResultListItem.class);
                list.add(resultListItem);
            }
        }
        Collections.sort(list, new Comparator<ResultListItem>() {
            @Override
            public int compare(ResultListItem lhs, ResultListItem rhs) {
                // Comparing rhs to lhs gives descending order: with order dates 100 and 200, the
                // item dated 200 comes first. Collections.sort is stable, so items with equal
                // dates keep their original relative order.
                return Long.valueOf(rhs.getOrderDate()).compareTo(Long.valueOf(lhs.getOrderDate()));
            }
        });
        item.setList(list);
        return item;
    }
}
