/*
 * Retrofit declarations for the main backend. They cover results viewed by session or by account
 * token, profile and owner data, result dynamics, loyalty, push registration and configuration.
 * They also cover the login, registration, password-restore and contact-confirmation calls. Most
 * methods are asynchronous and deliver through a Callback. getProfile and getConfiguration return
 * directly and block the calling thread. Session result access lives under /p/, most /lk2/ calls
 * carry a token, and the /sp/ calls send their fields as a form map.
 */
package ru.galleza.application.services.http.retrofit;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

import ru.galleza.application.model.api.AuthFeedback;
import ru.galleza.application.model.api.DynamicData;
import ru.galleza.application.model.api.DynamicShowResult;
import ru.galleza.application.model.api.RegistrationFeedback;
import ru.galleza.application.model.api.RestorePasswordFeedback;
import ru.galleza.application.model.api.ResultFeedback;
import ru.galleza.application.model.api.ResultShow;
import ru.galleza.application.model.api.ResultShowShort;
import ru.galleza.application.model.api.SocAuthResuls;
import ru.galleza.application.model.api.loyalty.LoyaltyProgramResponse;
import ru.galleza.application.model.api.profile.Configuration;
import ru.galleza.application.model.api.profile.OwnerDataResponse;
import ru.galleza.application.model.api.profile.PatientResultsResponse;
import ru.galleza.application.model.api.profile.Profile;
import ru.galleza.application.model.api.profile.ResultListItemResponse;

public interface IRetrofitGallezaService {

    /**
     * The ID query is filled from requisition and the app query from the email argument.
     */
    @GET("/p/requisition.json")
    void showResultDataBySession(@Query("sessionid") String sessionId, @Query("ID") String requisition, @Query("app") String email, Callback<ResultShow> cb);

    @GET("/lk2/mobileApi/inzsIndex")
    void showResultsList(@Query("token") String token, Callback<ResultListItemResponse> callback);

    @GET("/lk2/mobileApi/profile")
    void getUserProfile(@Query("token") String token, Callback<Profile> callback);

    /**
     * Same endpoint as getUserProfile, but blocking: it returns the Profile itself instead of
     * calling back.
     */
    @GET("/lk2/mobileApi/profile")
    Profile getProfile(@Query("token") String token);

    @GET("/lk2/mobileApi/getAvailableOwners")
    void getAvailableOwners(@Query("token") String token, Callback<OwnerDataResponse> callback);

    @GET("/lk2/mobileApi/getPatientResults")
    void getPatientResults(@Query("token") String token, Callback<PatientResultsResponse> callback);

    /**
     * Token and contactId are form fields here, so the token travels in the request body, not the
     * query string.
     */
    @FormUrlEncoded
    @POST("/lk2/mobileApi/switchOwner")
    void switchOwner(@Field("token") String token, @Field("contactId") String contactId, Callback<Response> callback);

    /**
     * The inz is a path segment and reqId and token are query values, so inz A1 requests
     * /lk2/mobileApi/inzs/A1/dynamics?reqId=...&token=....
     */
    @GET("/lk2/mobileApi/inzs/{inz}/dynamics")
    void showResultDataDynamic(@Path("inz") String inz, @Query("reqId") String reqId, @Query("token") String token, Callback<DynamicData> callback);

    @GET("/lk2/mobileApi/inzsShow/{reqId}")
    void getUserData(@Path("reqId") String reqId, @Query("token") String token, Callback<ResultShowShort> callback);

    /**
     * The trailing slash is part of the path, and the order inz, token, reqId differs from the
     * neighbouring dynamics calls; ResultDatasByUser follows this order.
     */
    @GET("/lk2/mobileApi/inzs/{inz}/")
    void showResultDataByUser(@Path("inz") String inz, @Query("token") String token, @Query("reqId") String reqId, Callback<ResultShow> callback);


    /**
     * GetNeedShowDynamic calls this only when its event has a reqId; without one it answers false
     * and sends no request.
     */
    @GET("/lk2/mobileApi/inzShowDynamic/{inz}")
    void isNeedShowDynamic(@Path("inz") String inz, @Query("reqId") String reqId, @Query("token") String token, Callback<DynamicShowResult> callback);

    /**
     * The argument named loyaltyProgram is sent as the country query value.
     */
    @GET("/lk2/mobileApi/loyaltyProgram")
    void loyaltyProgram(@Query("token") String token, @Query("country") String loyaltyProgram, Callback<LoyaltyProgramResponse> callback);

    /**
     * POST without a form body: each entry of params goes into the query string.
     */
    @POST("/lk2/mobileApi/setPostNotificationToken")
    void setPushNotification(@QueryMap Map<String, String> params, Callback<Request> callback);

    /**
     * Blocking call; the int appId is sent as the country query value.
     */
    @GET("/lk2/mobileApi/getConfiguration")
    Configuration getConfiguration(@Query("token") String token, @Query("country") int appId);

    /**
     * The path inz comes from anonymousInz, and every other value travels in the form field map;
     * there is no separate token argument.
     */
    @FormUrlEncoded
    @POST("/lk2/inzs/{inzId}")
    void addResult(@Path("inzId") String anonymousInz, @FieldMap Map<String, String> body, Callback<ResultFeedback> cb);

    /**
     * Session sign-in sends its map as GET query values, while the password and social logins
     * below POST their maps as form fields.
     */
    @GET("/p/sign-in.json")
    void signInBySession(@QueryMap Map<String, String> params, Callback<AuthFeedback> callback);

    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByPassword")
    void signInByCredentials(@FieldMap Map<String, String> params, Callback<AuthFeedback> callback);

    /**
     * The three social logins share SocAuthResuls as their reply type, the same type
     * VKAuthorizedEvent carries.
     */
    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByVKontakte")
    void loginByVK(@FieldMap Map<String, String> params, Callback<SocAuthResuls> callback);

    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByOdnoklassniki")
    void loginByOK(@FieldMap Map<String, String> params, Callback<SocAuthResuls> callback);

    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByFacebook")
    void loginByFB(@FieldMap Map<String, String> params, Callback<SocAuthResuls> callback);

    @FormUrlEncoded
    @POST("/sp/mobileApi/createUserByPassword")
    void registrationUseEmail(@FieldMap Map<String, String> params, Callback<RegistrationFeedback> regFeedback);

    /**
     * restorePassword and confirmPassword hit the request and confirmation endpoints and reply
     * with different types, RestorePasswordFeedback and ResultFeedback.
     */
    @FormUrlEncoded
    @POST("/sp/mobileApi/restorePasswordRequest")
    void restorePassword(@FieldMap Map<String, String> params, Callback<RestorePasswordFeedback> feedback);

    @FormUrlEncoded
    @POST("/sp/mobileApi/restorePasswordConfirmation")
    void confirmPassword(@FieldMap Map<String, String> params, Callback<ResultFeedback> feedback);

    @FormUrlEncoded
    @POST("/lk2/mobileApi/emailConfirm")
    void emailConfirm(@Field("token") String token, @Field("contactId") String contactId, Callback<Response> callback);

    /**
     * Sends the same token and contactId pair as emailConfirm, plus a code field.
     */
    @FormUrlEncoded
    @POST("/lk2/mobileApi/phoneConfirm")
    void phoneConfirm(@Field("token") String token, @Field("contactId") String contactId, @Field("code") String code, Callback<Response> callback);

    /**
     * Replies with the same AuthFeedback type as signInByCredentials and signInBySession.
     */
    @FormUrlEncoded
    @POST("/sp/mobileApi/loginBy2faCode")
    void confirmCode2Fa(@FieldMap Map<String, String> authBody, Callback<AuthFeedback> callback);
}
