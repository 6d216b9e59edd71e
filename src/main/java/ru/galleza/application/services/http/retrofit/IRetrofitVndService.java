/*
 * Retrofit calls that fetch vnd info by id and post a doctor request with cookies supplied by the
 * caller.
 */
package ru.galleza.application.services.http.retrofit;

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
    @GET("/data/1/collection/vnd/{id}?debug=1")
    void getVndInfo(@Path("id") String vndId, Callback<VndInfo> cb);

    /**
     * The body is a raw TypedString, so the caller encodes the form itself, and the Cookie header
     * value is sent exactly as passed.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8;")
    @POST("/vnd/appoint/")
    void sendDoctorRequest(@Header("Cookie") String cookies,@Body TypedString body, Callback<DoctorRequestResult> cb);

}
