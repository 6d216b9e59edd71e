/*
 * Base for REST services. The constructor lets the subclass set the shared static serverAddr
 * through buildUrl, builds a Retrofit RestAdapter against it, and only then registers the instance
 * on the Otto bus. The adapter gets a Gson converter, an OkHttp client with a cookie handler and
 * 120-second timeouts, a User-Agent interceptor, GallezaErrorHandler, and a logger that writes to
 * logcat and can also append to a file. Subclasses create their Retrofit interfaces from
 * restAdapter after the base constructor returns.
 */
package ru.galleza.application.services.http;

import android.os.Build;
import android.os.Environment;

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
import ru.galleza.application.services.http.error_events.GallezaErrorHandler;
import ru.galleza.application.utils.LogUtils;

/**
 * Базовый класс для создания сервисов обращения к REST API
 */
abstract public class AbstractApiDataService {

    public static final String SPACE = " ";
    public static final String UNDERSCRORE = "_";
    protected final Bus eventBus;
    protected RestAdapter restAdapter;
    /**
     * Static, so every subclass shares it. Each constructor overwrites it in buildUrl just before
     * buildRestAdapter reads it, and the built adapter keeps the value it saw at that moment.
     */
    protected static String serverAddr;
    protected static final int TIMEOUT = 120;
    protected static final String USER_AGENT = "User-Agent";
    protected static final String USER_AGENT_TEMPLATE = "%s; Android %s;";

    public static final File logFile = new File(Environment.getExternalStorageDirectory(), "medlab/network.log");

    public AbstractApiDataService(Bus bus) {
        this(bus, false);
    }

    /**
     * dropLog selects the file-backed logger in initLogs; the one-argument constructor passes
     * false.
     */
    public AbstractApiDataService(Bus bus, boolean dropLog) {
        // Must run before buildRestAdapter, because setEndpoint reads serverAddr. Subclass fields
        // are not yet initialised when this override runs.
        buildUrl();
        buildRestAdapter(dropLog);
        bus.register(this);
        this.eventBus = bus;
    }

    protected abstract void buildUrl();

    protected void buildRestAdapter(boolean fileLog) {
        RestAdapter.Builder builder;
        builder = new RestAdapter.Builder()
                .setEndpoint(serverAddr);
        setupBuilder(builder, fileLog, getOKHTTPClient());
        restAdapter = builder.build();
    }

    /**
     * Public so a caller can configure a builder with another client, such as getApacheClient(),
     * while keeping the same converter, header, error handler and logging.
     */
    public void setupBuilder(RestAdapter.Builder builder, boolean fileLog, Client client) {
        builder.setConverter(new GsonConverter(GsonUtilities.getGson()));
        builder.setClient(client);
        setupInterceptor(builder);
        builder.setErrorHandler(new GallezaErrorHandler());
        initLogs(builder, fileLog);
    }

    protected RestAdapter.Builder initLogs(RestAdapter.Builder builder, boolean fileLog) {
        final RestAdapter.Log androidLog = new RestAdapter.Log() {
            int LOG_CHUNK_SIZE = 1000;

            @Override
            public final void log(String message) {
                int i = 0;
                int len = message.length();

                // Splits the message into pieces of at most 1000 characters. A 2500-character
                // message gives [0,1000), [1000,2000) and [2000,2500); an empty message logs
                // nothing.
                while (i < len) {
                    int end = Math.min(len, i + LOG_CHUNK_SIZE);
                    String sub = message.substring(i, end);
                    logChunk(sub);
                    i += LOG_CHUNK_SIZE;
                }
            }

            public void logChunk(String message) {
                LogUtils.d("Retrofit", message);
            }
        };

        // At level NONE Retrofit emits no request or response lines, so the loggers set below stay
        // silent unless the level on the returned builder is raised.
        RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
        RestAdapter.Builder builder1 = builder.setLogLevel(logLevel);
        if (fileLog) {
            final RestAdapter.Log log = androidLog;
            RestAdapter.Log fileLog1 = new RestAdapter.Log() {

                // Opened once per logger instance in append mode, so lines from earlier sessions
                // are kept.
                FileWriter fileWriter;
                {
                    try {

                        // Creates missing parent directories before the file. An IOException is
                        // printed and not rethrown.
                        if (!logFile.exists()) {
                            logFile.getParentFile().mkdirs();
                            logFile.createNewFile();
                        }
                        fileWriter = new FileWriter(logFile, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void log(String message) {
                    // Each message goes to the chunked logcat logger first. It is then appended
                    // with a newline and flushed, so every line reaches the file at once.
                    log.log(message);
                    try {
                        fileWriter.write(message);
                        fileWriter.write('\n');
                        fileWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            builder1.setLog(fileLog1);
        } else {
            builder1.setLog(androidLog);
        }
        return builder1;
    }

    private void setupInterceptor(RestAdapter.Builder builder) {

        builder.setRequestInterceptor(new RequestInterceptor() {

            @Override
            public void intercept(RequestFacade request) {
                // Locale.US keeps the format independent of the device locale. For model X1 on
                // release 9 the header is "X1; Android 9;".
                request.addHeader(USER_AGENT, String.format(Locale.US, USER_AGENT_TEMPLATE, Build.MODEL, Build.VERSION.RELEASE));
            }

        });

    }

    protected Client getOKHTTPClient() {
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(new MyCookieManager());
        client.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);
        return new OkClient(client);
    }

    protected Client getApacheClient() {
        return new AndroidApacheClient();
    }

}
