/*
 * Base for Retrofit-backed services that listen on an Otto bus. The constructor first calls the
 * subclass's buildUrl, which sets the shared static serverAddr. It then builds the RestAdapter
 * with that endpoint, a Gson converter, an OkHttp client with cookies and 30-second timeouts, a
 * User-Agent interceptor, a custom error handler and logging. Only after that is the instance
 * registered on the bus. Because serverAddr is static, the address a new adapter uses is whatever
 * buildUrl wrote just before it.
 */
package ru.galleza.application.http;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidApacheClient;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.http.error_events.GallezaErrorHandler;

public abstract class AbstractApiDataService {

    /**
     * Log file on external storage, used only when file logging is requested; it is created with
     * its parent folders on first use.
     */
    public static final File logFile =
            new File(Environment.getExternalStorageDirectory(), "medlab/network.log");
    protected final Bus eventBus;
    /**
     * Shared by all subclasses and written by buildUrl right before each adapter is built.
     */
    protected static String serverAddr;
    /**
     * Filled lazily by getUserAgent from the http.agent system property.
     */
    protected static String userAgent = null;
    protected RestAdapter restAdapter;

    public AbstractApiDataService(Bus eBus) {
        this(eBus, false);
    }

    /**
     * buildUrl must run before buildRestAdapter, because setEndpoint reads serverAddr at build
     * time.
     */
    public AbstractApiDataService(Bus eBus, boolean needFileLogging) {
        buildUrl();
        buildRestAdapter(needFileLogging);
        // Registration comes last, so restAdapter already exists when subscriber methods start
        // receiving events.
        eBus.register(this);
        eventBus = eBus;
    }

    protected abstract void buildUrl();

    protected void buildRestAdapter(boolean needFileLogging) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(serverAddr);
        setupBuilder(builder, needFileLogging, getOKHTTPClient());
        restAdapter = builder.build();
    }

    public void setupBuilder(RestAdapter.Builder builder, boolean needFileLogging, Client client) {
        //set gson to restAdapter
        Gson gson = GsonUtilities.getGson();
        builder.setConverter(new GsonConverter(gson));
        builder.setClient(client);
        setupInterceptor(builder);
        builder.setErrorHandler(new GallezaErrorHandler());

        initLogs(builder, needFileLogging);
    }

    protected RestAdapter.Builder initLogs(RestAdapter.Builder builder, boolean needFileLogging) {
        // logcat truncates long lines, so messages are written in chunks
        final RestAdapter.Log androidLog = new RestAdapter.Log() {
            // Chunking example: a 1000-character message is logged as one chunk, and a
            // 2500-character message as chunks of 1000, 1000 and 500.
            int LOG_CHUNK_SIZE = 1000;
            @Override
            public final void log(String message) {
                final int len = message.length();
                for(int i = 0; i < len; i+= LOG_CHUNK_SIZE){
                    int end = Math.min(len, i+ LOG_CHUNK_SIZE);
                    logChunk(message.substring(i, end));
                }

            }

            public void logChunk(String chunk){
                Log.d("Retrofit", chunk);
            }
        };

        // With log level NONE, Retrofit writes nothing to either log below until the level is
        // raised.
        final RestAdapter.Builder result = builder
                .setLogLevel(RestAdapter.LogLevel.NONE);
        if (needFileLogging) {
            // Forwards each message to the logcat logger first. It then appends the message and a
            // newline to the file and flushes, so the file stays current if the process stops.
            result.setLog(new RestAdapter.Log() {

                FileWriter f;

                {
                    // The writer opens in append mode, so entries accumulate across runs. If
                    // opening fails, the exception is only printed.
                    try {
                        if (!logFile.exists()) {
                            logFile.getParentFile().mkdirs();
                            logFile.createNewFile();
                        }
                        f = new FileWriter(logFile, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void log(String message) {
                    androidLog.log(message);
                    try {
                        f.write(message);
                        f.write("\n");
                        f.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            result.setLog(androidLog);
        }

        return result;
    }

    /**
     * Returns the http.agent system property, read on the first call and then cached in the static
     * field.
     */
    protected static String getUserAgent() {
        if (userAgent == null) {
            userAgent = System.getProperty("http.agent");
        }
        return userAgent;
    }

    private void setupInterceptor(RestAdapter.Builder builder) {

        //set request interceptor
        builder.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Builds the header from the device model and OS release: for example, model "X1"
                // and release "9" give "X1; Android 9;". Locale.US keeps the formatting
                // independent of the device locale.
                request.addHeader("User-Agent",String.format(Locale.US,
                        "%s; Android %s;",Build.MODEL,android.os.Build.VERSION.RELEASE));
            }
        });

    }

    protected Client getOKHTTPClient() {

        OkHttpClient c = new OkHttpClient();
        c.setCookieHandler(new MyCookieManager());
        c.setReadTimeout(30, TimeUnit.SECONDS);
        c.setConnectTimeout(30, TimeUnit.SECONDS);
        return new OkClient(c);
    }

    protected Client getApacheClient() {
        return new AndroidApacheClient();
    }

}
