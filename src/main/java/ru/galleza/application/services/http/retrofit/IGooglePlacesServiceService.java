/*
 * Retrofit declarations for Google Maps autocomplete, place details and geocoding, each delivering
 * the raw Gson JsonObject to an asynchronous callback. Fixed query parts such as language=ru are
 * written into the path, and Retrofit appends the @Query arguments after them.
 */
package ru.galleza.application.services.http.retrofit;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IGooglePlacesServiceService {

    /**
     * Results are restricted by components=country:ru. Passing null for location or radius leaves
     * that parameter out, because Retrofit skips null query values.
     */
    @GET("/maps/api/place/autocomplete/json?language=ru&components=country:ru&sensor=true")
    void loadPlacesAutocomplete(@Query("input") String value, @Query("key") String apiKey, @Query("location") String location, @Query("radius") Integer radius, Callback<JsonObject> callback);

    @GET("/maps/api/place/details/json?language=ru")
    void loadPlaceDetails(@Query("placeid") String placeId, @Query("key") String apiKey, Callback<JsonObject> callback);

    @GET("/maps/api/geocode/json?sensor=false&language=ru")
    void placeGeocodeByAddress(@Query("key") String apiKey, @Query("address") String address, Callback<JsonObject> callback);

    /**
     * Reverse geocoding: latlng goes as one string in the Geocoding API's latitude,longitude form.
     */
    @GET("/maps/api/geocode/json?sensor=false&language=ru")
    void placeGeocodeByLocation(@Query("key") String apiKey, @Query("latlng") String latlng, Callback<JsonObject> callback);
}
