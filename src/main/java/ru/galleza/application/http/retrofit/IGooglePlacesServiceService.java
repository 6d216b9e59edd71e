/*
 * Retrofit declarations for Google geocoding and Places calls. Each call is asynchronous and
 * delivers the parsed JsonObject to the Callback. Every URL fixes Russian as the language, and the
 * API key is passed on each call.
 */
package ru.galleza.application.http.retrofit;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IGooglePlacesServiceService {
    @GET("/maps/api/geocode/json?sensor=false&language=ru")
    void placeGeocodeByAddress(@Query("key") String key, @Query("address") String address, Callback<JsonObject> response);

    @GET("/maps/api/geocode/json?sensor=false&language=ru")
    void placeGeocodeByLocation(@Query("key") String key, @Query("latlng") String latlng, Callback<JsonObject> response);

    /**
     * The fixed components value limits results to Russia. Location and radius bias the search,
     * and a null radius is left out of the query.
     */
    @GET("/maps/api/place/autocomplete/json?language=ru&components=country:ru&sensor=true")
    void loadPlacesAutocomplete(@Query("input") String address, @Query("key") String key, @Query("location") String location, @Query("radius") Integer radius, Callback<JsonObject> response);

    @GET("/maps/api/place/details/json?language=ru")
    void loadPlaceDetails(@Query("placeid") String placeId, @Query("key") String key, Callback<JsonObject> response);
}
