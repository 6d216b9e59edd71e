/*
 * Maps Retrofit failures to the Throwable Retrofit reports in their place, preferring the server's
 * own message. Network errors and failures without a response pass through unchanged. Otherwise
 * the body is first read as an ApiError. If that fails, the result is chosen by error kind and
 * HTTP status, using localized fallback strings from the app resources. The helpers return null
 * instead of throwing when a body cannot be read or parsed.
 */
package ru.galleza.application.http.error_events;

import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.utils.CopyStreamUtils;

public class GallezaErrorHandler implements ErrorHandler {
    /**
     * JSON key that parseErrorMsg looks up in an error body.
     */
    public static final String ERROR_FIELD = "error";

    @Override
    public Throwable handleError(RetrofitError e) {
        // This starts as the original error, so any branch that sets nothing returns it unchanged.
        Throwable result = e;

        // Network errors, no need to parse them.
        if (e.getKind() == RetrofitError.Kind.NETWORK || e.getResponse() == null){
            return result;
        }
        // Returns null if the body cannot be converted; an ApiError without a message also falls
        // through to the checks by kind and status.
        ApiError apiError = tryToParseApiError(e);
        if (apiError != null && apiError.getErrorMessage() != null ){
            result = new ru.galleza.application.http.ApiException(apiError.getErrorMessage());
        }else{
            if (e.getKind() == RetrofitError.Kind.CONVERSION ){
                // Conversion failures get the generic label text, with the original error kept as
                // the cause.
                String defaultMsg = GallezaApp.getContext().getString(R.string.default_label);
                e.getResponse();
                String errorMsg = null;

                if (errorMsg != null){
                    result = new ru.galleza.application.http.ApiException(errorMsg);
                }else{
                    result = new Throwable(defaultMsg, e);
                }
            }else{
                switch (e.getResponse().getStatus()) {

                    // For 200 and 201 the request itself succeeded, so the underlying cause, such
                    // as a failure while handling the response, is reported instead.
                    case 200:{
                        result = e.getCause();
                        break;
                    }
                    case 201:{
                        result = e.getCause();
                        break;
                    }
                    // For example, a 400 body of {"error":"Bad token"} gives "Bad token"; a body
                    // without that key gives the wrong-login text.
                    case 400: {
                        Response rsp = e.getResponse();
                        String msg = parseErrorMessage(rsp);
                        if (msg == null) {
                        	msg = GallezaApp.getContext().getString(R.string.wrong_login_or_password);
                        }
                        result = new Throwable(msg);
                        break;
                    }
                    // The 500 body is not read; the user always sees the fixed server-error text.
                    case 500:{
                        result = new Throwable(GallezaApp.getContext().getString(R.string.unexpected_server_error));
                        break;
                    }
                    // Other statuses use the body's "error" value as an ApiException when present,
                    // and otherwise the generic label text.
                    default :{
                    	String defaultMsg = GallezaApp.getContext().getString(R.string.default_label);
                    	Response response = e.getResponse();
                        String errorMsg = parseErrorMessage(response);
                        if(errorMsg != null){
                            result = new ru.galleza.application.http.ApiException(errorMsg);
                            break;
                        }
                        result = new Throwable(defaultMsg);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Any exception from conversion is swallowed, so the caller only has to check for null.
     */
    private ApiError tryToParseApiError(RetrofitError cause) {
        ApiError e = null;
        try {
            e = (ApiError)cause.getBodyAs(ApiError.class);
        } catch (Exception e1) {
            // Just ignore this exception
        }
        return e;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8 before looking up the "error" key.
     * A missing body, an I/O failure or malformed JSON all end in the catch and give null.
     */
    private String parseErrorMessage(Response response) {
        ByteArrayOutputStream bOs = new ByteArrayOutputStream();
        try {
            InputStream in = response.getBody().in();
            CopyStreamUtils.copy(in, bOs);
            byte[] bytes = bOs.toByteArray();
            bOs.close();
            String msg = new String(bytes, Charset.forName("UTF-8"));
            String errorMsg = parseErrorMsg(msg);
            if (errorMsg != null){
                return errorMsg;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Parse error message from JSON of format: {"error":"Service temporary unavailable."}
     * If message cannot be found, then null is returned
     */
    @Nullable
    public static String parseErrorMsg(String msg){
        // Gson returns null for an empty string or literal null, which falls through to return
        // null. Non-object JSON throws to the caller. A non-string value is returned through
        // toString.
        Map map = GsonUtilities.getGson().fromJson(msg, Map.class);
        if (map != null){
            Object errorMsg = map.get(ERROR_FIELD);
            if (errorMsg != null){
                return errorMsg.toString();
            }
        }
        return null;
    }
}
