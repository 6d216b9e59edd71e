/*
 * Builds a Test from one JSON object by copying each known key into its matching setter. A key
 * that is absent or JSON null leaves the Test's default in place. After the scalar and text fields
 * are read, lowercase copies of title, description and pricecode are derived for records not
 * marked deleted. The nested type is then handed to the Gson context, and two array-valued keys
 * are flattened into text. The derived-field block reads deleted, title, description and
 * pricecode, so it must stay after they are parsed.
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import ru.galleza.application.model.Test;
import ru.galleza.application.model.TestType;

public class TestSerializer implements JsonDeserializer<Test> {

    /**
     * getAsJsonObject throws IllegalStateException when json is not a JSON object, so nothing is
     * built in that case.
     */
    public Test deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final Test e = new Test();

        final JsonObject jsonObject = json.getAsJsonObject();

// id:
        JsonElement jsonElement = jsonObject.get("id");
        // The same missing-or-JsonNull guard precedes every key below; a skipped key keeps
        // whatever value new Test() gave the field.
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            e.setId(jsonElement.getAsInt());
        }

// rev:
        jsonElement = jsonObject.get("rev");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            e.setRevision(jsonElement.getAsInt());
        }

// deleted:
        jsonElement = jsonObject.get("deleted");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            e.setDeleted(jsonElement.getAsBoolean());
        }

// sort:
        jsonElement = jsonObject.get("sort");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            e.setSort(jsonElement.getAsInt());
        }

// group_id:
        jsonElement = jsonObject.get("group_id");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // group_id is read as a long and stored as the rubric id.
            e.setRubricId(jsonElement.getAsLong());
        }

// urgent:
        jsonElement = jsonObject.get("urgent");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // The JSON boolean becomes an int flag: true is stored as 1, false as 0.
            e.setUrgent(jsonElement.getAsBoolean() ? 1 : 0);
        }

// vnd:
        jsonElement = jsonObject.get("vnd");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            e.setVnd(jsonElement.getAsBoolean());
        }

// title:
        jsonElement = jsonObject.get("title");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            e.setTitle(jsonElement.getAsString());
        }

// description:
        jsonElement = jsonObject.get("text_opisanie");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setDescription(jsonString);
            }
        }

// interpretation:
        jsonElement = jsonObject.get("text_interpetaciya");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setInterpretation(jsonString);
            }
        }

// interpretation (additional):
        String testInterpretation = e.getInterpretation();
        // This fallback runs only when text_interpetaciya produced nothing, and then tries the
        // spelling text_interpretaciya; when both keys are present the first one wins.
        if (testInterpretation == null) {
            jsonElement = jsonObject.get("text_interpretaciya");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                String jsonString = jsonElement.getAsString();
                if (jsonString != null) {
                    e.setInterpretation(jsonString);
                }
            }
        }

// indication:
        jsonElement = jsonObject.get("text_pokazaniya");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setIndication(jsonString);
            }
        }
// preparation:
        jsonElement = jsonObject.get("text_podgotovka");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setPreparation(jsonString);
            }
        }

// pricecode:
        jsonElement = jsonObject.get("pricecode");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setPricecode(jsonString);
            }
        }

// method:
        jsonElement = jsonObject.get("text_method");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setMethod(jsonString);
            }
        }

// material:
        jsonElement = jsonObject.get("material");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            String jsonString = jsonElement.getAsString();
            if (jsonString != null) {
                e.setMaterial(jsonString);
            }
        }

        // Lowercase copies are built only for records that are not deleted; for deleted ones the
        // *_lower fields keep their defaults.
        if (!e.isDeleted()) {
            // Lowercasing uses the device's default locale at parse time, so the derived values
            // depend on that locale.
            final Locale l = Locale.getDefault();

            if (e.getTitle() != null) {
                String subject = e.getTitle().toLowerCase(l);
                // Only one leading « is stripped, after lowercasing; for example the title
                // "«Alpha»" gives title_lower "alpha»", and the closing mark stays.
                if (subject.startsWith("«")) {
                    subject = subject.substring(1);
                }
                e.setTitle_lower(subject);
            }

            if (e.getDescription() != null) {
                e.setDescription_lower(e.getDescription().toLowerCase(l));
            }

            if (e.getPricecode() != null) {
                e.setPricecode_lower(e.getPricecode().toLowerCase(l));
            }
        }

// type:
        jsonElement = jsonObject.get("type");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            // Delegates to whatever deserializer the Gson context holds for TestType, then copies
            // the numeric type code from the result into iType.
            TestType tt = context.deserialize(jsonElement, TestType.class);
            e.setType(tt);
            e.setiType(tt.getiType());
        }

// serviceList:
        jsonElement = jsonObject.get("adding_services");
        if (jsonElement != null && !jsonElement.isJsonNull()) {

            // toString gives the element's raw JSON text, not its string value; for example the
            // array [12,34] becomes the text "[12,34]".
            final String jsonString = jsonElement.toString();

            // Text of one character or less is skipped. Enclosing brackets are cut, so [12,34] is
            // stored as "12,34" and ["a","b"] keeps its quotes as "a","b" with quotes. An empty
            // array [] is stored as an empty string. A JSON string value keeps its surrounding
            // quotes, because toString was used.
            if (jsonString != null && jsonString.length() > 1) {
                e.setServiceList(jsonString.startsWith("[") && jsonString.endsWith("]") ? jsonString.substring(1, jsonString.length() - 1) : jsonString);
            }
        }

// composition:
        jsonElement = jsonObject.get("profile_content");
        if (jsonElement != null && !jsonElement.isJsonNull()) {

            final String jsonString = jsonElement.toString();

            if (jsonString != null && jsonString.length() > 1) {
                // Uses the same flattening as adding_services: the raw JSON of profile_content,
                // minus any enclosing brackets, becomes the composition.
                e.setComposition(jsonString.startsWith("[") && jsonString.endsWith("]") ? jsonString.substring(1, jsonString.length() - 1) : jsonString);
            }
        }

        return e;
    }

}
