/*
 * Retrofit declarations for the order flow: patients, the test catalog, creating, validating and
 * changing orders, adding contacts, and cancelling. Several endpoints are declared twice on the
 * same URL. One form blocks and returns the parsed body, and the other is asynchronous and takes a
 * Callback. Every call except createOrder takes the token explicitly as a query parameter, POSTs
 * included.
 */
package ru.galleza.application.services.http.retrofit;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import ru.galleza.application.model.CategoryTestInfo;
import ru.galleza.application.model.OrderHistoryItem;
import ru.galleza.application.model.OrderItem;
import ru.galleza.application.model.RespondStatus;
import ru.galleza.application.model.api.CreatePatientBody;
import ru.galleza.application.model.api.CreatePatientResponse;
import ru.galleza.application.model.api.OrderData;
import ru.galleza.application.model.api.profile.OwnerData;

public interface IRetrofitPreorderService {

    /**
     * Key strings equal to the officeId, token and contactId query names used below, so a
     * hand-built parameter map can use the same names.
     */
    String OFFICE_ID = "officeId";
    String TOKEN = "token";
    String CONTACT_ID = "contactId";

    /**
     * The reply is a map keyed by string with an OwnerData per entry; the blocking and callback
     * forms differ only in how it is delivered.
     */
    @GET("/lk2/orderApi/orderPatients")
    Map<String, OwnerData> getOrderPatients(@Query("token") String token, @Query("country") String countryId);

    @GET("/lk2/orderApi/orderPatients")
    void getOrderPatients(@Query("token") String token, @Query("country") String countryId, Callback<Map<String, OwnerData>> callback);

    /**
     * Every query value comes from params. Since there is no token argument, one is sent only if
     * the map holds it, and the reply is read as a flat string map.
     */
    @POST("/lk2/orderApi/createOrder")
    Map<String, String> createOrder(@QueryMap Map<String, String> params);

    @GET("/lk2/orderApi/catalog")
    Map<String, CategoryTestInfo> getCategoriesGuids(@Query("officeId") String officeId, @Query("token") String token);

    /**
     * The boolean valid is sent as confirmOrder, and productIds here is a single string.
     */
    @POST("/lk2/orderApi/validateOrder")
    OrderData validateOrder(@Query("orderId") String orderId, @Query("productIds") String productIds, @Query("confirmOrder") boolean valid, @Query("token") String token);

    /**
     * Unlike the blocking overload, productIds is a List, which Retrofit sends as a repeated
     * parameter: [a, b] gives productIds=a&productIds=b.
     */
    @POST("/lk2/orderApi/validateOrder")
    void validateOrder(@Query("orderId") String orderId, @Query("productIds") List<String> productIds, @Query("confirmOrder") boolean valid, @Query("token") String token, Callback<OrderData> cb);

    /**
     * CreatePatientBody goes as the request body through the configured converter, while the token
     * stays in the query string.
     */
    @POST("/lk2/orderApi/createContact")
    CreatePatientResponse createContact(@Body CreatePatientBody createPatientBody, @Query("token") String token);

    @POST("/lk2/orderApi/createContact")
    void createContact(@Body CreatePatientBody createPatientBody, @Query("token") String token, Callback<CreatePatientResponse> cb);


    /**
     * changeOffice and addContact both answer with a plain string map rather than a typed model.
     */
    @POST("/lk2/orderApi/changeOffice")
    Map<String, String> changeOffice(@Query("orderId") String orderId, @Query("officeId") String officeId, @Query("token") String token);

    @POST("/lk2/orderApi/changeOffice")
    void changeOffice(@Query("orderId") String orderId, @Query("officeId") String officeId, @Query("token") String token, Callback<Map<String, String>> cb);


    @POST("/lk2/orderApi/addContact")
    Map<String, String> addContact(@Query("orderId") String orderId, @Query("contactId") String contactId, @Query("token") String token);

    @POST("/lk2/orderApi/addContact")
    void addContact(@Query("orderId") String orderId, @Query("contactId") String contactId, @Query("token") String token, Callback<Map<String, String>> cb);

    @GET("/lk2/orderApi/getOrder")
    void getOrder(@Query("token") String token, @Query("orderId") String orderId, Callback<OrderItem> cb);

    /**
     * Blocking only; no callback form of the order list is declared.
     */
    @GET("/lk2/orderApi/orders")
    List<OrderHistoryItem> getOrders(@Query("token") String token, @Query("country") String countryId);

    /**
     * The two cancel methods hit different endpoints and reply with different types: RespondStatus
     * here, a string map for cancelDraft.
     */
    @POST("/lk2/orderApi/cancelOrder")
    void cancelFinishedOrder(@Query("token") String token, @Query("orderId") String orderId, Callback<RespondStatus> callback);

    @POST("/lk2/orderApi/cancelDraft")
    void cancelUnfinishedOrder(@Query("token") String token, @Query("orderId") String orderId, Callback<Map<String, String>> callback);

}
