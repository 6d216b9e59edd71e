/*
 * Sends HTTP requests to the API host through Apache HttpClient and keeps every result and
 * credential in static fields. Each request builds a fresh client but shares one cookie store and
 * one HttpContext, so server cookies carry over between calls. The send methods leave the response
 * body in a shared buffer that the parse methods (token, session id, JSON object or array, raw
 * text) then read, so a parse must follow its own send with no other send in between.
 */
package ru.galleza.application.utils;

import ru.galleza.application.services.http.ApiHosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPQueries {
    /**
     * Prefixed to every uri by streamGetRequest, even one that is already absolute.
     */
    public static final String DOMAIN = ApiHosts.host("https://account.example/");
    /**
     * Prefixed only to uris that do not start with "http", in the POST and GET helpers and the URL
     * builders.
     */
    public static final String HTTP_DOMAIN = ApiHosts.host("https://account.example/");

    /**
     * Guards the lazy creation of the shared cookie store and HttpContext.
     */
    private static Object lock = new Object();

    /**
     * Status codes written by the make methods; 0, which tokenStatus and sessionIdStatus hold at
     * start and after clearValues, equals Authorization_Successful.
     */
    public static final int Authorization_Successful = 0;
    public static final int Authorization_Incorrect = -1;
    public static final int Authorization_No_Connection = -2;

    /**
     * Body of the latest sendPostRequest or sendGetRequest, with line breaks dropped; null when
     * nothing was received, the request threw before reading, or the buffer was cleared.
     */
    private static StringBuilder sb;
    /**
     * Set by the parse methods: true unless the last parse produced a usable result.
     */
    private static boolean error;

    private static BasicHttpContext contextInstance;
    private static CookieStore cStore;
    private static String token;
    private static int tokenStatus;

    private static String userAgent;

    private static String sessionId;
    private static int sessionIdStatus;

    private static CookieStore getCookieInstance() {
        synchronized (lock) {
            if (cStore == null) {
                cStore = new BasicCookieStoreWrapper();
            }
        }
        return cStore;
    }

    /**
     * Resets the credentials, buffer, error flag and cached user agent, but keeps the cookie store
     * and HttpContext, so cookies survive this call.
     */
    public static void clearValues() {
        token = null;
        tokenStatus = 0;
        sessionId = null;
        sessionIdStatus = 0;
        sb = null;
        error = false;
        userAgent = null;
    }

    public static boolean hasToken() {
        return (token != null && token.length() > 0);
    }

    public static void setSessionId(String sessionId) {
        HTTPQueries.sessionId = sessionId;
    }

    /**
     * Posts params as a UTF-8 form to uri, or to HTTP_DOMAIN plus uri when uri is relative, and
     * stores the body in sb. Every exception is only printed, so after a failure sb is null or
     * holds whatever was read before the error.
     */
    public static void sendPostRequest(String uri, List<NameValuePair> params) {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());

        String url = uri;

        if (!url.startsWith("http")) {
            url = HTTP_DOMAIN + uri;
        }

        HttpPost post = new HttpPost(url);

        sb = null;
        HttpContext httpContext = initContext(client);

        try {
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            post.addHeader("User Agent", getUserAgent());
            HttpResponse response = client.execute(post, httpContext);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                sb = new StringBuilder();
                InputStream stream = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                String line = null;
                while((line = reader.readLine()) != null){
                    sb.append(line);
                }

                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The token is appended as-is, so uri must already end with "?" or "&": for "file?" and token
     * abc the request goes to DOMAIN + "file?token=abc".
     */
    public static InputStream streamGetRequestWithToken(String uri, String fileName) {
        return streamGetRequest(uri + "token=" + token, fileName);
    }

    public static InputStream streamGetRequestWithSessionId(String uri, String fileName) {
        return streamGetRequest(uri + "sessionid=" + sessionId + "&app=android-app-v3.0", fileName);
    }

    /**
     * Returns the raw response stream, which the caller must read and close, or null when
     * executing or opening the entity throws an IOException; sb is not touched.
     */
    public static InputStream streamGetRequest(String uri, String fileName) {
        InputStream stream = null;
        DefaultHttpClient client = new DefaultHttpClient();

        String url = DOMAIN + uri;
        HttpGet get = new HttpGet(url);
        get.addHeader("User Agent", getUserAgent());


        get.addHeader("Content-Transfer-Encoding", "binary");
        get.addHeader("Content-Type", "application/octet-stream");
        get.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        HttpContext httpContext = initContext(client);

        try {
            HttpResponse response = client.execute(get, httpContext);
            stream = response.getEntity().getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * Adds the token to the caller's list, so the list must be mutable and still holds the extra
     * entry after the call.
     */
    public static void sendPostRequestWithToken(String uri, List<NameValuePair> params) {
        params.add(new BasicNameValuePair("token", token));
        sendPostRequest(uri, params);
    }

    /**
     * Unlike sendPostRequestWithToken, this puts the token in the URL, so uri must end with "?" or
     * "&".
     */
    public static void sendPostRequestWithTokenInUrl(String uri, List<NameValuePair> params) {
        sendPostRequest(uri + "token=" + token , params);
    }

    /**
     * Follows the same flow as sendPostRequest, but as a GET that asks for gzip. The body is
     * unzipped when the response declares gzip encoding and is always decoded as UTF-8 before it
     * is stored in sb.
     */
    public static void sendGetRequest(String uri) {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());

        String url = uri;

        if (!url.startsWith("http")) {
            url = HTTP_DOMAIN + uri;
        }

        HttpGet get = new HttpGet(url);
        get.addHeader("User Agent", getUserAgent());
        get.addHeader("Accept-Encoding", "gzip");

        sb = null;

        HttpContext httpContext = initContext(client);

        try {
            HttpResponse response = client.execute(get, httpContext);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream stream = entity.getContent();

                if (stream != null) {
                    if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
                        stream = new GZIPInputStream(stream);
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    sb = new StringBuilder();

                    String line = null;
                    while((line = reader.readLine()) != null){
                        sb.append(line);
                    }

                    stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the shared cookie store to both the new client and the shared context, so cookies
     * set by one request are sent with the next.
     */
    private static HttpContext initContext(DefaultHttpClient client) {
        CookieStore cStore = getCookieInstance();
        client.setCookieStore(cStore);
        HttpContext httpContext = getContextInstance();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cStore);

        return httpContext;
    }

    private static BasicHttpContext getContextInstance() {
        synchronized (lock) {
            if (contextInstance == null) {
                contextInstance = new BasicHttpContext();
            }
        }
        return contextInstance;
    }

    /**
     * Streams the body instead of buffering it: returns a UTF-8 reader, unzipped when the response
     * is gzip, which the caller must read and close. Returns null when there is no entity or
     * stream or when the request throws, and leaves sb unchanged.
     */
    public static BufferedReader sendGETRequest(String uri) {
        DefaultHttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());

        String url = uri;

        if (!url.startsWith("http")) {
            url = HTTP_DOMAIN + uri;
        }

        HttpGet get = new HttpGet(url);
        get.addHeader("User Agent", getUserAgent());
        get.addHeader("Accept-Encoding", "gzip");

        HttpContext httpContext = initContext(client);

        try {
            HttpResponse response = client.execute(get, httpContext);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream stream = entity.getContent();
                if (stream != null) {
                    if (entity.getContentEncoding() != null && "gzip".equalsIgnoreCase(entity.getContentEncoding().getValue())) {
                        stream = new GZIPInputStream(stream);
                    }
                    return new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void sendGetRequestWithToken(String uri) {
        sendGetRequest(uri + "token=" + token);
    }

    public static void sendGetRequestWithSessionId(String uri) {
        sendGetRequest(uri + "sessionid=" + sessionId + "&app=android-app-v3");
    }

    /**
     * Only builds the URL and sends nothing; the same relative-uri and trailing "?" or "&" rules
     * apply.
     */
    public static String getUrlWithToken(String uri) {
        String url = uri;

        if (!url.startsWith("http")) {
            url = HTTP_DOMAIN + uri;
        }
        return (url + "token=" + token);
    }

    public static String getUrlWithSessionId(String uri) {
        String url = uri;

        if (!url.startsWith("http")) {
            url = HTTP_DOMAIN + uri;
        }
        return (url + "sessionid=" + sessionId + "&app=android-app-v3");
    }

    /**
     * Reads the login response from sb. A null sb gives Authorization_No_Connection; an object
     * with a "token" key stores that token and gives Authorization_Successful; an object without
     * the key clears the token and gives Authorization_Incorrect; unparsable text gives
     * Authorization_Incorrect and keeps the old token. For example, {"token":"abc"} sets token to
     * abc and error to false.
     */
    public static void makeTokenByEmailLogin(){
        error = true;
        if (sb == null) {
            tokenStatus = Authorization_No_Connection;
            return;
        }
        try {
            JSONObject object = new JSONObject(sb.toString());
            if (object.has("token")) {
                token = object.getString("token");
                tokenStatus = Authorization_Successful;
                error = false;
            } else {
                token = null;
                tokenStatus = Authorization_Incorrect;
                error = true;
            }
        } catch (JSONException e) {
            tokenStatus = Authorization_Incorrect;
            error = true;
            e.printStackTrace();
        }
    }

    /**
     * Sets the token directly as a successful login, without reading sb or changing the error
     * flag.
     */
    public static void makeTokenByEmailLogin(String str){
        token = str;
        tokenStatus = Authorization_Successful;
    }

    /**
     * Applies the same rules to sb as makeTokenByEmailLogin().
     */
    public static void makeTokenBySocialLogin(){
        error = true;
        if (sb == null) {
            tokenStatus = Authorization_No_Connection;
            return;
        }
        try {
            JSONObject object = new JSONObject(sb.toString());
            if (object.has("token")) {
                token = object.getString("token");
                tokenStatus = Authorization_Successful;
                error = false;
            } else {
                token = null;
                tokenStatus = Authorization_Incorrect;
                error = true;
            }
        } catch (JSONException e) {
            tokenStatus = Authorization_Incorrect;
            error = true;
            e.printStackTrace();
        }
    }

    public static void setToken(String str){
        token = str;
    }

    public static int getTokenStatus(){
        return tokenStatus;
    }

    /**
     * A missing "sessionid" key makes getString throw, so that case also ends as
     * Authorization_Incorrect with sessionId unchanged.
     */
    public static void makeSessionId(){
        error = true;
        if (sb == null) {
            sessionIdStatus = Authorization_No_Connection;
            return;
        }
        try {
            JSONObject object = new JSONObject(sb.toString());
            sessionId = object.getString("sessionid");
            sessionIdStatus = Authorization_Successful;
            error = false;
        } catch (JSONException e) {
            sessionIdStatus = Authorization_Incorrect;
            error = true;
            e.printStackTrace();
        }
    }

    public static int getSessionIdStatus(){
        return sessionIdStatus;
    }

    public static void clearBuffer(){
        sb = null;
    }

    /**
     * True only for null; an empty response body still counts as present.
     */
    public static boolean isBufferEmpty(){
        return sb == null;
    }

    public static boolean hasErrorOccured(){ return error; }

    /**
     * Parses sb as a JSON array. Returns null with error true when sb is null, when the body
     * starts with {"error":, or when parsing fails; error becomes false only after a successful
     * parse.
     */
    public static JSONArray getJSONArray(){
        error = true;
        if (sb != null) {
            String str = sb.toString();
            if (str.startsWith("{\"error\":")) {
                LogUtils.i("*******", str);
                error = true;
                return null;
            }
            JSONArray o = null;
            try {
                error = false;
                o = new JSONArray(str);
            } catch (JSONException e) {
                error = true;
                e.printStackTrace();
            }
            return o;
        }
        return null;
    }

    /**
     * Parses sb as a JSON object. A body starting with "<" is logged and gives null. A body
     * starting with {"error": is returned parsed but leaves error true, so callers must check
     * hasErrorOccured, not null, to tell failure from success.
     */
    public static JSONObject getJSONObject(){
        error = true;
        if (sb != null) {
            String str = sb.toString();

            if (str.startsWith("<")) {
                error = true;
                // log the markup response in 3000-character chunks
                int length = str.length() / 3000;
                for (int i = 0; i < length; i++) {
                    LogUtils.i("**************", str.substring(i * 3000, (i+1) * 3000));
                }

                if (str.length() % 3000 > 0) {
                    LogUtils.i("**************", str.substring(length * 3000));
                }
                return null;
            }

            if (str.startsWith("{\"error\":")) {
                error = true;
                JSONObject o = null;
                try {
                    o = new JSONObject(str);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return o;
            }
            JSONObject o = null;
            try {
                error = false;
                o = new JSONObject(str);
            } catch (JSONException e) {
                error = true;
                e.printStackTrace();
            }
            return o;
        }
        return null;
    }

    public static String getRequestResult() {
        return sb == null ? null : sb.toString();
    }

    /**
     * Caches the http.agent system property; when the property is unset, the null result is not
     * cached and the lookup runs again on the next call.
     */
    public static String getUserAgent(){
        if (userAgent == null) {
            userAgent = System.getProperty("http.agent");
        }
        return userAgent;
    }
}
