/*
 * Keeps the local SQLite catalogue of prices, tests, test groups, offices, office services and
 * cities in step with per-country web APIs, and answers bus requests that read from it. Otto
 * @Subscribe handlers each start a Worker: doAsync does the network and database work, and
 * onFinish posts a result event. buildUrl and buildRestAdapter create the per-country URLs,
 * Retrofit adapters and endpoints, and these must exist before initSertvices turns the adapters
 * into services. Table updates use plain OkHttp calls against the stored endpoints, while city
 * lists use the Retrofit services. One ReentrantLock serialises the database work of the workers,
 * and currentWorcker holds the update or city worker that a CloseWorkerTaskEvent cancels.
 */
package ru.galleza.application.services.http;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

import ru.galleza.application.BuildConfig;
import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.data.DBStoringHelper;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.gson.GsonUtilities;
import ru.galleza.application.model.CategoryTestInfo;
import ru.galleza.application.model.City;
import ru.galleza.application.model.CityLoadRequestStatus;
import ru.galleza.application.model.CityLoadRequestStatus.ForbiddenCity;
import ru.galleza.application.model.CityRevision;
import ru.galleza.application.model.Country;
import ru.galleza.application.model.Office;
import ru.galleza.application.model.OfficeService;
import ru.galleza.application.model.PreorderPrice;
import ru.galleza.application.model.Price;
import ru.galleza.application.model.Revision;
import ru.galleza.application.model.RevisionType;
import ru.galleza.application.model.Rubric;
import ru.galleza.application.model.Test;
import ru.galleza.application.model.TestPrice;
import ru.galleza.application.model.Timetable;
import ru.galleza.application.model.api.CollectionResponse;
import ru.galleza.application.model.api.CovidOrders;
import ru.galleza.application.model.api.PriceRevision;
import ru.galleza.application.model.api.RevistionsData;
import ru.galleza.application.model.api.SingleResponse;
import ru.galleza.application.model.api.VndInfo;
import ru.galleza.application.services.http.events.request.CloseWorkerTaskEvent;
import ru.galleza.application.services.http.events.request.CountryChangedEvent;
import ru.galleza.application.services.http.events.request.GetAddingsEvent;
import ru.galleza.application.services.http.events.request.LocaleChangedEvent;
import ru.galleza.application.services.http.events.request.OnChangeOfficeRequest;
import ru.galleza.application.services.http.events.request.OnGetCitiesRequest;
import ru.galleza.application.services.http.events.request.OnGetTestsEvent;
import ru.galleza.application.services.http.events.request.OnUpdateDBTablesEvent;
import ru.galleza.application.services.http.events.request.RequestEvent;
import ru.galleza.application.services.http.events.respond.AfterChangeOfficeEvent;
import ru.galleza.application.services.http.events.respond.AfterGetTestsEvent;
import ru.galleza.application.services.http.events.respond.CitiesLoadedEvent;
import ru.galleza.application.services.http.events.respond.OnAddingsEvent;
import ru.galleza.application.services.http.retrofit.IRetrofitCollectionsService;
import ru.galleza.application.services.http.retrofit.IRetrofitPreorderService;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.ParcerUtils;
import ru.galleza.application.utils.Settings;

public class GallezaCollectionsService extends AbstractApiGallezaService {
    private static final String URL_PREFFIX = ApiHosts.host("https://www-api.labservice.example/");
    /**
     * Region ids that fetchCityList compares with City.getRegionId through forbiddenCrimea. Cities
     * in either region are left out of the stored list.
     */
    public static final String SEVASTOPOL = "27b74115-29c9-e611-9400-00155d52250c";
    public static final String CRIMEA = "c478a822-0711-4f3a-a530-b79e6e5f99aa";
    private static final String URL_PREFFIX_AM = ApiHosts.host("https://www-api.labservicemed.example/");
    private static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Preorder API taken from the PreorderService passed in. It fetches the test categories of an
     * office, which inverseCategories then re-keys by price code.
     */
    private final IRetrofitPreorderService preorderSerice;
    /**
     * Shared by the workers in this class, so a table update, a city reload and the tests and
     * addings queries do not work on the database at the same time.
     */
    private Lock lock;


    /**
     * One Retrofit service per Country, built in initSertvices from adapters and handed to each
     * CitiesLoadingWorker.
     */
    private Map<Country, IRetrofitCollectionsService> services;

    private List<String> forbiddenCrimea = Arrays.asList(SEVASTOPOL, CRIMEA);

    /**
     * Overwritten by each buildLocallizedAdapter call, so after buildRestAdapter it holds the
     * endpoint built for the last country in Country.values().
     */
    private DynamicEndpoint dynamic_endpoint;

    /**
     * The worker that onCancell can flag. Only onLoadTables and onCitiesLoading set it, so the
     * office, tests and addings workers are never reached through it.
     */
    private Worker currentWorcker = null;
    /**
     * Plain OkHttp client for the direct collection downloads, separate from the client given to
     * the Retrofit adapters.
     */
    private OkHttpClient mainHttpClient;

    /**
     * buildUrl fills urls, and buildRestAdapter fills adapters and endpoints. initSertvices
     * empties urls and adapters after use, while endpoints stays so that onLoadTables can look up
     * the event's country in it.
     */
    private Map<Country, String> urls;
    private Map<Country, RestAdapter> adapters;
    private Map<Country, DynamicEndpoint> endpoints;

    /**
     * Order matters: initSertvices reads adapters, so the adapters must already be built when it
     * runs. The lock and the OkHttp client are created only after that call.
     */
    public GallezaCollectionsService(Bus bus, PreorderService preorderService) {
        super(bus);
        this.preorderSerice = preorderService.getService();
        initSertvices();
        lock = new ReentrantLock();
        this.mainHttpClient = new OkHttpClient();
    }


    /**
     * Creates one IRetrofitCollectionsService per Country from that country's adapter. A country
     * with no adapter would fail here with a NullPointerException. Clearing urls and adapters
     * afterwards leaves endpoints and services as the only per-country state.
     */
    private void initSertvices() {
        services = new HashMap<Country, IRetrofitCollectionsService>();
        for (Country c : Country.values()) {
            RestAdapter a = adapters.get(c);
            IRetrofitCollectionsService s = a.create(IRetrofitCollectionsService.class);
            services.put(c, s);
        }
        urls.clear();
        adapters.clear();
    }

    @Override
    protected void buildUrl() {
        // Fills a fresh map for every Country, replacing any earlier one.
        urls = new HashMap<Country, String>();
        for (Country country : Country.values()) {
            String url = buildUrlForCountry(country);
            urls.put(country, url);
        }
    }

    /**
     * Armenia uses its own prefix and every other country uses the general one, with the enum name
     * appended; for example Country.AM gives URL_PREFFIX_AM + "AM".
     */
    private String buildUrlForCountry(Country country) {
        return country == Country.AM ? URL_PREFFIX_AM + country.name() : URL_PREFFIX + country.name();
    }

    @Override
    protected void buildRestAdapter(boolean useMd5Check) {
        // Requires urls from buildUrl. For each country it builds an adapter and, separately, a
        // DynamicEndpoint for the same url. These are two distinct endpoint objects, so the one
        // stored in endpoints is not the one inside the adapter.
        adapters = new HashMap<Country, RestAdapter>();
        Country[] values = Country.values();
        endpoints = new HashMap<Country, DynamicEndpoint>();
        for (Country c : values) {
            String url = urls.get(c);
            RestAdapter a = buildLocallizedAdapter(url);
            endpoints.put(c, buildEndpoint(url));
            adapters.put(c, a);
        }
        // Once every adapter exists, posts the current UI language code as a LocaleChangedEvent on
        // the app bus.
        GallezaApp.getEventBus().post(new LocaleChangedEvent(GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage()));
    }

    /**
     * Chooses the Armenia endpoint class when the url contains the Armenian prefix, which matches
     * the urls that buildUrlForCountry makes for Country.AM.
     */
    private DynamicEndpoint buildEndpoint(String url) {
        return url.contains(URL_PREFFIX_AM) ? new DynamicArmeniaEndpoint(url, GallezaApp.getEventBus()) :
                new DynamicEndpoint(url, GallezaApp.getEventBus());
    }

    /**
     * Uses the same endpoint choice as buildEndpoint and also keeps the endpoint in
     * dynamic_endpoint. Every adapter gets false and the client from getApacheClient in
     * setupBuilder.
     */
    private RestAdapter buildLocallizedAdapter(String url) {
        if (url.contains(URL_PREFFIX_AM)) {
            dynamic_endpoint = new DynamicArmeniaEndpoint(url, GallezaApp.getEventBus());
        } else {
            dynamic_endpoint = new DynamicEndpoint(url, GallezaApp.getEventBus());
        }
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(dynamic_endpoint);

        setupBuilder(builder, false, getApacheClient());

        return builder.build();
    }

    /**
     * Starts the table update for the event's country and city as the current worker. Each
     * collection is downloaded only when the server revision is newer than the stored one. All
     * writes go into one transaction, which commits only if every step succeeds and no cancel is
     * seen. The order is prices, then the VND and COVID id sets, tests, test groups, offices and
     * office services, because storeTest needs the price ids and storeTestGroup needs the test
     * ids.
     */
    @Subscribe
    public void onLoadTables(final OnUpdateDBTablesEvent event) {
        GallezaApp.getEventBus().post(new CountryChangedEvent(event.getCountry()));
        // Cleared here and set back to true by onCancell, so a cancelled update stays marked as
        // needed.
        GallezaApp.getUserDataManager().setNeedUpdateDb(false);
        currentWorcker = new Worker(event) {
            protected void doAsync(final RequestEvent event) throws RetrofitError {
                try {
                    OnUpdateDBTablesEvent e = (OnUpdateDBTablesEvent) event;
                    // Cancel checks made before the lock simply return. Once the lock is held,
                    // cancellation is signalled with IllegalThreadStateException, so the finally
                    // block rolls back and unlocks.
                    if (cancelled) {
                        return;
                    }
                    OnUpdateDBTablesEvent.UpdationMode um = e.getMode();
                    boolean forceUpdate;

                    // Reset and ForceReset both pass forceUpdate to the revision read and to the
                    // store calls; only ForceReset also empties tables below.
                    forceUpdate = um == OnUpdateDBTablesEvent.UpdationMode.Reset || um == OnUpdateDBTablesEvent.UpdationMode.ForceReset;

                    if (cancelled) {
                        return;
                    }
                    int cityId = e.getCityId();
                    Country country = Country.getCountry(e.getCountry());
                    if (cancelled) {
                        return;
                    }

                    // The endpoint stored for the country, not the adapter's. Every direct
                    // download below builds its URL from this endpoint's getUrl.
                    DynamicEndpoint endpont = endpoints.get(country);
                    DatabaseHelper helper = DatabaseHelper.getInstance();
                    if (cancelled) {
                        return;
                    }

                    publishProgress(GallezaApp.getContext().getString(R.string.query_updates_can_take_several_minutes));

                    if (cancelled) {return;}
                    // If a cancel arrives while waiting for the lock, the lock is released and the
                    // exception is thrown before the inner try. It then leaves doAsync through the
                    // outer catch instead of being logged and swallowed.
                    lock.lock();
                    if (cancelled) {
                        lock.unlock();
                        throw new IllegalThreadStateException();
                    }
                    SQLiteDatabase db = null;
                    try {
                        db = helper.getWritableDatabase();
                        // Everything from here to setTransactionSuccessful is one transaction. A
                        // failure or cancel at any step undoes all writes, including the
                        // ForceReset clearing.
                        db.beginTransaction();

                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }

                        // The clearing happens inside the transaction, so a forced update that
                        // fails leaves the old rows in place.
                        if (um == OnUpdateDBTablesEvent.UpdationMode.ForceReset) {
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

                        // Stored revisions keyed by server name. The lookups below for PRICE,
                        // TEST, TESTGROUP, OFFICE and OFFICESERVICE expect an entry for each.
                        Map<String, Revision> revisions = DBStoringHelper.fillRevisionList(helper, cityId, forceUpdate);
                        // One request returns the server's current revision of every collection,
                        // and these revisions decide which downloads below run.
                        SingleResponse<RevistionsData> respond = loadCollections(endpont);

                        RevistionsData data = respond.getData();
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        // Progress counter shown as step status of statuses, where statuses is the
                        // number of stored revisions. Six steps are posted in all, so with six
                        // revisions stored the messages run from 1 of 6 to 6 of 6.
                        int status = 1;
                        int statuses = revisions.size();
                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), status++, statuses));
                        PriceRevision priceRevision = data.getPrices();
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        // Prices are versioned per city. The city's entry is searched in the
                        // server list; if none is found, rev is 0, so no price download happens
                        // unless the stored revision is negative.
                        List<Revision> cityPrices = priceRevision.getForCities();
                        Revision needle = null;
                        for (Revision r : cityPrices) {
                            if (r.getCity_id() == cityId) {
                                needle = r;
                                break;
                            }
                        }
                        Revision revision = revisions.get(RevisionType.PRICE.getServerName());
                        int rev = needle == null ? 0 : needle.getRevision();
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        Set<Integer> pricesId = null;

                        // Example: a server rev of 12 and a stored rev of 10 load the changes
                        // since 10 through loadPrices, store them, and record 12. With both at 12
                        // nothing is loaded and pricesId stays null.
                        if (rev > revision.getRevision()) {
                            long t = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "Price Load Starts --> ");
                            CollectionResponse response = loadPrices(revision.getRevision(), cityId, endpont);
                            LogUtils.i("DB_UBDATE", "Price Load Ends <-- (" + (System.currentTimeMillis() - t) + ")");
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            List<Price> priceList = response.getData();

                            // The ids returned from storing prices are handed to storeTest later.
                            pricesId = DBStoringHelper.storePrice(db, priceList, cityId, forceUpdate);
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            DBStoringHelper.updateRevision(db, revision, rev);
                        }
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), status++, statuses));

                        if (cancelled) {throw new IllegalThreadStateException();}
                        // Fetched on every update, whether or not tests change. loadVndTests gives
                        // an empty set on any error, and loadCovidOrders gives an empty set on a
                        // failed response status.
                        HashSet<Integer> vndIds = loadVndTests(cityId, endpont);
                        Set<String> covidIds = loadCovidOrders(cityId, endpont);

                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }

                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), status++, statuses));

                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }

                        // Without a price download, storeTest still receives a non-null, empty
                        // set.
                        if (pricesId == null) {
                            pricesId = Collections.emptySet();
                        }
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        Set<Long> testIds = null;

                        Revision newRevision = data.getTest();
                        revision = revisions.get(RevisionType.TEST.getServerName());
                        // Tests are not per city, so the download asks only for changes since the
                        // stored test revision.
                        if (newRevision.getRevision() > revision.getRevision()) {
                            long time = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "Test Load Starts --> ");
                            CollectionResponse response = loadTestData(revision.getRevision(), endpont);
                            long tr = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "Test Load Ends <-- (" + (tr - time) + ")");
                            time = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "Test Vnd Update Starts --> ");
                            long tt = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "Test Vnd Update Ends <-- (" + (tt - time) + ")");
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }

                            // With a favourite office, the office's categories are fetched with
                            // the user token, re-keyed by price code and stored with an empty
                            // preorder list. Otherwise the preorder price data is dropped through
                            // DatabaseHelper.
                            if (GallezaApp.getUserDataManager().isFavouriteOfficeSelected()) {
                                String token = GallezaApp.getUserDataManager().getToken();
                                String id = GallezaApp.getUserDataManager().getFavouriteOfficeGuid();
                                Map<String, CategoryTestInfo> categoriesGuids = preorderSerice.getCategoriesGuids(id, token);
                                Map<String, CategoryTestInfo> map = inverseCategories(categoriesGuids);

                                if (cancelled) {
                                    throw new IllegalThreadStateException();
                                }
                                DBStoringHelper.storeCategoriesTest(db, Collections.<PreorderPrice>emptyList(), map);
                                if (cancelled) {
                                    throw new IllegalThreadStateException();
                                }
                            } else {
                                DatabaseHelper.getInstance().dropPreorderPrice(db);
                            }

                            LogUtils.i("DB_UBDATE", "Test CATEGORIES <-- (" + (System.currentTimeMillis() - tt) + ")");

                            List<Test> tests = response.getData();
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            // Stores tests together with the VND ids, COVID ids and price ids
                            // gathered above. The returned ids then limit storeTestGroup below.
                            testIds = DBStoringHelper.storeTest(db, vndIds, covidIds, tests, pricesId, forceUpdate);
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            DBStoringHelper.updateRevision(db, revision, newRevision.getRevision());
                        }
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        // Same fallback as for pricesId, so storeTestGroup always gets a non-null
                        // set.
                        if (testIds == null) {
                            testIds = Collections.emptySet();
                        }

                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), status++, statuses));

                        if (cancelled) {throw new IllegalThreadStateException();}
                        newRevision = data.getTestGroup();
                        revision = revisions.get(RevisionType.TESTGROUP.getServerName());
                        if (newRevision.getRevision() > revision.getRevision()) {
                            long time_Tr1 = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "TestGroup Load Starts --> ");
                            CollectionResponse response = loadRubrics(revision.getRevision(), endpont);
                            LogUtils.i("DB_UBDATE", "TestGroup Load Ends <-- (" + (System.currentTimeMillis() - time_Tr1) + ")");
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            List<Rubric> rubrics = response.getData();
                            // Test groups are stored against the testIds from this run. When tests
                            // were not reloaded, that set is empty.
                            DBStoringHelper.storeTestGroup(db, rubrics, testIds, forceUpdate);
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            DBStoringHelper.updateRevision(db, revision, newRevision.getRevision());
                        }
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), status++, statuses));
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        newRevision = data.getOffice();
                        revision = revisions.get(RevisionType.OFFICE.getServerName());
                        if (newRevision.getRevision() > revision.getRevision()) {
                            long officesLoadTime = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "Offices Load Starts --> ");
                            CollectionResponse response = loadOfficesData(revision.getRevision(), endpont);
                            LogUtils.i("DB_UBDATE", "Offices Load Ends <-- (" + (System.currentTimeMillis() - officesLoadTime) + ")");
                            if (cancelled) {
                                throw new IllegalThreadStateException();
                            }
                            List<Office> offices = response.getData();
                            // A build flag appends a locally built test office to the downloaded
                            // list before it is stored.
                            if (BuildConfig.SET_TEST_OFFICE) {
                                offices.add(Office.buildTestOffice());
                            }
                            DBStoringHelper.storeOffice(db, offices, forceUpdate);
                            DBStoringHelper.updateRevision(db, revision, newRevision.revision);
                        }
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        publishProgress(String.format(GallezaApp.getContext().getString(R.string.data_update_step), status++, statuses));
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        newRevision = data.getOfficeService();
                        revision = revisions.get(RevisionType.OFFICESERVICE.getServerName());
                        if (newRevision.getRevision() > revision.getRevision()) {
                            long time1 = System.currentTimeMillis();
                            LogUtils.i("DB_UBDATE", "OfficesServices Load Starts --> ");
                            CollectionResponse response = loadOfficeServices(revision.getRevision(), endpont);
                            LogUtils.i("DB_UBDATE", "OfficesServices Load Ends <-- (" + (System.currentTimeMillis() - time1) + ")");
                            List<OfficeService> rels = response.getData();
                            DBStoringHelper.storeOfficeService(db, rels, forceUpdate);
                            DBStoringHelper.updateRevision(db, revision, newRevision.getRevision());
                        }
                        if (cancelled) {
                            throw new IllegalThreadStateException();
                        }
                        // Reached only when every step ran without an error or a cancel.
                        // endTransaction in finally then commits.
                        db.setTransactionSuccessful();
                    } catch (RetrofitError err) {
                        Log.d("tezzzt", err.toString(), err);
                        throw err;
                    }catch (IllegalThreadStateException ex){
                        Log.d("tezzzt", ex.toString(), ex);
                    }catch (Throwable throwable){
                        Log.d("tezzzt", throwable.toString(), throwable);
                        throw RetrofitError.unexpectedError(null, throwable);
                    } finally {
                        // Sets the flag that the cancel checks read, whether the update succeeded,
                        // failed or was cancelled.
                        cancelled = true;
                        if (db != null) {
                            try {
                                // endTransaction commits only if setTransactionSuccessful ran, and
                                // rolls back otherwise. Errors while ending or closing are
                                // ignored, so the unlock below still runs.
                                db.endTransaction();
                                db.close();
                            } catch (Throwable ignored) {
                                ;
                            }
                        }

                        // Guarded because unlocking a ReentrantLock that this thread does not hold
                        // throws IllegalMonitorStateException.
                        if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                    }
                } catch (Throwable t) {
                    throw t;
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                // Records the finish time under cities_last_update. onCitiesLoading resets this
                // key to 0 when it drops the city revisions.
                GallezaApp.getUserDataManager().getSettings()
                        .storeLong("cities_last_update", System.currentTimeMillis());
                cancelled = true;
            }
        };
        currentWorcker.start();
    }

    /**
     * Reloads the test categories for the chosen office in a worker that is not kept in
     * currentWorcker, so onCancell cannot stop it. Errors are swallowed and doAsync returns
     * normally. onFinish posts the elapsed time from the start to the end of
     * updateCategoriesTests; for example, tStart 1000 and tStop 1350 report 350 ms. If a step
     * fails before tStop is set, tStop stays 0.
     */
    @Subscribe
    public void changeOffice(final OnChangeOfficeRequest request) {
        // Clears the selecting flag at once, before any loading starts.
        GallezaApp.getUserDataManager().setFavouriteOfficeSelecting(false);
        new Worker(request) {
            private long tStart = 0;
            private long tStop = 0;

            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                try {
                    tStart = System.currentTimeMillis();

                    String id = request.getOfficeId();
                    String token = GallezaApp.getUserDataManager().getToken();

                    Long s = System.currentTimeMillis();
                    Map<String, CategoryTestInfo> categoriesGuids = preorderSerice.getCategoriesGuids(id, token);
                    Long e = System.currentTimeMillis();


                    // Re-keys the categories by price code, so updateCategoriesTests can match
                    // preorders through getPricecode.
                    Map<String, CategoryTestInfo> _map = inverseCategories(categoriesGuids);
                    Long m = System.currentTimeMillis();

                    updateCategoriesTests(_map);
                    tStop = System.currentTimeMillis();

                    // Runs after tStop is taken, so its time is not part of the reported duration.
                    updateTempTests();
                    LogUtils.e("TIMME", "Time: init="+(s - tStart)+ " request=" + (e - s) + " inversion=" + (m - e) + " update=" + (tStop- m));
                } catch (Throwable ignore) {
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                eventBus.post(new AfterChangeOfficeEvent(event, tStop - tStart, request.getOfficeId(), request.getOfficeName()));
            }

        }.start();

    }

    /**
     * Price codes are quoted and joined with commas into the query, for example "'a','b'" for [a, b]. Rows
     * without a guid are skipped. A read error is logged, and the guids collected so far still
     * replace the temp products.
     */
    private void updateTempTests() {
        List<String> productIds = GallezaApp.getPreorderServiceLocal().getTempProductIds();
        StringBuilder sb = new StringBuilder("");
        for (String productId : productIds) {
            // sqlEscapeString wraps each id in single quotes and doubles any quote inside it,
            // which the query text needs.
            sb.append(DatabaseUtils.sqlEscapeString(productId));
            sb.append(",");
        }
        List<String> result = new ArrayList<>();
        sb.deleteCharAt(sb.length() - 1);
        DatabaseHelper helper = DatabaseHelper.getInstance();
        Cursor cursor = helper.getCursor(new Queries().getTempsPreorders(sb.toString()));

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String guid = null;
                        final int guid_index = cursor.getColumnIndex("guid");
                        if (guid_index >= 0) {
                            guid = cursor.getString(guid_index);
                        }
                        if (guid != null) {
                            result.add(guid);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                LogUtils.e("Wat", e.getMessage());
            } finally {
                cursor.close();
            }
        }
        // The helper is closed after the read even when the cursor was null.
        helper.close();
        // The collected list replaces the temp products of the local preorder service, so ids
        // whose rows were not found drop out.
        GallezaApp.getPreorderServiceLocal().setTempProducts(result);
    }

    /**
     * Stores the office's categories, together with every active preorder whose price code has no
     * category in the map, in one transaction. Example: with preorders coded A and B and a map
     * holding only A, the preorder list passed in contains only B. The finally block ends and
     * closes the database and logs the query and store times even when storing throws.
     */
    private void updateCategoriesTests(final Map<String, CategoryTestInfo> map) {
        final long tStart = System.currentTimeMillis();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        List<PreorderPrice> all_purchace = fetcAllActivePreorders(helper);
        final long queryEnd = System.currentTimeMillis();

        List<PreorderPrice> for_store_categories = new ArrayList<>();
        for (PreorderPrice p : all_purchace) {
            if (!map.containsKey(p.getPricecode())) {
                for_store_categories.add(p);
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            DBStoringHelper.storeCategoriesTest(db, for_store_categories, map);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            final long tStop1 = System.currentTimeMillis();
            final long storingDelta = tStop1 - queryEnd;
            final long initDelta = queryEnd - tStart;
            LogUtils.e("TIMME", "STORING: " + storingDelta + " QUERING AND INIT=" + initDelta);
        }
    }

    private void updateCategoriesTestsInsideTransaction(SQLiteDatabase db, Map<String, CategoryTestInfo> map) {
    }

    /**
     * Reads every row of the active-preorders query into PreorderPrice objects. A null or empty
     * cursor gives an empty list, and the cursor is closed in finally.
     */
    private List<PreorderPrice> fetcAllActivePreorders(DatabaseHelper helper) {
        List<PreorderPrice> purchaces = new ArrayList<>();
        Cursor cursor = helper.getCursor(new Queries().getAllActivePreorders());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        purchaces.add(new PreorderPrice(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return purchaces;
    }

    /**
     * Keys each category by its price code instead of its original key; for example {g1: code P1,
     * g2: code P2} becomes {P1, P2}. If two categories share a price code only one survives, and
     * which one depends on HashMap iteration order.
     */
    private Map<String, CategoryTestInfo> inverseCategories(Map<String, CategoryTestInfo> map) {
        Map<String, CategoryTestInfo> result = new HashMap<>();
        for (CategoryTestInfo info : map.values()) {
            result.put(info.getPriceCode(), info);
        }
        return result;
    }

    /**
     * Takes the test ids from the first element of the response and saves the whole VndInfo in
     * Settings. Any failure, such as an empty response list or a null field, empties the result.
     * Whenever the result is empty, the saved VndInfo is set to null, including after a successful
     * download that had no tests.
     */
    private HashSet<Integer> loadVndTests(int cityId, DynamicEndpoint endpont) throws IOException {
        HashSet<Integer> result = new HashSet<>();
        try {
            long t = System.currentTimeMillis();
            LogUtils.i("DB_UBDATE", "VndInfos Load Starts --> ");
            VndInfo vndInfo = loadVndInfos(cityId, endpont);
            LogUtils.i("DB_UBDATE", "VndInfos Load Ends <-- (" + (System.currentTimeMillis() - t) + ")");
            ArrayList<Integer> tests = vndInfo.response.get(0).tests;
            if (tests != null) {
                result.addAll(tests);
            }
            new Settings(GallezaApp.getContext()).setVndInfo(vndInfo);
        } catch (Throwable e) {
            result.clear();
        }
        if (result.size() == 0) {
            new Settings(GallezaApp.getContext()).setVndInfo(null);
        }
        return result;
    }

    /**
     * Sends a GET to the base url plus /data/1/collections with the device User-Agent. Gson parses
     * the body through a TypeToken so that the generic type is kept. A non-success status gives a
     * new empty SingleResponse instead of throwing, while an IOException from the call itself
     * propagates.
     */
    private SingleResponse<RevistionsData> loadCollections(Endpoint endpont) throws IOException {

        String baseUrl = endpont.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + "/data/1/collections";
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Type type = new TypeToken<SingleResponse<RevistionsData>>() {
            }.getType();
            SingleResponse<RevistionsData> from = GsonUtilities.getGson()
                    .fromJson(reader, type);
            reader.close();
            return from;
        }
        return new SingleResponse<RevistionsData>();
    }

    /**
     * Same request pattern as loadCollections, with the client revision as rev; for example,
     * revision 42 requests /data/1/collection/officeservice?rev=42 on the endpoint's url. A failed
     * status gives an empty CollectionResponse.
     */
    private CollectionResponse<OfficeService> loadOfficeServices(int revision, Endpoint endpoint) throws IOException {
        String revisionString = String.format("/data/1/collection/officeservice?rev=%s",
                String.valueOf(revision));

        String baseUrl = endpoint.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + revisionString;
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Type type = new TypeToken<CollectionResponse<OfficeService>>() {
            }.getType();
            CollectionResponse<OfficeService> from = GsonUtilities.getGson()
                    .fromJson(reader, type);
            reader.close();
            return from;
        }
        return new CollectionResponse<OfficeService>();

    }

    /**
     * Downloads the test groups changed since the given revision; for example, revision 7 requests
     * /data/1/collection/testgroup?rev=7. A failed status gives an empty CollectionResponse.
     */
    private CollectionResponse<Rubric> loadRubrics(int revision, Endpoint endpoint) throws IOException {
        String revisionString = String.format("/data/1/collection/testgroup?rev=%s",
                String.valueOf(revision));

        String baseUrl = endpoint.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + revisionString;
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Type type = new TypeToken<CollectionResponse<Rubric>>() {
            }.getType();
            CollectionResponse<Rubric> from = GsonUtilities.getGson()
                    .fromJson(reader, type);
            reader.close();
            return from;
        }
        return new CollectionResponse<Rubric>();

    }

    /**
     * Prices are per city, with the city id in the path and the revision as a parameter: city 5 at
     * revision 10 requests /data/1/collection/price/5?rev=10.
     */
    private CollectionResponse<Price> loadPrices(int revision, int cityId, Endpoint endpoint) throws IOException {
        String revisionString = String.format("/data/1/collection/price/%s?rev=%s",
                String.valueOf(cityId),
                String.valueOf(revision));

        String baseUrl = endpoint.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + revisionString;
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Type type = new TypeToken<CollectionResponse<Price>>() {
            }.getType();
            CollectionResponse<Price> from = GsonUtilities.getGson()
                    .fromJson(reader, type);
            reader.close();
            return from;
        }
        return new CollectionResponse<Price>();
    }

    /**
     * Besides the usual download, this rewrites every weekday string of every timetable through
     * ParcerUtils.handleWorkTimeInterval before returning, so storeOffice receives the processed
     * values. Null offices, null workhours lists and null timetables are skipped.
     */
    private CollectionResponse<Office> loadOfficesData(int revision, Endpoint endpoint) throws IOException {
        String revisionString = String.format("/data/1/collection/office?rev=%s",
                String.valueOf(revision));

        String baseUrl = endpoint.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + revisionString;
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Type type = new TypeToken<CollectionResponse<Office>>() {
            }.getType();
            CollectionResponse<Office> from = GsonUtilities.getGson()
                    .fromJson(reader, type);
            reader.close();
            for (Office o : from.getData()) {
                if (o == null || o.getWorkhours() == null) {
                    continue;
                }
                for (Timetable time : o.getWorkhours()) {
                    if (o.getWorkhours() == null || time == null) {
                        continue;
                    }
                    time.monday = ParcerUtils.handleWorkTimeInterval(time.getMonday());
                    time.tuesday = ParcerUtils.handleWorkTimeInterval(time.getTuesday());
                    time.wednesday = ParcerUtils.handleWorkTimeInterval(time.getWednesday());
                    time.thursday = ParcerUtils.handleWorkTimeInterval(time.getThursday());
                    time.friday = ParcerUtils.handleWorkTimeInterval(time.getFriday());
                    time.saturday = ParcerUtils.handleWorkTimeInterval(time.getSaturday());
                    time.sunday = ParcerUtils.handleWorkTimeInterval(time.getSunday());
                }
            }
            return from;
        }
        return new CollectionResponse<Office>();
    }

    /**
     * Downloads the tests changed since the revision; for example, revision 3 requests
     * /data/1/collection/test?rev=3. The body is parsed into CollectionResponse<Test> for
     * storeTest.
     */
    private CollectionResponse<Test> loadTestData(int revision, Endpoint endpoint) throws IOException {

        String revisionString = String.format("/data/1/collection/test?rev=%s",
                String.valueOf(revision));

        String baseUrl = endpoint.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + revisionString;
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();

        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Type type = new TypeToken<CollectionResponse<Test>>() {
            }.getType();
            CollectionResponse<Test> from = GsonUtilities.getGson()
                    .fromJson(reader, type);
            reader.close();
            return from;
        }
        return new CollectionResponse<Test>();
    }

    /**
     * Requests the city's VND data with debug=1 and parses it as a plain VndInfo class, so no
     * TypeToken is needed. A failed status gives an empty VndInfo.
     */
    private VndInfo loadVndInfos(int cityId, Endpoint endpoint) throws IOException {
        String revisionString = String.format("/data/1/collection/vnd/%s?debug=1",
                String.valueOf(cityId));

        String baseUrl = endpoint.getUrl();
        Request.Builder requestBuilder = new Request.Builder();
        String url = baseUrl + revisionString;
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            VndInfo from = GsonUtilities.getGson()
                    .fromJson(reader, VndInfo.class);
            reader.close();
            return from;
        }
        return new VndInfo();
    }

    /**
     * Uses a fixed host rather than the country endpoint. On success, the Siberia city list is
     * saved in Settings and the returned set holds the test ids from the response. On a failed
     * status, the saved cities are set to null and an empty set is returned.
     */
    private Set<String> loadCovidOrders(int city, Endpoint endpoint) throws IOException {
        String url = ApiHosts.host("https://www.labservice.example");


        Request.Builder requestBuilder = new Request.Builder();
        url += "/api/covidorder/";
        requestBuilder.url(url);
        requestBuilder.addHeader(USER_AGENT_HEADER, getUserAgentValue());
        Request request = requestBuilder.build();
        Response execute = mainHttpClient
                .newCall(request).execute();
        Settings settings = new Settings(GallezaApp.getContext());
        if (execute.isSuccessful()) {
            ResponseBody body = execute.body();
            InputStream is = body.byteStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            CovidOrders orders = GsonUtilities.getGson().fromJson(reader, CovidOrders.class);
            reader.close();
            settings.setCovidOrdersCities(new HashSet<String>(orders.getSiberiaCities()));
            return new HashSet<String>(orders.getTests())
                    ;

        }
        settings.setCovidOrdersCities(null);
        return Collections.emptySet();
    }

    /**
     * Starts a city reload as the current worker. When the request asks to drop revisions, the
     * stored city revisions become an empty list and cities_last_update becomes 0. getCityRevision
     * then gives every country revision 0, so all cities are fetched again.
     */
    @Subscribe
    public void onCitiesLoading(OnGetCitiesRequest request) {
        GallezaApp.getUserDataManager().setNeedUpdateDb(false);
        Settings settings = GallezaApp.getUserDataManager().getSettings();
        if (request.needDropRevisionsList) {
            settings.storeCityRevisions(Collections.<CityRevision>emptyList());
            settings.storeLong("cities_last_update", 0L);
        }
        this.currentWorcker = new CitiesLoadingWorker(request, services);
        this.currentWorcker.start();
    }


    /**
     * Fetches the city list of every country in the service map, stores all the cities in one
     * transaction and saves the new revisions. It then reports problems by throwing RetrofitError:
     * a forbidden selected city takes priority, otherwise the countries that failed. The cities
     * are written and the revisions saved before either error is thrown.
     */
    private class CitiesLoadingWorker extends Worker {
        private final Map<Country, IRetrofitCollectionsService> services;
        private Settings settings;
        private String citiesErrorTemplate;

        public CitiesLoadingWorker(OnGetCitiesRequest request
                , final Map<Country, IRetrofitCollectionsService> services) {
            super(request);
            this.services = services;
            this.settings = GallezaApp.getUserDataManager().getSettings();
            citiesErrorTemplate = GallezaApp.getContext().getResources().getString(R.string.cities_unavailable_string);
        }

        @Override
        protected void onFinish(RequestEvent event) throws RetrofitError {
            // Sets the worker's flag and posts CitiesLoadedEvent carrying the request event.
            cancelled = true;
            GallezaApp.getEventBus().post(new CitiesLoadedEvent(event));
        }

        /**
         * Finds the revision entry for a country name; if there are duplicates, the last one wins.
         * A missing country gets a new entry at revision 0, which is appended to the list so it is
         * saved along with the others after the load.
         */
        private CityRevision getCityRevision(List<CityRevision> cityRevisions, String country) {
            CityRevision result = null;
            for (CityRevision cr : cityRevisions) {
                if (cr.getCountry().equals(country)) {
                    result = cr;
                }
            }
            if (result == null) {
                result = new CityRevision(country, 0);
                cityRevisions.add(result);
            }
            return result;
        }

        @Override
        protected void doAsync(RequestEvent event) throws RetrofitError {
            // A cancel before the lock simply returns without touching the database.
            if (cancelled) {
                return;
            }
            SQLiteDatabase db = null;
            try {
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance();
                db = helper.getWritableDatabase();
                // Runs a schema upgrade first if the app version changed, so the city rows below
                // are written into the current schema.
                Settings settings = checkDBVersion(db, helper);
                List<CityRevision> cityRevisions = settings.getCityRevisions();

                ArrayList<City> resultCities = new ArrayList<>();
                List<CityLoadRequestStatus> statuses = new ArrayList<>();
                // Countries are visited in HashMap key-set order. A failed country does not stop
                // the others; it only sets check_statuses.
                Set<Country> rs = services.keySet();
                boolean check_statuses = false;
                for (Country country : rs) {
                    IRetrofitCollectionsService service = services.get(country);
                    // Returning here skips the store, and finally still ends and closes the
                    // database and unlocks.
                    if (cancelled) {
                        return;
                    }
                    final CityRevision cityRevision = getCityRevision(cityRevisions, country.getUniversalName());

                    CityLoadRequestStatus citiRequestResult = fetchCityList(resultCities, country,
                            service,
                            cityRevision, settings);
                    statuses.add(citiRequestResult);
                    if (!citiRequestResult.isOK() && !check_statuses) {
                        check_statuses = true;
                    }
                }
                if (cancelled) {
                    return;
                }
                db.beginTransaction();
                DBStoringHelper.storeCities(db, resultCities);
                // setTransactionSuccessful runs before the checks below, so the cities commit in
                // finally even when one of the errors is then thrown.
                db.setTransactionSuccessful();
                // The revisions advanced by fetchCityList are saved only after the cities have
                // been written.
                settings.storeCityRevisions(cityRevisions);
                CityLoadRequestStatus.ForbiddenCity city = buildChangeCity(statuses);

                // A forbidden selected city takes precedence over failed countries, and its
                // message comes from the string resource of the ForbiddenCity value.
                if (city != CityLoadRequestStatus.ForbiddenCity.NONE) {
                    Throwable unavailableCities = new Throwable(GallezaApp.getContext().getString(city.getStringRes()));
                    throw RetrofitError.unexpectedError("changeCities", unavailableCities);
                }

                if (check_statuses) {
                    String errorString = buildErrorString(statuses);
                    Throwable unavailableCities = new Throwable(errorString);
                    throw RetrofitError.unexpectedError("/getCities", unavailableCities);
                }
            } finally {
                if (db != null) {
                    try {
                        // Errors while ending or closing are swallowed, including on early returns
                        // where no transaction was begun, so the unlock below still runs.
                        db.endTransaction();
                        db.close();
                    } catch (Throwable ignored) {
                    }
                }

                if (((ReentrantLock) lock).isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }

        }

        /**
         * Joins the genitive names of the failed countries with ", " and puts them into the
         * cities_unavailable_string template; for failures in two countries A and B the argument
         * is "A, B".
         */
        private String buildErrorString(List<CityLoadRequestStatus> statuses) {
            StringBuilder sb = new StringBuilder();
            for (CityLoadRequestStatus status : statuses) {
                if (status.isOK()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(status.getCountry().getCountryNameGenetive());
            }
            return String.format(citiesErrorTemplate, sb.toString());
        }

        /**
         * Returns the last status that is not NONE, or NONE when every status is NONE. When
         * several statuses are forbidden, only the last one in list order counts.
         */
        private ForbiddenCity buildChangeCity(List<CityLoadRequestStatus> statuses) {
            ForbiddenCity result = ForbiddenCity.NONE;
            for (CityLoadRequestStatus status : statuses) {
                ForbiddenCity status1 = status.getStatus();
                if (status1.equals(ForbiddenCity.NONE)) {
                    continue;
                }
                result = status.getStatus();
            }
            return result;
        }

        /**
         * Loads one country's cities changed since the stored revision and appends them to target.
         * Null cities and cities in the SEVASTOPOL or CRIMEA region are skipped; if a skipped city
         * is the selected one, the status carries CRIMEA. The revision advances only on success.
         * Any error returns a not-OK status with NONE and leaves the revision unchanged; a
         * RetrofitError is also logged.
         */
        private CityLoadRequestStatus fetchCityList(List<City> target,
                                                    Country country,
                                                    final IRetrofitCollectionsService service, final CityRevision cityRevision, Settings settings) {
            try {

                CollectionResponse<City> cityResponse = service.getCities(cityRevision.getRevision());
                List<City> cities = cityResponse.getData();
                ForbiddenCity result = ForbiddenCity.NONE;
                final int selectedCityId = settings.getCityId();
                for (City city : cities) {
                    if (city == null) {
                        continue;
                    }

                    if (city.getRegionId() != null) {
                        final boolean isForbidenRegion = forbiddenCrimea.contains(city.getRegionId());
                        if (isForbidenRegion) {
                            if (city.getId() == selectedCityId) {
                                result = ForbiddenCity.CRIMEA;
                            }
                            continue;
                        }
                    }
                    target.add(city);
                }
                // Advances the country's stored revision to the one the server returned, ready for
                // the next incremental request.
                cityRevision.setRevision(cityResponse.getRevision());
                return new CityLoadRequestStatus(country, true, result);
            } catch (RetrofitError e) {
                Common.e("RetrofitError", e);
            } catch (Throwable e) {
            }
            return new CityLoadRequestStatus(country, false, ForbiddenCity.NONE);
        }
    }

    /**
     * Reads the bucket tests for the given ids under the lock and posts them with
     * AfterGetTestsEvent. The ids are joined through toString with commas, so [3, 7, 9] becomes
     * 3,7,9. A SQLiteException is logged, and whatever rows were read before it are posted.
     */
    @Subscribe
    public void onTests(OnGetTestsEvent event) {
        new Worker(event) {
            ArrayList<TestPrice> tests = new ArrayList<>();

            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                DatabaseHelper helper = DatabaseHelper.getInstance();
                StringBuilder builder = new StringBuilder("");
                Object[] ids = ((OnGetTestsEvent) event).getIds();
                for (Object i : ids) {
                    builder.append(i.toString());
                    builder.append(",");
                }
                builder.deleteCharAt(builder.length() - 1);

                // The lock is taken only around the query, after the id list is built, and
                // released in finally together with closing the helper.
                lock.lock();
                try {
                    Cursor cursor = helper.getCursor(new Queries().getTestsForBucketByIds(builder.toString()));
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                TestPrice test = new TestPrice(cursor, 4);
                                tests.add(test);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e){
                    LogUtils.e("GallezaCService", "", e);
                } finally {
                    helper.close();
                    lock.unlock();
                }
            }

            @Override
            protected void onFinish(RequestEvent event) throws RetrofitError {
                eventBus.post(new AfterGetTestsEvent(event, tests));
            }
        }.start();
    }

    /**
     * Same pattern as onTests but without ids: every row of the addings query becomes a TestPrice
     * and is posted as OnAddingsEvent. The isClosed check skips reading a cursor that is already
     * closed.
     */
    @Subscribe
    public void onAddings(GetAddingsEvent event) {
        new Worker(event) {
            ArrayList<TestPrice> addings = new ArrayList<>();

            @Override
            protected void doAsync(RequestEvent event) throws RetrofitError {
                DatabaseHelper helper = DatabaseHelper.getInstance();
                lock.lock();
                try {
                    Cursor cursor = helper.getCursor(new Queries().getAddings());
                    if (cursor != null) {
                        if (!cursor.isClosed() && cursor.moveToFirst()) {
                            do {
                                TestPrice test = new TestPrice(cursor, 4);
                                addings.add(test);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e){
                    LogUtils.e("GallezaCService", "", e);
                } finally {
                    helper.close();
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
     * Acts only on the worker last started by onLoadTables or onCitiesLoading, and only if that
     * worker is not already cancelled. Setting needUpdateDb back to true undoes the clearing both
     * handlers do at start, so the incomplete update is known to be needed.
     */
    @Subscribe
    public void onCancell(CloseWorkerTaskEvent event) {
        if (currentWorcker != null && !currentWorcker.isCancelled()) {
            currentWorcker.setCancelled(true);
            GallezaApp.getUserDataManager().setNeedUpdateDb(true);
        }
    }

    /**
     * Compares the installed versionCode with the version stored in Settings and calls
     * helper.onUpgrade when they differ, then stores the new code. Example: stored 41 and
     * installed 45 give onUpgrade(db, 41, 45). A negative stored version skips both steps. If the
     * package lookup fails, versionCode stays 0 and is compared as 0.
     */
    private Settings checkDBVersion(SQLiteDatabase db, DatabaseHelper helper) {
        int appVersion;

        int appVersionCode = 0;
        try {
            appVersionCode = GallezaApp.getContext().getPackageManager().getPackageInfo(GallezaApp.getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Settings settings = new Settings(GallezaApp.getContext());
        appVersion = settings.getAppVersion();
        if (appVersionCode != appVersion && appVersion >= 0) {
            helper.onUpgrade(db, appVersion, appVersionCode);
            settings.updateVersion(appVersionCode);
        }
        return settings;
    }

    private Map<String, String> inverseMap(Map<String, String> map) {
        Map<String, String> result = new HashMap<>();
        Set<Map.Entry<String, String>> entries = map.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String name = entry.getKey();
            result.put(entry.getValue().toLowerCase().trim(), name);
        }
        return result;
    }

    /**
     * Builds the User-Agent sent on every direct request. Locale.US keeps the format independent
     * of the device locale; for example, model X1 on release 13 gives "X1; Android 13;".
     */
    private String getUserAgentValue() {
        return String.format(Locale.US, "%s; Android %s;",
                Build.MODEL,
                Build.VERSION.RELEASE);
    }
}
