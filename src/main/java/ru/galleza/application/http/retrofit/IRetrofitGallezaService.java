/*
 * Retrofit endpoints for the main service: login, registration and password recovery under
 * /sp/mobileApi; results, profile and owner data under /lk2/mobileApi; and session-based calls
 * under /p. Methods that take a Callback run asynchronously, and methods that return a value block
 * the calling thread. Most /lk2 calls identify the user by a token sent as a query or form field.
 */
package ru.galleza.application.http.retrofit;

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
import ru.galleza.application.model.api.profile.Profile;
import ru.galleza.application.model.api.profile.ResultListItemResponse;

public interface IRetrofitGallezaService {
    @GET("/lk2/mobileApi/getConfiguration")
    Configuration getConfiguration(@Query("token") String token, @Query("country") int country);

    /**
     * Form-encoded POST: every map entry becomes a body field, so the caller decides which
     * registration fields are sent.
     */
    @FormUrlEncoded
    @POST("/sp/mobileApi/createUserByPassword")
    void registrationUseEmail(@FieldMap Map<String, String> parameters, Callback<RegistrationFeedback> response);

    /**
     * Unlike the form posts, this POST sends the map entries as URL query parameters and has no
     * form body.
     */
    @POST("/lk2/mobileApi/setPostNotificationToken")
    void setPushNotification(@QueryMap Map<String, String> parameters, Callback<Request> response);

    @FormUrlEncoded
    @POST("/sp/mobileApi/restorePasswordRequest")
    void restorePassword(@FieldMap Map<String, String> parameters, Callback<RestorePasswordFeedback> response);

    @FormUrlEncoded
    @POST("/sp/mobileApi/restorePasswordConfirmation")
    void confirmPassword(@FieldMap Map<String, String> parameters, Callback<ResultFeedback> response);

    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByVKontakte")
    void loginByVK(@FieldMap Map<String, String> parameters, Callback<SocAuthResuls> response);

    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByFacebook")
    void loginByFB(@FieldMap Map<String, String> parameters, Callback<SocAuthResuls> response);

    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByOdnoklassniki")
    void loginByOK(@FieldMap Map<String, String> parameters, Callback<SocAuthResuls> response);

    /**
     * Password login. Its AuthFeedback type is shared with signInBySession and confirmCode2Fa, so
     * one handler shape fits all three.
     */
    @FormUrlEncoded
    @POST("/sp/mobileApi/loginByPassword")
    void signInByCredentials(@FieldMap Map<String, String> parameters, Callback<AuthFeedback> response);

    /**
     * Session login is a GET whose map entries are appended to the query string.
     */
    @GET("/p/sign-in.json")
    void signInBySession(@QueryMap Map<String, String> parameters, Callback<AuthFeedback> response);

    /**
     * The inz value fills the {inzId} path segment, and the map is sent as form fields.
     */
    @FormUrlEncoded
    @POST("/lk2/inzs/{inzId}")
    void addResult(@Path("inzId") String inz, @FieldMap Map<String, String> parameters, Callback<ResultFeedback> response);

    /**
     * Session-based result lookup. The app query carries the apiLevel value, and the response type
     * ResultShow is the same one showResultDataByUser returns.
     */
    @GET("/p/requisition.json")
    void showResultDataBySession(@Query("sessionid") String sessionId, @Query("ID") String ID, @Query("app") String apiLevel, Callback<ResultShow> response);

    @GET("/lk2/mobileApi/inzsIndex")
    void showResultsList(@Query("token") String authHash, Callback<ResultListItemResponse> response);

    @GET("/lk2/mobileApi/inzs/{inz}/")
    void showResultDataByUser(@Path("inz") String inz, @Query("token") String authHash, @Query("reqId") String reqId, Callback<ResultShow> response);

    @GET("/lk2/mobileApi/inzShowDynamic/{inz}")
    void isNeedShowDynamic(@Path("inz") String inz, @Query("reqId") String authHash, @Query("token") String reqId, Callback<DynamicShowResult> response);

    @GET("/lk2/mobileApi/inzs/{inz}/dynamics")
    void showResultDataDynamic(@Path("inz") String inz, @Query("reqId") String authHash, @Query("token") String reqId, Callback<DynamicData> response);

    /**
     * Here reqId is a path segment, not a query parameter as in the inzs calls.
     */
    @GET("/lk2/mobileApi/inzsShow/{reqId}")
    void getUserData(@Path("reqId") String reqId, @Query("token") String token, Callback<ResultShowShort> response);

    /**
     * Same endpoint as getProfile below: this one runs asynchronously, while getProfile blocks and
     * returns the Profile.
     */
    @GET("/lk2/mobileApi/profile")
    void getUserProfile(@Query("token") final String token, Callback<Profile> callback);

    @GET("/lk2/mobileApi/profile")
    Profile getProfile(@Query("token") String token);

    /**
     * The country is sent as a String here, while getConfiguration takes it as an int.
     */
    @GET("/lk2/mobileApi/loyaltyProgram")
    void loyaltyProgram(@Query("token") String token, @Query("country") String countyId, Callback<LoyaltyProgramResponse> callback);

    /**
     * Blocking overload of getAvailableOwners; the Callback overload below calls the same endpoint
     * asynchronously.
     */
    @GET("/lk2/mobileApi/getAvailableOwners")
    OwnerDataResponse getAvailableOwners(@Query("token") String token);

    @GET("/lk2/mobileApi/getAvailableOwners")
    void getAvailableOwners(@Query("token") String token, Callback<OwnerDataResponse> callback);

    @FormUrlEncoded
    @POST("/lk2/mobileApi/switchOwner")
    void switchOwner(@Field("token") String contactId, @Field("contactId") String token, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/lk2/mobileApi/phoneConfirm")
    void phoneConfirm(@Field("token") String contactId, @Field("contactId") String phone, @Field("code") String code, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/lk2/mobileApi/emailConfirm")
    void emailConfirm(@Field("token") String contactId, @Field("contactId") String email, Callback<Response> callback);

    /**
     * Form-posts the map to loginBy2faCode, and the answer is parsed as AuthFeedback, as for a
     * password login.
     */
    @FormUrlEncoded
    @POST("/sp/mobileApi/loginBy2faCode")
    void confirmCode2Fa(@FieldMap Map<String, String> parameters, Callback<AuthFeedback> callback);


}
