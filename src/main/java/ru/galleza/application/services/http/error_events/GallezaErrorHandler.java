/*
 * Turns a failed Retrofit call into the Throwable the rest of the app sees. Network errors and
 * errors without a response pass through unchanged. Otherwise the body is first read as an
 * ApiError, and if that gives a message it becomes an ApiException, localized when it is the
 * login-not-found key. Failing that, the HTTP status picks the message, which is read from the
 * body's "error" JSON field where possible or taken from string resources.
 */
package ru.galleza.application.services.http.error_events;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.services.http.ApiException;
import ru.galleza.application.utils.CopyStreamUtils;

public class GallezaErrorHandler implements ErrorHandler {
    public static final String ERROR_FIELD = "error";
    public static final String LOGIN_NOT_FOUND_KEY = "login not found";

    private Map<String, String> localizedErrorList;

    public GallezaErrorHandler() {
        Context context = GallezaApp.getContext();
        localizedErrorList = new HashMap<>();
        localizedErrorList.put(LOGIN_NOT_FOUND_KEY, context.getString(R.string.login_not_found));
    }

    @Override
    public Throwable handleError(RetrofitError errors) {
        if (errors.getKind() == RetrofitError.Kind.NETWORK) {
            return errors;
        }
        if (errors.getResponse() == null) {
            return errors;
        }
        ApiError apiError = tryToParseApiError(errors);
        if (apiError != null && apiError.getErrorMessage() != null) {

            // With the one entry the constructor adds, a message equal to "login not found" is
            // replaced by its localized text, and any other message is kept as sent.
            for (Map.Entry<String, String> item : localizedErrorList.entrySet()) {
                String localizedMessage = item.getValue();
                if (LOGIN_NOT_FOUND_KEY.equals(apiError.getErrorMessage())) {
                    apiError.setErrorMessage(localizedMessage);
                    break;
                }
            }

            return new ApiException(apiError.getErrorMessage());
        } else {
            // A CONVERSION error whose body gave no ApiError gets the generic label, with the
            // original error kept as its cause.
            if ((errors.getKind() == RetrofitError.Kind.CONVERSION)) {
                String message_0 = GallezaApp.getContext().getString(R.string.default_label);
                return new Throwable(message_0, errors);
            }
            switch (errors.getResponse().getStatus()) {
                // For the success statuses the underlying cause is returned as it is.
                case 201: {
                    return errors.getCause();
                }
                case 200: {
                    return errors.getCause();
                }
                case 400: {
                    // A 400 body such as {"error":"wrong code"} yields "wrong code". An unreadable
                    // body or a missing field falls back to the wrong-login text.
                    String errorMessage = parseErrorMessage(errors.getResponse());
                    if (errorMessage == null) {
                        errorMessage = GallezaApp.getContext().getString(R.string.wrong_login_or_password);
                    }
                    return new Throwable(errorMessage);
                }
                case 404:
                    String errorMessage = GallezaApp.getContext().getString(R.string.default_label);
                    return new ApiException(errorMessage);
                case 500:
                    return new Throwable(GallezaApp.getContext().getString(R.string.unexpected_server_error));
                default:
                    String e = GallezaApp.getContext().getString(R.string.default_label);
                    // Other statuses become an ApiException only when the body has an "error"
                    // field. Otherwise they become a plain Throwable with the generic label.
                    String msg = parseErrorMessage(errors.getResponse());
                    if (msg != null) {
                        return new ApiException(msg);
                    }
                    return new Throwable(e);
            }
        }
    }

    private ApiError tryToParseApiError(RetrofitError errors) {
        ApiError apiError = null;
        try {
            // Any exception while parsing the body, such as a non-JSON body, leaves apiError null
            // and sends the caller to the status-based branch.
            apiError = (ApiError) errors.getBodyAs(ApiError.class);
        } catch (Exception e) {
            // nothing to do, apiError cannot be parsed
        }
        return apiError;
    }

    private String parseErrorMessage(Response response) {
        String errorMsg = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            CopyStreamUtils.copy(response.getBody().in(), out);
            byte[] msgByte = out.toByteArray();
            out.close();
            // The body is decoded as UTF-8 whatever charset the response declares. Any failure
            // while reading or parsing returns null.
            String msgSrc = new String(msgByte, Charset.forName("UTF-8"));
            errorMsg = parseErrorMsg(msgSrc);
        } catch (Exception e) {
            // ignored
        }
        return errorMsg;
    }

    /**
     * By default, error message is stored in JSON in field "error".
     */
    public static String parseErrorMsg(String errorMessage) {
        Gson gson = GsonUtilities.getGson();
        // Gson returns null for empty input, which leaves the message null. Input that is not JSON
        // throws from here, and parseErrorMessage catches that.
        Map<String, Object> map = gson.fromJson(errorMessage, Map.class);
        String msg = null;
        if (map != null) {
            Object msgObj = map.get(ERROR_FIELD);
            if (msgObj != null) msg = msgObj.toString();
        }
        return msg;
    }
}
