/*
 * Downloads result documents as raw Responses handed to an ApiCallback, so the body is passed
 * through unconverted for the caller to read. Token-based calls sit under /lk2/mobileApi and
 * session-based ones under /p/file. Each family is overloaded with and without a document index.
 */
package ru.galleza.application.http.retrofit;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.galleza.application.http.ApiCallback;

public interface IRetrofitPdfService {
    @GET("/lk2/mobileApi/inzs/{inz}/documents/{pdfIndex}")
    @Headers("Content-Type: charset=binary")
    void downloadPdf(@Path("inz") String inz, @Path("pdfIndex") int pdfIndex, @Query("reqId") String reqId, @Query("token") String token, ApiCallback<Response> response);

    /**
     * Without an index, the singleDocument path is requested instead of documents/{pdfIndex}.
     */
    @GET("/lk2/mobileApi/inzs/{inz}/singleDocument")
    @Headers("Content-Type: charset=binary")
    void downloadPdf(@Path("inz") String inz, @Query("reqId") String reqId, @Query("token") String token, ApiCallback<Response> response);

    @GET("/p/file/{inz}/{pdfIndex}")
    @Headers("Content-Type: charset=binary")
    void downloadPdfByInz(@Path("inz") String inz, @Path("pdfIndex") int pdfIndex, @Query("sessionid") String sessionId, @Query("app") String apiLevel, ApiCallback<Response> response);

    /**
     * Without an index, the fixed __pdfs__ segment takes the place of the index in the path.
     */
    @GET("/p/file/{inz}/__pdfs__")
    @Headers("Content-Type: charset=binary")
    void downloadPdfByInz(@Path("inz") String inz, @Query("sessionid") String sessionId, @Query("app") String apiLevel, ApiCallback<Response> response);
}
