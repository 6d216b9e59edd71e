/*
 * Keeps a local SQLite copy of per-country reference data in step with a remote API and answers
 * test queries from that copy. The data covers prices, tests, test groups, offices, office
 * services, cities and Vnd test ids. Otto bus subscribers start Worker tasks. onLoadTables runs a
 * revision-driven sync in which each collection is fetched over plain OkHttp only when the server
 * revision exceeds the local one, and onCitiesLoading fetches cities through per-country Retrofit
 * services. onTests and onAddings read rows back. All workers share one lock around database work,
 * and the most recent sync worker can be stopped through its cancelled flag.
 */
package ru.galleza.application.http;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.data.DBStoringHelper;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.http.events.request.CloseWorkerTaskEvent;
import ru.galleza.application.http.events.request.CountryChangedEvent;
import ru.galleza.application.http.events.request.GetAddingsEvent;
import ru.galleza.application.http.events.request.LocaleChangedEvent;
import ru.galleza.application.http.events.request.OnGetCitiesRequest;
import ru.galleza.application.http.events.request.OnGetTestsEvent;
import ru.galleza.application.http.events.request.OnUpdateDBTablesEvent;
import ru.galleza.application.http.events.request.RequestEvent;
import ru.galleza.application.http.events.respond.AfterGetTestsEvent;
import ru.galleza.application.http.events.respond.CitiesLoadedEvent;
import ru.galleza.application.http.events.respond.OnAddingsEvent;
import ru.galleza.application.http.retrofit.IRetrofitCollectionsService;
import ru.galleza.application.model.City;
import ru.galleza.application.model.CityLoadRequestStatus;
import ru.galleza.application.model.CityRevision;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.Office;
import ru.galleza.application.model.OfficeService;
import ru.galleza.application.model.Price;
import ru.galleza.application.model.Revision;
import ru.galleza.application.model.RevisionType;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.Test;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.model.Timetable;
import ru.galleza.application.model.api.CollectionResponse;
import ru.galleza.application.model.api.PriceRevision;
import ru.galleza.application.model.api.RevistionsData;
import ru.galleza.application.model.api.SingleResponse;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.utils.ParcerUtils;
import ru.galleza.application.utils.Settings;
import ru.galleza.application.utils.UserDataManager;

public class GallezaCollectionsService extends AbstractApiGallezaService {
    /**
     * Base URL per country, filled by buildUrl and read by buildRestAdapter. It is cleared at the
     * end of initSertvices, so it is empty once construction finishes.
     */
    private Map<Country, String> urls;

    /**
     * Retrofit adapter per country, needed only until initSertvices has created the services from
     * it; it is cleared after that.
     */
    private Map<Country, RestAdapter> adapters;

    /**
     * Retrofit service per country. The cities worker iterates over its keys, so every Country
     * value gets its own city request.
     */
    private Map<Country, IRetrofitCollectionsService> services;

    /**
     * Holds whichever endpoint buildLocallizedAdapter created last. Each adapter keeps its own
     * endpoint reference, so this field points only at the final country's endpoint.
     */
    private DynamicEndpoint dynamic_endpoint;

    /**
     * Endpoint per country, used to build the hand-made OkHttp requests in the load methods.
     * Unlike urls and adapters it is never cleared, so it stays usable for the life of the
     * service.
     */
    private Map<Country, DynamicEndpoint> endpoints;

    /**
     * The country enum constant's name is appended to this prefix exactly as declared, so the
     * constant name becomes the last label of the host.
     */
    private static final String URL_PREFFIX = "http://www-api.galleza.";

    /**
     * Last worker started by onLoadTables or onCitiesLoading. onCancell acts only on this one, so
     * the workers started by onTests and onAddings cannot be cancelled through it.
     */
    private Worker currentWorcker = null;

    private final Handler mainHandler;
    /**
     * One lock shared by every worker in this class so that database writes and reads never
     * overlap. It is a ReentrantLock so the finally blocks can check whether the current thread
     * still holds it.
     */
    private Lock lock;
    /**
     * Client for the synchronous requests made by the load methods; the Retrofit adapters use
     * getApacheClient instead.
     */
    private OkHttpClient mainHttpClient;


    /**
     * initSertvices runs right after super and reads adapters, so urls and adapters must already
     * be filled by buildUrl and buildRestAdapter at that point. mainHandler, lock and
     * mainHttpClient are assigned only afterwards, so initSertvices must not touch them.
     */
    public GallezaCollectionsService(Bus eBus) {
        super(eBus);
        initSertvices();
        mainHandler = new Handler();
        lock = new ReentrantLock();
        mainHttpClient = new OkHttpClient();
    }

    /**
     * Turns each country's adapter into an IRetrofitCollectionsService, then drops the
     * intermediate maps. Every Country value needs an adapter entry, otherwise create would be
     * called on null.
     */
    private void initSertvices() {
        services = new HashMap<>();
        Country[] countries = Country.values();
        for (Country c : countries) {
            RestAdapter restAdapter = adapters.get(c);
            IRetrofitCollectionsService service = restAdapter.create(IRetrofitCollectionsService.class);
            services.put(c, service);
        }
        // Clearing happens after the loop, so urls and adapters matter only during construction;
        // endpoints is kept for the later manual calls.
        urls.clear();
        adapters.clear();
    }


    /**
     * Builds one base URL per Country value. It must run before buildRestAdapter, which looks each
     * URL up in this map.
     */
    @Override
    protected void buildUrl() {
        urls = new HashMap<>();
        Country[] countries = Country.values();
        for (Country c : countries) {
            urls.put(c, buildUrlForCountry(c));
        }
    }

    private String buildUrlForCountry(Country c) {
        return URL_PREFFIX + c.name();
    }

    /**
     * For each country this creates two separate DynamicEndpoint objects over the same URL: one
     * inside the Retrofit adapter, and one stored in endpoints for the OkHttp calls.
     * needFileLogging is not forwarded; setupBuilder always receives false.
     */
    @Override
    protected void buildRestAdapter(boolean needFileLogging) {
        adapters = new HashMap<>();
        Country[] countries = Country.values();
        endpoints = new HashMap<>();
        for (Country c : countries) {
            String url = urls.get(c);
            RestAdapter restAdapter = buildLocallizedAdapter(url);
            endpoints.put(c, buildEndpoint(url));
            adapters.put(c, restAdapter);
        }
        // Posted once after every country's adapter exists, carrying the language code of the
        // current resource configuration.
        GallezaApp.getEventBus().post(new LocaleChangedEvent(GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage()));
    }

    private DynamicEndpoint buildEndpoint(String serverUrl) {
        return new DynamicEndpoint(serverUrl, GallezaApp.getEventBus());
    }

    /**
     * Each call also overwrites dynamic_endpoint with the endpoint handed to this adapter.
     */
    private RestAdapter buildLocallizedAdapter(String serverUrl) {
        dynamic_endpoint = new DynamicEndpoint(serverUrl, GallezaApp.getEventBus());
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(dynamic_endpoint);
        setupBuilder(builder, false, getApacheClient());

        return builder.build();
    }

    /**
     * Entry point for the database sync. It announces the country change, sets the need-update
     * flag to false (onCancell sets it back to true if the run is cancelled) and reads the
     * installed versionCode. Only then does it start the worker that downloads and stores the
     * collections.
     */
    @Subscribe
    public void onLoadTables(final OnUpdateDBTablesEvent event) {
        GallezaApp.getEventBus().post(new CountryChangedEvent(event.getCountry()));
        UserDataManager.getInstance().setNeedUpdateDb(false);
        // Stays 0 when the package lookup throws NameNotFoundException; the exception is only
        // printed.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = GallezaApp.getContext().getPackageManager().getPackageInfo(GallezaApp.getContext().getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Copied into a final local because the anonymous Worker below reads it.
        final int finalVersionCode = versionCode;
        // The worker checks its cancelled flag before almost every step. Once the database work
        // has begun, a cancel becomes an IllegalThreadStateException, which the catch below
        // swallows. The transaction then ends without being marked successful, and SQLite rolls
        // every change back.
        currentWorcker = new Worker(event) {
            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                OnUpdateDBTablesEvent request = (OnUpdateDBTablesEvent) event;
                if (!cancelled) {
                    OnUpdateDBTablesEvent.UpdationMode mode = request.getMode();
                    // Reset and ForceReset both set cleanBefore, which is passed to
                    // fillRevisionList and to every store call. Only ForceReset also empties the
                    // six tables further down.
                    boolean cleanBefore = false;
                    if (mode == OnUpdateDBTablesEvent.UpdationMode.Reset || mode == OnUpdateDBTablesEvent.UpdationMode.ForceReset) {
                        cleanBefore = true;
                    }
                    if (!cancelled) {
                        int cityId = request.getCityId();
                        String country = request.getCountry();
                        Country c = Country.getCountry(country);
                        if (!cancelled) {
                            IRetrofitCollectionsService service = services.get(c);
                            DynamicEndpoint endpoint = endpoints.get(c);
                            DatabaseHelper helper = DatabaseHelper.getInstance();
                            if (!cancelled) {
                                publishProgress(GallezaApp.getContext().getString(R.string.query_updates_can_take_several_minutes));
                                if (!cancelled) {
                                    // The lock is taken outside the try, so this early-cancel path
                                    // has to release it itself. Its exception is thrown outside
                                    // the try, so it leaves doAsync instead of being swallowed by
                                    // the catch below.
                                    lock.lock();
                                    if (cancelled) {
                                        lock.unlock();
                                        throw new IllegalThreadStateException();
                                    }
                                    SQLiteDatabase db = null;
                                    try {
                                        db = helper.getWritableDatabase();
                                        // upgrade the schema when the stored app version differs from the installed one
                                        Settings settings = new Settings(GallezaApp.getContext());
                                        // A stored version of 0 or less skips the upgrade.
                                        // Example: stored 12, installed 14 gives onUpgrade(db, 12,
                                        // 14), then 14 is saved. This runs before
                                        // beginTransaction, so a later cancel does not undo it.
                                        int appVersion = settings.getAppVersion();
                                        if (finalVersionCode != appVersion && appVersion > 0) {
                                            helper.onUpgrade(db, appVersion, finalVersionCode);
                                            settings.updateVersion(finalVersionCode);
                                        }
                                        // Everything from here up to setTransactionSuccessful is
                                        // one transaction. Any exit that does not reach that call
                                        // discards the table clears, the stored rows and the
                                        // revision updates together.
                                        db.beginTransaction();
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        // The tables are wiped inside the transaction, so a later
                                        // cancel or failure brings their previous contents back.
                                        if (mode == OnUpdateDBTablesEvent.UpdationMode.ForceReset) {
                                            publishProgress(GallezaApp.getContext().getString(R.string.clear_db));
                                            DBStoringHelper.clear(db, "revision");
                                            DBStoringHelper.clear(db, "price");
                                            DBStoringHelper.clear(db, "test");
                                            DBStoringHelper.clear(db, "rubric");
                                            DBStoringHelper.clear(db, "service");
                                            DBStoringHelper.clear(db, "office");
                                        }
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }

                                        // Local revisions keyed by server name. The blocks below
                                        // look up PRICE, TEST, TESTGROUP, OFFICE and OFFICESERVICE
                                        // here and expect an entry for each. The map's size is
                                        // used as the progress total.
                                        Map<String, Revision> stringRevisionMap = DBStoringHelper.fillRevisionList(helper, cityId, cleanBefore);
                                        // A single request returns the server's current revision
                                        // for every collection. Each download below is decided by
                                        // comparing against these values.
                                        SingleResponse<RevistionsData> collectionRevision = loadCollections(endpoint);
                                        RevistionsData data = collectionRevision.getData();
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }

                                        // Six progress messages are published in this run,
                                        // numbered 1 to 6: before prices, then after prices, Vnd
                                        // tests, tests, test groups and offices. The total shown
                                        // is this map size.
                                        int stepCount = stringRevisionMap.size();
                                        int step = 1;

                                        Set<Integer> testsWithPrice = null;

                                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), step, stepCount));
                                        PriceRevision prices = data.getPrices();
                                        Revision currRev = null;
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        // Price revisions are kept per city; the first entry whose
                                        // city id matches the requested one is used.
                                        for (Revision r : prices.getForCities()) {
                                            if (r.getCity_id() == cityId) {
                                                currRev = r;
                                                break;
                                            }
                                        }
                                        Revision priceRevLoca = stringRevisionMap.get(RevisionType.PRICE.getServerName());
                                        // A city missing from the server list yields 0. Because
                                        // the comparison below is strict, prices are then
                                        // downloaded only if the local revision is negative.
                                        // Example: server 7, local 5 calls loadPrices with rev 5,
                                        // stores the rows, then sets the local revision to 7.
                                        int currPriceServ = currRev == null ? 0 : currRev.getRevision();
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        if (currPriceServ > priceRevLoca.getRevision()) {
                                            long t1 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Price Load Starts --> ");
                                            CollectionResponse<Price> pricesD = loadPrices(priceRevLoca.getRevision(), cityId, endpoint);
                                            long t2 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Price Load Ends <-- (" +  (t2 - t1) + ")");
                                            if (cancelled) {
                                                throw new IllegalThreadStateException();
                                            }
                                            // storePrice returns the ids of tests that have a
                                            // price in this city. They feed storeTest, which is
                                            // why prices must be handled before tests.
                                            testsWithPrice = DBStoringHelper.storePrice(db, pricesD.getData(), cityId, cleanBefore);
                                            if (cancelled) {
                                                throw new IllegalThreadStateException();
                                            }
                                            // The revision moves only after its data is stored.
                                            // Both happen inside the same transaction, so a
                                            // rollback keeps them consistent.
                                            DBStoringHelper.updateRevision(db, priceRevLoca, currPriceServ);
                                        }
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        step++;
                                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), step, stepCount));

                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        // Fetched on every run without a revision check. Any
                                        // failure yields an empty set rather than an error.
                                        HashSet<Integer> vndTestsSet = loadVndTests(cityId, endpoint);
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        step++;
                                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), step, stepCount));

                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        // Empty when prices were not downloaded in this run, so
                                        // storeTest always receives a non-null set.
                                        if (testsWithPrice == null) {
                                            testsWithPrice = Collections.emptySet();
                                        }
                                        Set<Long> rubricsForCity = null;
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        Revision testRev = data.getTest();
                                        Revision testRevLocal = stringRevisionMap.get(RevisionType.TEST.getServerName());

                                        // Tests are fetched only when the server revision is
                                        // strictly greater. Equal revisions skip the download and
                                        // leave rubricsForCity null, which is replaced by an empty
                                        // set below.
                                        if (testRev.getRevision() > testRevLocal.getRevision()) {
                                            long tt1 = System.currentTimeMillis();
                                            long tt2 = System.currentTimeMillis();
                                            long t1 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Test Load Starts --> ");
                                            CollectionResponse<Test> tests = loadTestData(testRevLocal.getRevision(), endpoint);
                                            long t2 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Test Load Ends <-- (" +  (t2 - t1) + ")");
                                            t1 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Test Vnd Update Starts --> ");


                                            t2 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Test Vnd Update Ends <-- (" +  (t2 - t1) + ")");
                                            if (cancelled) {
                                                throw new IllegalThreadStateException();
                                            }
                                            // storeTest combines the downloaded tests with the Vnd
                                            // ids and the priced test ids. It returns the rubric
                                            // ids that storeTestGroup receives next, so tests must
                                            // be stored before test groups.
                                            rubricsForCity = DBStoringHelper.storeTest(db, vndTestsSet, tests.getData(), testsWithPrice, cleanBefore);
                                            if (cancelled) {
                                                throw new IllegalThreadStateException();
                                            }
                                            DBStoringHelper.updateRevision(db, testRevLocal, testRev.getRevision());
                                        }
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        if (rubricsForCity == null) {
                                            rubricsForCity = Collections.emptySet();
                                        }

                                        step++;
                                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), step, stepCount));
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        Revision testGroupRevision = data.getTestGroup();
                                        Revision testGroupLocal = stringRevisionMap.get(RevisionType.TESTGROUP.getServerName());
                                        // Same strict revision check as above. storeTestGroup
                                        // receives rubricsForCity, which is empty unless tests
                                        // were stored earlier in this same run.
                                        if (testGroupRevision.getRevision() > testGroupLocal.getRevision()) {
                                            long t1 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "TestGroup Load Starts --> ");
                                            CollectionResponse<Rubric> rubrics = loadRubrics(testGroupLocal.getRevision(), endpoint);
                                            long t2 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "TestGroup Load Ends <-- (" + (t2 - t1) + ")");
                                            if (cancelled) {
                                                throw new IllegalThreadStateException();
                                            }
                                            DBStoringHelper.storeTestGroup(db, rubrics.getData(), rubricsForCity, cleanBefore);
                                            if (cancelled) {
                                                throw new IllegalThreadStateException();
                                            }
                                            DBStoringHelper.updateRevision(db, testGroupLocal, testGroupRevision.getRevision());
                                        }
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }
                                        step++;
                                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), step, stepCount));
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }

                                        Revision offRev = data.getOffice();
                                        Revision ofRevLocal = stringRevisionMap.get(RevisionType.OFFICE.getServerName());
                                        // Offices are not filtered by city. loadOfficesData has
                                        // already normalised each weekday's work-time value before
                                        // the rows are stored here.
                                        if (offRev.getRevision() > ofRevLocal.getRevision()) {
                                            long t1 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Offices Load Starts --> ");
                                            CollectionResponse<Office> offices = loadOfficesData(ofRevLocal.getRevision(), endpoint);
                                            long t2 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "Offices Load Ends <-- (" + (t2 - t1) + ")");
                                            DBStoringHelper.storeOffice(db, offices.getData(), cleanBefore);
                                            DBStoringHelper.updateRevision(db, ofRevLocal, offRev.getRevision());
                                        }
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }

                                        step++;
                                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), step, stepCount));
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }

                                        Revision offServRev = data.getOfficeService();
                                        Revision offServLocal = stringRevisionMap.get(RevisionType.OFFICESERVICE.getServerName());
                                        // Office services follow the same pattern and are the last
                                        // collection. Only after them is the transaction marked
                                        // successful.
                                        if (offServRev.getRevision() > offServLocal.getRevision()) {
                                            long t1 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "OfficesServices Load Starts --> ");
                                            CollectionResponse<OfficeService> officesServices = loadOfficeServices(offServLocal.getRevision(), endpoint);
                                            long t2 = System.currentTimeMillis();
                                            Log.i("DB_UBDATE", "OfficesServices Load Ends <-- (" +  (t2 - t1) + ")");
                                            DBStoringHelper.storeOfficeService(db, officesServices.getData(), cleanBefore);
                                            DBStoringHelper.updateRevision(db, offServLocal, offServRev.getRevision());
                                        }
                                        if (cancelled) {
                                            throw new IllegalThreadStateException();
                                        }


                                        db.setTransactionSuccessful();
                                    } catch (RetrofitError e1) {
                                        // Retrofit errors are passed on unchanged to the Worker's
                                        // caller.
                                        throw e1;
                                    } catch (IllegalThreadStateException e1) {
                                    } catch (Throwable exc) {
                                        // Any other failure, such as a parse error or a missing
                                        // revision entry, is wrapped as an unexpected
                                        // RetrofitError with no URL. Cancellation is caught just
                                        // above, so it is never reported this way.
                                        throw RetrofitError.unexpectedError(null, exc);
                                    } finally {
                                        // Marks the worker finished whatever the outcome. A later
                                        // CloseWorkerTaskEvent then finds it cancelled and leaves
                                        // the need-update flag alone.
                                        cancelled = true;
                                        if (db != null) {
                                            try {
                                                // endTransaction commits only if
                                                // setTransactionSuccessful was reached. Errors while
                                                // ending or closing are ignored so that the lock is
                                                // still released below.
                                                db.endTransaction();
                                                db.close();
                                            } catch (Throwable t) {
                                            }
                                        }
                                        // Unlocks only if this thread still holds the lock taken
                                        // before the try.
                                        if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                                            lock.unlock();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                // Setting the flag here makes onCancell ignore a worker that has already finished.
                cancelled = true;
            }
        };
        currentWorcker.start();
    }

    /**
     * Returns the test ids from the first element of the Vnd response and saves the whole VndInfo
     * in Settings. Any Throwable, whether from the network, from parsing or from an empty or null
     * response list, is caught and gives an empty set, so the declared IOException never escapes.
     * An empty set also resets the stored VndInfo to null, even after a successful load that
     * listed no tests.
     */
    @NonNull
    private HashSet<Integer> loadVndTests(int cityId, DynamicEndpoint endpoint) throws IOException {
        HashSet<Integer> vndTestsSet = new HashSet<>();
        try {
            long vndStart = System.currentTimeMillis();
            Log.i("DB_UBDATE", "VndInfos Load Starts --> ");
            VndInfo vndInfo = loadVndInfos(cityId, endpoint);
            long vndEnd = System.currentTimeMillis();
            Log.i("DB_UBDATE", "VndInfos Load Ends <-- (" + (vndEnd - vndStart) + ")");
            // Only the first response element is read; a null tests list leaves the set empty.
            List<Integer> vndTests = vndInfo.response.get(0).tests;
            if (vndTests != null) {
                vndTestsSet.addAll(vndTests);
            }
            new Settings(GallezaApp.getContext()).setVndInfo(vndInfo);
        } catch (Throwable ex) {
            vndTestsSet.clear();
        }
        // Covers both the caught-failure path and a successful response that listed no tests: the
        // VndInfo saved just above is replaced by null.
        if (vndTestsSet.size() == 0) {
            new Settings(GallezaApp.getContext()).setVndInfo(null);
        }
        return vndTestsSet;
    }

    /**
     * Synchronous GET of the revisions summary from the country endpoint. Gson parses it through a
     * TypeToken so the generic SingleResponse type keeps its argument. A non-2xx status returns an
     * empty SingleResponse instead of throwing; network failures surface as IOException from
     * execute.
     */
    private SingleResponse<RevistionsData> loadCollections(Endpoint endpoint) throws IOException {
        String queryUrl = "/data/1/collections";
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        SingleResponse response;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            Type type = new TypeToken<SingleResponse<RevistionsData>>() {
            }.getType();
            response = GsonUtilities.getGson().fromJson(reader, type);
            // Closing the reader also closes the response body stream once parsing is done.
            reader.close();
        } else {
            response = new SingleResponse<>();
        }
        return response;
    }

    /**
     * Same request pattern as loadCollections, with the local revision as the rev query value.
     * Example: revision 3 requests officeservice?rev=3 on the country endpoint. A non-success
     * status gives an empty CollectionResponse.
     */
    private CollectionResponse<OfficeService> loadOfficeServices(int revision, Endpoint endpoint) throws IOException {
        String queryUrl = String.format("/data/1/collection/officeservice?rev=%s", String.valueOf(revision));
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        CollectionResponse response;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            Type type = new TypeToken<CollectionResponse<OfficeService>>() {
            }.getType();
            response = GsonUtilities.getGson().fromJson(reader, type);
            reader.close();
        } else {
            response = new CollectionResponse<>();
        }
        return response;
    }

    /**
     * Requests the testgroup collection from the given local revision and parses it as Rubric
     * rows; a failed status gives an empty CollectionResponse.
     */
    private CollectionResponse<Rubric> loadRubrics(int revision, Endpoint endpoint) throws IOException {
        String queryUrl = String.format("/data/1/collection/testgroup?rev=%s", String.valueOf(revision));
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        CollectionResponse response;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            Type type = new TypeToken<CollectionResponse<Rubric>>(){}.getType();
            response = GsonUtilities.getGson().fromJson(reader, type);
            reader.close();
        } else {
            response = new CollectionResponse<>();
        }
        return response;
    }

    /**
     * The city id goes in the path and the local revision in the query. Example: city 12 with
     * revision 5 requests /data/1/collection/price/12?rev=5.
     */
    private CollectionResponse<Price> loadPrices(int revision, int cityId, Endpoint endpoint) throws IOException {
        String queryUrl = String.format("/data/1/collection/price/%s?rev=%s", String.valueOf(cityId), String.valueOf(revision));
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        CollectionResponse response;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            Type type = new TypeToken<CollectionResponse<Price>>(){}.getType();
            response = GsonUtilities.getGson().fromJson(reader, type);
            reader.close();
        } else {
            response = new CollectionResponse<>();
        }
        return response;
    }

    /**
     * After parsing, each weekday field of every timetable is rewritten in place through
     * ParcerUtils.handleWorkTimeInterval, so the stored offices hold the normalised values. Null
     * offices, null workhours lists and null timetables are skipped.
     */
    private CollectionResponse<Office> loadOfficesData(int revision, Endpoint endpoint) throws IOException {
        String queryUrl = String.format("/data/1/collection/office?rev=%s", String.valueOf(revision));
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        CollectionResponse response;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            Type type = new TypeToken<CollectionResponse<Office>>(){}.getType();
            response = GsonUtilities.getGson().fromJson(reader, type);
            reader.close();
            // Only the success path is post-processed; the empty response built for a failed
            // status is returned untouched.
            List<Office> data = response.getData();
            for (Office o : data) {
                if (o != null && o.getWorkhours() != null) {
                    for (Timetable time: o.getWorkhours()) {
                        if (o.getWorkhours() != null && time != null) {
                            time.monday = ParcerUtils.handleWorkTimeInterval(time.getMonday());
                            time.tuesday = ParcerUtils.handleWorkTimeInterval(time.getTuesday());
                            time.wednesday = ParcerUtils.handleWorkTimeInterval(time.getWednesday());
                            time.thursday = ParcerUtils.handleWorkTimeInterval(time.getThursday());
                            time.friday = ParcerUtils.handleWorkTimeInterval(time.getFriday());
                            time.saturday = ParcerUtils.handleWorkTimeInterval(time.getSaturday());
                            time.sunday = ParcerUtils.handleWorkTimeInterval(time.getSunday());
                        }
                    }
                }
            }
        } else {
            response = new CollectionResponse<>();
        }
        return response;
    }

    /**
     * Requests the test collection from the given local revision. The caller passes the result
     * with the Vnd and priced ids to storeTest.
     */
    private CollectionResponse<Test> loadTestData(int revision, Endpoint endpoint) throws IOException {
        String queryUrl = String.format("/data/1/collection/test?rev=%s", String.valueOf(revision));
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        CollectionResponse response;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            Type type = new TypeToken<CollectionResponse<Test>>(){}.getType();
            response = GsonUtilities.getGson().fromJson(reader, type);
            reader.close();
        } else {
            response = new CollectionResponse<>();
        }
        return response;
    }

    /**
     * VndInfo is not generic, so Gson parses it by class directly. The city id is a path segment
     * and debug=1 is always added. A failed status gives an empty VndInfo, and loadVndTests reads
     * it inside its catch-all.
     */
    private VndInfo loadVndInfos(int cityId, Endpoint endpoint) throws IOException  {
        String queryUrl = String.format("/data/1/collection/vnd/%s?debug=1", String.valueOf(cityId));
        String url = endpoint.getUrl();
        Request.Builder builder = new Request.Builder();
        builder.url(url+queryUrl);
        Request request = builder.build();
        Response execute = mainHttpClient.newCall(request).execute();
        VndInfo info;
        boolean ok = execute.isSuccessful();
        if (ok) {
            ResponseBody body = execute.body();
            InputStream byteStream = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream));
            info = GsonUtilities.getGson().fromJson(reader, VndInfo.class);
            reader.close();
        } else {
            info = new VndInfo();
        }
        return info;
    }


    /**
     * When needDropRevisionsList is set, the stored city revisions are replaced by an empty list,
     * so every country starts again from revision 0. This must happen before the worker is
     * created, because the worker's constructor reads the revisions.
     */
    @Subscribe
    public void onCitiesLoading(OnGetCitiesRequest request) {
        UserDataManager.getInstance().setNeedUpdateDb(false);
        if (request.needDropRevisionsList) {
            Settings settings = UserDataManager.getInstance().getSettings();
            settings.storeCityRevisions(Collections.<CityRevision>emptyList());
        }
        // Replacing currentWorcker makes a following cancel event target this cities load.
        currentWorcker = new CitiesLoadingWorker(request, services);
        currentWorcker.start();
    }

    /**
     * Fetches cities for every country through Retrofit, each from its own stored revision. It
     * then stores all fetched cities in one transaction and saves the advanced revisions. A
     * failing country does not stop the others; its revision stays the same, and its name appears
     * in an error raised after the successful countries have been stored.
     */
    private class CitiesLoadingWorker extends Worker {
        private final Map<Country, IRetrofitCollectionsService> services;
        private Settings settings;
        /**
         * Loaded once in the constructor and changed in place: getCityRevision appends missing
         * entries and fetchCityList advances revisions. The whole list is written back after
         * storing.
         */
        private List<CityRevision> revisions;
        private String citiesErrorTemplate;

        public CitiesLoadingWorker(OnGetCitiesRequest request, Map<Country, IRetrofitCollectionsService> services) {
            super(request);
            this.services = services;
            settings = UserDataManager.getInstance().getSettings();
            revisions = settings.getCityRevisions();
            citiesErrorTemplate = GallezaApp.getContext().getResources().getString(R.string.cities_unavailable_string);
        }

        /**
         * Posts CitiesLoadedEvent for the original request unconditionally, and marks the worker
         * cancelled so later cancel events ignore it.
         */
        @Override
        protected void onFinish(RequestEvent event) throws RetrofitError {
            cancelled = true;
            GallezaApp.getEventBus().post(new CitiesLoadedEvent(event));
        }
        /**
         * Linear search by country name with no early exit, so the last matching entry wins if
         * there are duplicates. A country with no entry gets a new revision of 0, which is
         * appended so it is saved along with the rest.
         */
        private CityRevision getCityRevision(String countryName) {
            CityRevision result = null;
            for (CityRevision rev : revisions) {
                if (rev.getCountry().equals(countryName)) {
                    result = rev;
                }
            }
            if (result == null) {
                result = new CityRevision(countryName, 0);
                revisions.add(result);
            }
            return result;
        }
        @Override
        protected void doAsync(RequestEvent event) throws RetrofitError {
            if (!cancelled) {
                SQLiteDatabase db = null;
                try {
                    List<City> citiesList = new ArrayList<>();
                    List<CityLoadRequestStatus> statuses = new ArrayList<>();
                    boolean hasError = false;
                    // Countries come in HashMap key order, so request order is not fixed.
                    // Cancellation is checked before each request and returns without touching the
                    // database.
                    for (Country c : services.keySet()) {
                        IRetrofitCollectionsService service = services.get(c);
                        if (cancelled) {
                            return;
                        }
                        CityRevision rev = getCityRevision(c.getUniversalName());
                        CityLoadRequestStatus status = fetchCityList(citiesList, c, service, rev);
                        statuses.add(status);
                        if (!status.isOK() && !hasError) {
                            hasError = true;
                        }
                    }
                    if (cancelled) {
                        return;
                    }
                    // The lock is taken only after all network calls, so other database users are
                    // not blocked during downloads.
                    lock.lock();
                    db = DatabaseHelper.getInstance().getWritableDatabase();
                    db.beginTransaction();
                    DBStoringHelper.storeCities(db, citiesList);
                    // The transaction is marked successful before the error check. Cities from
                    // countries that did load are therefore committed even when the error below is
                    // thrown.
                    db.setTransactionSuccessful();
                    // Failed countries keep their previous revision in this list, so the next run
                    // asks them for the same data again.
                    settings.storeCityRevisions(revisions);
                    if (hasError) {
                        String message = buildErrorString(statuses);
                        // The finally block still runs after this throw: it commits the
                        // transaction and releases the lock. The message names the failing
                        // countries.
                        throw RetrofitError.unexpectedError("/getCities", new Throwable(message));
                    }
                } finally {
                    if (db != null) {
                        try {
                            db.endTransaction();
                            db.close();
                        } catch (Throwable e) {
                        }
                    }
                    if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                        lock.unlock();
                    }
                }
            }
        }

        /**
         * Joins the getCountryNameGenetive values of failed countries with ", " and formats them
         * into the template. Example: two failed countries A and B give "A, B" as the format
         * argument.
         */
        private String buildErrorString(List<CityLoadRequestStatus> statuses) {
            StringBuilder countriesStr = new StringBuilder();
            for (CityLoadRequestStatus clrs : statuses) {
                if (!clrs.isOK()) {
                    if (countriesStr.length() > 0) {
                        countriesStr.append(", ");
                    }
                    countriesStr.append(clrs.getCountry().getCountryNameGenetive());
                }
            }
            return String.format(citiesErrorTemplate, countriesStr.toString());
        }

        /**
         * Cities are added to the shared list before the revision is advanced, so the revision
         * moves only when data was taken. Any exception, whether Retrofit or another kind such as
         * null data, gives a failed status and leaves the revision unchanged.
         */
        private CityLoadRequestStatus fetchCityList(List<City> citiesList, Country c, IRetrofitCollectionsService service, CityRevision rev) {
            try {
                CollectionResponse<City> cities = service.getCities(rev.getRevision());
                citiesList.addAll(cities.getData());
                rev.setRevision(cities.getRevision());
                return new CityLoadRequestStatus(c, true);
            } catch (RetrofitError e) {
                return new CityLoadRequestStatus(c, false);
            } catch (Throwable t) {
                return new CityLoadRequestStatus(c, false);
            }
        }
    }

    /**
     * Looks up the requested test ids in the local database under the shared lock and posts
     * AfterGetTestsEvent with the rows read. A SQLite error is logged and leaves the list empty or
     * partly filled.
     */
    @Subscribe
    public void onTests(OnGetTestsEvent event) {
        new Worker(event){
            ArrayList<TestPrice> tests = new ArrayList<>();

            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                // Ids are joined with commas and the trailing comma is removed. Example: ids 3, 17
                // and 42 become "3,17,42", which is passed to the query builder.
                StringBuilder ids = new StringBuilder("");
                for (Object id : ((OnGetTestsEvent)event).getIds()) {
                    ids.append(id.toString());
                    ids.append(",");
                }
                ids.deleteCharAt(ids.length() - 1);
                lock.lock();
                try {
                    Cursor cursor = dbHelper.getCursor(new Queries().getTestsForBucketByIds(ids.toString()));
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                TestPrice record = new TestPrice(cursor, 4);
                                tests.add(record);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e) {
                    Log.e("GallezaCollectionService", "", e);
                } finally {
                    // Closing the helper and releasing the lock happen in finally, so they also
                    // run after a SQLite error.
                    dbHelper.close();
                    lock.unlock();
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                // Posted from onFinish with the list that doAsync filled; the list is empty if the
                // cursor was null or returned no rows.
                eventBus.post(new AfterGetTestsEvent(event, tests));
            }
        }.start();
    }

    /**
     * Uses the same read pattern as onTests but for the add-on query. The cursor is also checked
     * for being closed before iterating, and OnAddingsEvent carries the collected rows.
     */
    @Subscribe
    public void onAddings(GetAddingsEvent event) {
        new Worker(event) {
            ArrayList<TestPrice> addings = new ArrayList<>();

            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                lock.lock();
                try {
                    Cursor cursor = dbHelper.getCursor(new Queries().getAddings());
                    if (cursor != null) {
                        // A closed or empty cursor skips the loop, and the event then carries an
                        // empty list.
                        if (!cursor.isClosed() && cursor.moveToFirst()) {
                            do {
                                TestPrice record = new TestPrice(cursor, 4);
                                addings.add(record);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e) {
                    Log.e("GallezaCollectionService", "", e);
                } finally {
                    dbHelper.close();
                    lock.unlock();
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                eventBus.post(new OnAddingsEvent(event, addings));
            }
        }.start();
    }

    /**
     * Acts only on a tracked worker that is not yet cancelled. It sets the flag that doAsync keeps
     * checking and sets the need-update flag back to true, undoing the false written when the load
     * started. Finished workers have already set cancelled themselves, so a late event changes
     * nothing.
     */
    @Subscribe
    public void onCancell(CloseWorkerTaskEvent event) {
        if (currentWorcker != null && !currentWorcker.isCancelled()) {
            currentWorcker.setCancelled(true);
            UserDataManager.getInstance().setNeedUpdateDb(true);
        }
    }


}
