/*
 * Builds one Gson lazily on first use, with a custom deserializer registered for each listed model
 * and API type, and sends all of the app's JSON conversion through it. serialize and deserialize
 * both go through getGson, so every caller shares the same adapters and the same Date handling.
 * Types with no registered adapter fall back to Gson's reflective mapping by field names and
 * SerializedName annotations.
 */
package ru.galleza.application.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Date;

import ru.galleza.application.model.City;
import ru.galleza.application.model.Office;
import ru.galleza.application.model.Price;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.Test;
import ru.galleza.application.model.TestType;
import ru.galleza.application.model.Timetable;
import ru.galleza.application.model.api.CreatePatientResponse;
import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.model.api.profile.OwnerDataResponse;
import ru.galleza.application.model.api.profile.Profile;
import ru.galleza.application.model.api.profile.ResultListItemResponse;

/**
 * The app's single Gson: the hand deserializers of this package and Date as epoch milliseconds.
 */
public class GsonUtilities {

    /**
     * Null until the first getGson call, then the one shared instance for the life of the process.
     */
    private static Gson gson;

    /**
     * synchronized so that two threads calling at once cannot each build a Gson: the second one
     * waits and finds the field already set. Every call takes the class lock, even after the
     * instance exists.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            // Types not listed here, such as CollectionResponse or ApiError, are read by Gson's
            // default reflection.
            gson = new GsonBuilder()
                    .registerTypeAdapter(City.class, new CitiesSerializer())
                    .registerTypeAdapter(Office.class, new OfficeSerializer())
                    .registerTypeAdapter(Timetable.class, new TimeTableSerializer())
                    .registerTypeAdapter(Price.class, new PriceSerializer())
                    .registerTypeAdapter(Rubric.class, new RubricSerializer())
                    .registerTypeAdapter(Test.class, new TestSerializer())
                    .registerTypeAdapter(TestType.class, new TestTypeSerializer())
                    .registerTypeAdapter(Date.class, new DateSerializer())
                    .registerTypeAdapter(DynamicData.class, new DynamicDataSerializer())
                    .registerTypeAdapter(OwnerDataResponse.class, new OwnersSerializer())
                    .registerTypeAdapter(Profile.class, new ProfileSerializer())
                    .registerTypeAdapter(ResultShowShort.class, new ResulsShowShortSerializer())
                    .registerTypeAdapter(ResultListItemResponse.class, new ResultListItemSerializer())
                    .registerTypeAdapter(ResultShow.class, new ResultShowSerializer())
                    .registerTypeAdapter(CreatePatientResponse.class, new CreatePatientSerializer())
                    .create();
        }
        return gson;
    }

    /**
     * Converts any object with the shared adapters; a null object gives the text "null".
     */
    public static String serialize(Object object) {
        return getGson().toJson(object);
    }

    /**
     * type may be a plain Class or a generic Type, such as one from a TypeToken for
     * CollectionResponse<City>, so a list keeps its element type. The result is cast to T without
     * a check, so a wrong T fails only where the value is used. A null json gives null.
     */
    public static <T> T deserialize(String json, Type type) {
        return getGson().fromJson(json, type);
    }
}
