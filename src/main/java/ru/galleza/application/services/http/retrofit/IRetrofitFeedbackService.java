/*
 * Posts a question as a form-encoded body built from the map's key-value pairs, and hands the raw
 * Retrofit Response to the callback.
 */
package ru.galleza.application.services.http.retrofit;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface IRetrofitFeedbackService {

    @FormUrlEncoded
    @POST("/mobil_insert.php")
    void sendQuestion(@FieldMap Map<String, String> data, Callback<Response> callback);
}
