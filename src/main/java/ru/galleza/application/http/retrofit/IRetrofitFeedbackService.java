/*
 * Posts a question to the feedback endpoint as a form-encoded body built from the given map, and
 * returns the raw Response to the Callback.
 */
package ru.galleza.application.http.retrofit;

import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface IRetrofitFeedbackService {
    @FormUrlEncoded
    @POST("/mobil_insert.php")
    void sendQuestion(@FieldMap Map<String, String> parameters, Callback<Response> response);
}
