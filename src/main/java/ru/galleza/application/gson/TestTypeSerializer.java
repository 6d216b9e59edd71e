/*
 * Turns a JSON value into a TestType by taking its text and passing it to TestType.getFromString;
 * a primitive such as 2 or "2" is looked up as the string "2".
 */
package ru.galleza.application.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.galleza.application.model.TestType;

public class TestTypeSerializer implements JsonDeserializer<TestType> {
    @Override
    public TestType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return json.isJsonPrimitive() ? TestType.getFromString(json.getAsJsonPrimitive().getAsString()) : TestType.getFromString(json.getAsJsonObject().getAsString());
    }
}
