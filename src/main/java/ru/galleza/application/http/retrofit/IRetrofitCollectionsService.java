/*
 * Synchronous Retrofit calls for reference collections. getCollections returns revision data, and
 * each other method fetches one collection, sending a revision number as the rev query parameter.
 * No method takes a Callback, so each call blocks its thread until the response is parsed into a
 * CollectionResponse or SingleResponse.
 */
package ru.galleza.application.http.retrofit;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.galleza.application.model.City;
import ru.galleza.application.model.Office;
import ru.galleza.application.model.OfficeService;
import ru.galleza.application.model.Price;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.Test;
import ru.galleza.application.model.api.CollectionResponse;
import ru.galleza.application.model.api.RevistionsData;
import ru.galleza.application.model.api.SingleResponse;

public interface IRetrofitCollectionsService {
    @GET("/data/1/collections")
    SingleResponse<RevistionsData> getCollections();

    @GET("/data/1/collection/testgroup")
    CollectionResponse<Rubric> getTestGroups(@Query("rev") int rev);

    @GET("/data/1/collection/test")
    CollectionResponse<Test> getTests(@Query("rev") int rev);

    @GET("/data/1/collection/city")
    CollectionResponse<City> getCities(@Query("rev") int rev);

    @GET("/data/1/collection/officeservice")
    CollectionResponse<OfficeService> getOfficeServices(@Query("rev") int rev);

    @GET("/data/1/collection/office")
    CollectionResponse<Office> getOffices(@Query("rev") int rev);

    /**
     * Prices are fetched per city: the id fills the {cityId} path segment, so each city needs its
     * own call.
     */
    @GET("/data/1/collection/price/{cityId}")
    CollectionResponse<Price> getPrices(@Path("cityId") int cityId, @Query("rev") int rev);
}
