/*
 * Retrofit downloads of result PDFs as raw Response bodies delivered to ApiCallback. Each endpoint
 * comes as two overloads: one with a pdfIndex path segment, and one without it that uses a fixed
 * path segment instead. Token-based downloads live under /lk2/ and session-based ones under /p/.
 */
package ru.galleza.application.services.http.retrofit;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.galleza.application.services.http.ApiCallback;

public interface IRetrofitPdfService {



    /**
     * pdfIndex is an int path segment, so index 2 for inz X requests
     * /lk2/mobileApi/inzs/X/documents/2 with reqId and token as query values.
     */
    @Headers("Content-Type: charset=binary")
    @GET("/lk2/mobileApi/inzs/{inz}/documents/{pdfIndex}")
    void downloadPdf(@Path("inz") String inz, @Path("pdfIndex") int pdfIndex, @Query("reqId") String reqId, @Query("token") String token, ApiCallback<Response> cb);

    @Headers("Content-Type: charset=binary")
    @GET("/lk2/mobileApi/inzs/{inz}/singleDocument")
    void downloadPdf(@Path("inz") String inz, @Query("reqId") String reqId, @Query("token") String token, ApiCallback<Response> cb);


    /**
     * The argument named requisition is sent as sessionid and email as app, the same mapping
     * showResultDataBySession uses.
     */
    @Headers("Content-Type: charset=binary")
    @GET("/p/file/{inz}/{pdfIndex}")
    void downloadPdfByInz(@Path("inz") String inz,
                          @Path("pdfIndex") int pdfIndex,
                          @Query("sessionid") String requisition,
                          @Query("app") String email, ApiCallback<Response> cb);


    @Headers("Content-Type: charset=binary")
    @GET("/p/file/{inz}/__pdfs__")
    void downloadPdfByInz(@Path("inz") String inz,
                          @Query("sessionid") String requisition,
                          @Query("app") String email, ApiCallback<Response> cb);






}
