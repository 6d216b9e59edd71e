/*
 * Posts doctor appointment requests and fetches entries by id, both asynchronously through
 * Callbacks.
 */
package ru.galleza.application.http.retrofit;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.mime.TypedString;

import ru.galleza.application.model.api.DoctorRequestResult;
import ru.galleza.application.model.api.VndInfo;

public interface IRetrofitVndService {
    /**
     * The TypedString body is sent verbatim under a form-urlencoded content type, so the caller
     * must supply an already encoded string.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8;")
    @POST("/vnd/appoint/")
    void sendDoctorRequest(@Header("Set-Cookie") String token, @Body TypedString data, Callback<DoctorRequestResult> response);

    @GET("/data/1/collection/vnd/{id}?debug=1")
    void getVndInfo(@Path("id") String id, Callback<VndInfo> response);
}
