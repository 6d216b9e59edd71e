/*
 * Shows offices on a Google map, grouped into numbered clusters, and lets a logged-in user pick
 * one as the selected or favourite office. onCreateView inflates the layout and posts the creation
 * of the child map fragment. onResume asks for location permission and, 200 ms after the answer,
 * gets the map and runs LoadMap. LoadMap centres the camera on the GPS fix, on the first office of
 * the saved city with coordinates, or on a fixed fallback point, and then starts LoadMarkers.
 * LoadMarkers reads offices from the local database, filters them and hands them to the cluster
 * manager, keyed by plain-text address in markerHash so taps on markers can find their office.
 * Choosing an office posts an OnChangeOfficeRequest on the event bus; the @Subscribe handlers
 * answer the reply by updating the preorder service, starting order setup or popping the tab, and
 * every error handler closes the progress dialog.
 */
package ru.galleza.application.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.app.activities.BaseActivity;
import ru.galleza.application.app.activities.OfficeActivity;
import ru.galleza.application.app.activities.tabbed.MainActivity;
import ru.galleza.application.customviews.DialogProvider;
import ru.galleza.application.customviews.StyledTextView;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.Office;
import ru.galleza.application.services.TestPreorderService;
import ru.galleza.application.services.http.error_events.ApiErrorEvent;
import ru.galleza.application.services.http.events.error.NetworkUnavailableEvent;
import ru.galleza.application.services.http.events.error.RetrofitErrorEvent;
import ru.galleza.application.services.http.events.request.OnChangeOfficeRequest;
import ru.galleza.application.services.http.events.request.OnSetupOrderEvent;
import ru.galleza.application.services.http.events.respond.AfterChangeOfficeEvent;
import ru.galleza.application.services.http.events.respond.AfterInitOrderEvent;
import ru.galleza.application.statistics.Analytics;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.GPSTracker;
import ru.galleza.application.utils.GoogleMapData;
import ru.galleza.application.utils.LogUtils;
import ru.galleza.application.utils.Settings;

import rx.functions.Action1;

public class ViewOfficesInMapFragment extends AbstractAppFragment {

    private static final String TAG = ViewOfficesInMapFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreateView and also passed as extras to OfficeActivity, so the same
     * three flags travel with the office details screen.
     */
    private static final String ASK_FAVORITE = "ASK_FAVORITE";
    private static final String CHANGE_FAVORITE = "CHANGE_FAVORITE";
    private static final String FROM_HISTORY = "FROM_HISTORY";
    /**
     * Request code used when OfficeActivity is started for a result in askFavorite mode;
     * onActivityResult acts only on this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_CHOOSE_OFFICE = 1;
    /**
     * Map type constants in the order of the spinner entries: an index stored by GoogleMapData or
     * picked in spMapLayer is used directly as a position in this list.
     */
    private static List<Integer> googleMapType = new ArrayList<>();

    static {
        googleMapType.add(GoogleMap.MAP_TYPE_NORMAL);
        googleMapType.add(GoogleMap.MAP_TYPE_SATELLITE);
        googleMapType.add(GoogleMap.MAP_TYPE_TERRAIN);
        googleMapType.add(GoogleMap.MAP_TYPE_HYBRID);
    }


    /**
     * Static, so the inflated view outlives this fragment instance; onCreateView detaches it from
     * any old parent before inflating a fresh one.
     */
    private static View view;
    private static int mapType;
    private SupportMapFragment mapFragment;
    /**
     * Created for each map in initMapClusterManager; showMarkers clears and refills it, so LoadMap
     * must have set it up for the same map first.
     */
    private ClusterManager<OfficeClusterItem> clusterManager; // Declare a ClusterManager

    /**
     * Maps the plain-text address of each shown office to that office. Marker titles are built
     * from the same text in onBeforeClusterItemRendered, so a tapped marker's title finds its
     * office here. Two offices with identical address text share one key, and the later one wins.
     */
    private final Map<String, Office> markerHash = new HashMap<>();
    private Context context;
    /**
     * Camera position saved when an info window is tapped; while it is non-null, LoadMap does not
     * recentre the map and showMarkers keeps the current zoom, so returning from the office screen
     * leaves the view where it was.
     */
    private CameraPosition officePosition;
    /**
     * Main-thread handler that defers creating the map fragment and loading the map after the
     * permission answer.
     */
    public Handler mainHandler = new Handler();
    private AppCompatSpinner spMapLayer;
    /**
     * City read from Settings in onCreateView; LoadMap uses it to pick the first camera centre
     * when GPS is not used.
     */
    private int city_id;
    private Settings settings;
    /**
     * askFavorite shows the choose button and limits offices to those with a usable guid;
     * changeFavorite and fromHistory decide what happens after the office change succeeds. All
     * three stay false without arguments.
     */
    private boolean askFavorite = false;
    private boolean changeFavorite;
    private boolean fromHistory;

    private StyledTextView chooseButton;
    private ProgressDialog progressDialog;
    /**
     * Set when the permission answer arrives and cleared at the end of LoadMap.onPostExecute.
     * onResume calls that come during a load therefore start no second request, and the first
     * onResume after a finished load loads again.
     */
    private boolean locationPermissionsRequested = false;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        if(getArguments() != null) {
            askFavorite = getArguments().getBoolean(ASK_FAVORITE, false);
            changeFavorite = getArguments().getBoolean(CHANGE_FAVORITE, false);
            fromHistory = getArguments().getBoolean(FROM_HISTORY, false);
        }
        settings = new Settings(getContext());
        view = inflater.inflate(R.layout.thirdfragment_3, container, false);

        // The child map fragment is added from a posted runnable, after this method has returned
        // the view that holds R.id.map_fr; onResume later reads mapFragment inside its delayed
        // runnable.
        mainHandler.post(new Runnable() {

            @Override

            public void run() {

                addMapFragment();

            }

        });

        context = getActivity();

        city_id = new Settings(context).getCityId();

        spMapLayer = (AppCompatSpinner) view.findViewById(R.id.spMapLayer);

        chooseButton = (StyledTextView) view.findViewById(R.id.choose_button);

        // Built once for each view; the choose button shows it and the success and error handlers
        // dismiss it.
        progressDialog = DialogProvider.initProgressDialog(getActivity(), R.string.choose_office, R.string.please_wait);

        return view;
    }

    /**
     * Reuses a map fragment the child fragment manager already holds, such as one restored after
     * recreation, and adds a new one otherwise; commitAllowingStateLoss lets the commit go through
     * even after the state was saved.
     */
    private void addMapFragment() {

        try {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fr);
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction()
                        .add(R.id.map_fr, mapFragment)
                        .commitAllowingStateLoss();
            }

        } catch (InflateException ignored) { }
    }

    /**
     * Reply to the OnChangeOfficeRequest posted by the choose button. With changeFavorite the
     * office becomes both favourite and selected, the tab is popped, and order setup runs only if
     * an order id exists. Otherwise the office only becomes selected, and then the tab is popped
     * when fromHistory is set, or order setup runs.
     */
    @Subscribe
    public void afterChangeOfficeEvent(AfterChangeOfficeEvent event) {
        dismissProgress();
        TestPreorderService preorderServiceLocal = GallezaApp.getPreorderServiceLocal();
        // The reply carries the original request, which is where the chosen office id and name
        // come from.
        OnChangeOfficeRequest request = (OnChangeOfficeRequest) event.getRequestEvent();
        if(changeFavorite) {
            userDataManager.setFavouriteOffice(request.getOfficeId(), request.getOfficeName());
            preorderServiceLocal.setSelectedOffice(request.getOfficeId(), request.getOfficeName());
            ((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
            if (preorderServiceLocal.getOrderId() != null)
                performOrderSetup();
        }else {
            preorderServiceLocal.setSelectedOffice(request.getOfficeId(), request.getOfficeName());
            if(fromHistory)
                ((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
            else
                performOrderSetup();
        }
    }

    /**
     * Joins the ids of the items the user selected in the preorder service into one string and
     * posts an order setup event with the loyalty code of the configured country; the numeric
     * first argument is a fixed value.
     */
    private void performOrderSetup() {
        String ids = Common.handleItemIdListFromSet(GallezaApp.getPreorderServiceLocal().getUserSelectedItemsIds());

        OnSetupOrderEvent setupOrderEvent = new OnSetupOrderEvent(290514L,
                settings.getCountryEnum().getCountryLoyaltyCode(),
                ids,
                true
        );

        GallezaApp.getEventBus().post(setupOrderEvent);
    }

    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Closes the progress dialog and pops the map from the current tab once an order init result
     * arrives.
     */
    @Subscribe
    @Override
    public void AfterInitOrder(AfterInitOrderEvent event) {
        dismissProgress();
        ((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
    }

    /**
     * Shows the message of the first API error only; the error list must not be empty.
     */
    @Subscribe
    @Override
    public void onError(ApiErrorEvent event) {
        onError(((ApiError) event.getErrors().get(0)).getMessage());
    }

    @Subscribe
    @Override
    public void onError(RetrofitErrorEvent event) {
        onError(event.getError().toString());
    }

    /**
     * Only closes the progress dialog, with no toast.
     */
    @Subscribe
    @Override
    public void onError(NetworkUnavailableEvent event) {
        dismissProgress();
    }

    private void onError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        dismissProgress();
    }

    /**
     * Acts only after OfficeActivity was started with REQUEST_CODE_CHOOSE_OFFICE, which happens in
     * askFavorite mode, and returned RESULT_OK. Without changeFavorite the map tab is popped;
     * otherwise MainActivity's onTestSectionTap runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_OFFICE) {
            if(!changeFavorite) {
                ((MainActivity) getActivity()).getTabsStackManager().popFragmentFromTab();
            }else
                ((MainActivity) getActivity()).onTestSectionTap();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires a new cluster manager and OfficeRenderer to the map: camera changes go to the cluster
     * manager so it can recluster, marker taps are passed to it before the choose button is
     * updated, and cluster taps zoom to the cluster.
     */
    private void initMapClusterManager(final GoogleMap map) {
        clusterManager = new ClusterManager<>(getActivity(), map);
        OfficeRenderer renderer = new OfficeRenderer(map, clusterManager);
        clusterManager.setRenderer(renderer);
        map.setOnCameraChangeListener(clusterManager);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The map has a single marker click listener and this one takes that slot, so the
                // cluster manager only sees marker clicks passed on here.
                clusterManager.onMarkerClick(marker);

                final String title = marker.getTitle();
                // The choose button is offered only to logged-in users in askFavorite mode, and a
                // marker without a title hides it.
                if(userDataManager.isLoggedIn() && title != null && askFavorite){
                    chooseButton.setVisibility(View.VISIBLE);
                    final Office office = markerHash.get(title);
                    if(office != null) {
                        chooseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The isShowing check stops repeated taps from posting the request
                                // twice while one is in flight.
                                if(progressDialog != null && !progressDialog.isShowing()) {
                                    progressDialog.show();
                                    Analytics.logEvent("change_office");
                                    eventBus.post(new OnChangeOfficeRequest(1L, office.getGuid(), office.getName()));
                                }
                            }
                        });
                    }
                }else
                    chooseButton.setVisibility(View.GONE);
                // Returning false keeps the map's default marker handling, which moves the camera
                // to the marker and opens its info window.
                return false;
            }
        });

        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<OfficeClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<OfficeClusterItem> cluster) {
                // Builds bounds that cover every item of the cluster and moves the camera to fit
                // them with 50 px padding; returning true suppresses the default handling.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                for (OfficeClusterItem item : cluster.getItems()) {
                    builder.include(item.getPosition());
                }
                // Get the LatLngBounds
                final LatLngBounds bounds = builder.build();

                // Move camera to the bounds
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

                return true;
            }
        });
    }

    /**
     * Counts distinct items by OfficeClusterItem.equals and hashCode, so items with the same
     * office at the same position count once; for example, a cluster of three items where two are
     * equal reports 2.
     */
    private int getActualSize(Cluster<OfficeClusterItem> cluster) {

        final Collection<OfficeClusterItem> items = cluster.getItems();
        Set<OfficeClusterItem> set = new HashSet<>();
        for (OfficeClusterItem item : items){
            set.add(item);
        }

        return set.size();
    }

    /**
     * Draws clusters as a resized background image with the distinct item count on top, and single
     * offices as markers titled with their plain-text address.
     */
    private class OfficeRenderer extends  DefaultClusterRenderer<OfficeClusterItem> {

        private IconGenerator mClusterIconGenerator = new IconGenerator(GallezaApp.getContext());
        /**
         * Text paddings for one-, two- and three-or-more-digit counts, read from dimension
         * resources in the constructor.
         */
        private int leftSmargin = 0;
        private int topSMargin = 0;
        private int leftTmargin = 0;
        private int topTmargin = 0;
        private int leftTrmargin = 0;
        private int topTrmargin = 0;
        private Drawable clusterDraw;
        BitmapDescriptor markerDescriptor;

        public OfficeRenderer(GoogleMap map, ClusterManager<OfficeClusterItem> clusterManager) {
            super(getActivity(), map, clusterManager);
            mClusterIconGenerator.setTextAppearance(R.style.iconGenText);
            int w = (int)getResources().getDimension(R.dimen.shops_cluster_size_w);
            int h = (int)getResources().getDimension(R.dimen.shops_cluster_size_h);
            leftSmargin = (int)getResources().getDimension(R.dimen.margin_left_for_single_number);
            topSMargin = (int)getResources().getDimension(R.dimen.margin_top_for_single_number);
            leftTmargin = (int)getResources().getDimension(R.dimen.margin_left_for_two_number);
            topTmargin = (int)getResources().getDimension(R.dimen.margin_top_for_two_number);
            leftTrmargin = (int)getResources().getDimension(R.dimen.margin_left_for_three_number);
            topTrmargin = (int)getResources().getDimension(R.dimen.margin_top_for_three_number);
            // The cluster background is scaled to the cluster size dimensions once, here, and
            // reused for every cluster icon.
            clusterDraw = resize(getResources().getDrawable(R.drawable.new_cluster), w, h);
            markerDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.new_cluster);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<OfficeClusterItem> cluster, MarkerOptions markerOptions) {

            // The padding below reads fragment resources, so rendering is skipped while the
            // fragment has no activity or is not added.
            if(getActivity() == null)
                return;

            if(!isAdded())
                return;

            mClusterIconGenerator.setBackground(clusterDraw);

            int actualSize = getActualSize(cluster);

            // Padding is chosen by digit count: 7 uses the single-digit margins, 42 the two-digit
            // ones, and 100 or more the three-digit ones plus an extra horizontal offset; every
            // top margin is reduced by the same top offset.
            if(actualSize < 10) {
                mClusterIconGenerator.setContentPadding(leftSmargin, topSMargin - (int) getResources().getDimension(R.dimen.cluster_content_offset_top), 0, 0);
            }else if(actualSize < 100)
                mClusterIconGenerator.setContentPadding(leftTmargin, topTmargin - (int) getResources().getDimension(R.dimen.cluster_content_offset_top), 0, 0);
            else
                mClusterIconGenerator.setContentPadding(leftTrmargin + (int) getResources().getDimension(R.dimen.cluster_content_offset), topTrmargin - (int) getResources().getDimension(R.dimen.cluster_content_offset_top), 0, 0);

            // The label is the distinct count from getActualSize, not the raw item count of the
            // cluster.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(String.valueOf(actualSize))));
        }

        @Override
        protected void onBeforeClusterItemRendered(OfficeClusterItem item, MarkerOptions markerOptions) {
            // The title is the same plain-text form used as the key in markerHash; both the marker
            // click and the info window click look the office up by it.
            String address = item.getOffice().address;
            markerOptions.icon(markerDescriptor).title(Html.fromHtml(address).toString()).draggable(true);
        }

        /**
         * The image must be a BitmapDrawable, or the cast throws ClassCastException; scaling is
         * done without filtering.
         */
        private Drawable resize(Drawable image, int width, int height) {
            Bitmap b = ((BitmapDrawable)image).getBitmap();
            Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
            return new BitmapDrawable(getResources(), bitmapResized);
        }
    }

    /**
     * Cluster item that wraps one office and places it at its latitude and longitude.
     */
    public class OfficeClusterItem implements ClusterItem {

        private final LatLng mPosition;
        private final Office office;

        public OfficeClusterItem(Office office) {
            this.office = office;
            mPosition = new LatLng(office.getLatitude(), office.getLongitude());
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public Office getOffice() {
            return office;
        }

        /**
         * Equality combines position and office, and getActualSize relies on it to merge
         * duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OfficeClusterItem that = (OfficeClusterItem) o;

            if (mPosition != null ? !mPosition.equals(that.mPosition) : that.mPosition != null)
                return false;
            return office != null ? office.equals(that.office) : that.office == null;

        }

        @Override
        public int hashCode() {
            int result = mPosition != null ? mPosition.hashCode() : 0;
            result = 31 * result + (office != null ? office.hashCode() : 0);
            return result;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the whole permission and load cycle while an earlier one has not finished.
        if (locationPermissionsRequested) {
            return;
        }

        ((BaseActivity) getActivity()).requestLocationPermissions().subscribe(new Action1<Boolean>() {
            @Override
            public void call(final Boolean isLocationTrackingEnabled) {
                locationPermissionsRequested = true;
                // Runs 200 ms later on the main handler; the activity is checked again inside
                // because it may be gone by then.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // With permission granted, the GPS tracker is reinitialised and a
                            // dialog offers the location settings when the GPS provider is off.
                            if (isLocationTrackingEnabled) {
                                ((MainActivity) getActivity()).reinitGpsTracker();
                                final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    buildAlertMessageNoGps();
                                }
                            }
                            // LoadMap runs with or without location permission; the flag only
                            // decides whether GPS and the my-location layer are used.
                            mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap map) {
                                    new LoadMap(isLocationTrackingEnabled, map).execute();
                                }
                            });
                        }
                    }
                }, 200);
            }
        });
    }

    /**
     * Non-cancelable dialog whose positive button opens the system location settings and whose
     * negative button just closes it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Common.getColoredHtmlString(R.string.no_gps_enabled_message, getContext()))
                .setCancelable(false)
                .setPositiveButton(Common.getColoredHtmlString(R.string.enable_gps_label, getContext()),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
        builder.setNegativeButton(Common.getColoredHtmlString(R.string.close, getContext()),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Loads offices from the local database off the main thread and shows them on the map passed
     * to execute; it must start after LoadMap has set up clusterManager for that map.
     */
    public class LoadMarkers extends AsyncTask<GoogleMap, String, Void> {

        private DatabaseHelper dbHelper;
        /**
         * Stays null when the query returns no rows, and then showMarkers does nothing.
         */
        private ArrayList<Office> arrList;
        /**
         * Set only on a database error; onPostExecute then shows it as a toast instead of markers.
         */
        private String errMessage;
        private GoogleMap map;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dbHelper = DatabaseHelper.getInstance();
        }

        @Override
        protected Void doInBackground(GoogleMap... googleMaps) {
            if(googleMaps != null && googleMaps.length > 0)
                map = googleMaps[0];
            if(map != null){

                try {
                    Cursor cursor = dbHelper.getCursor(new Queries().getOfficeList());
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            arrList = new ArrayList<>();
                            do {

                                Office office = new Office(cursor, 3);

                                // Offices without phones get a placeholder text, which is later
                                // passed to the office screen.
                                if (office.phones == null)
                                    office.phones = context.getString(R.string.unknown_phone);

                                // Skips offices whose latitude and longitude are both -1; a single
                                // -1, say latitude -1 with longitude 30, still passes.
                                if (office.latitude != -1 || office.longitude != -1) {
                                    if (askFavorite) {
                                        // In askFavorite mode an office also needs a non-empty
                                        // guid that differs from the decimal text of its id; for
                                        // example, id 42 with guid "42" is dropped.
                                        if (office.getGuid() != null && !office.getGuid().isEmpty() && !String.valueOf(office.getId()).equals(office.getGuid()))
                                            arrList.add(office);
                                    } else
                                        arrList.add(office);
                                }
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e) {
                    errMessage = context.getString(R.string.cannot_read_data_from_database);
                    Common.e(TAG, e);
                } finally {
                    // The helper is closed on every path: after the query, after an error, and
                    // when no map was passed.
                    dbHelper.close();
                }
            }else
                dbHelper.close();


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(null);

            if (errMessage == null) {
                showMarkers();
            } else
                Toast.makeText(context, errMessage, Toast.LENGTH_SHORT).show();
        }

        /**
         * Runs on the main thread. Rebuilds the cluster items and markerHash together so they stay
         * in step, then installs the info window handler and moves the camera.
         */
        private void showMarkers() {
            if (arrList != null) {
                markerHash.clear();
                clusterManager.clearItems();
                final boolean isLoggedIn = GallezaApp.getUserDataManager().isLoggedIn();
                for (Office office : arrList) {
                    boolean add = true;
                    // Logged-in users see only offices with a guid, and offices at exactly 0,0 are
                    // never added.
                    if (isLoggedIn) {
                        if (office.getGuid() == null)
                            add = false;
                    }
                    if(add && (office.getLatitude() != 0d || office.getLongitude() != 0d)) {
                        clusterManager.addItem(new OfficeClusterItem(office));
                        markerHash.put(Html.fromHtml(office.address).toString(), office);
                    }
                }
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        String title = marker.getTitle();
                        Office office = markerHash.get(title);
                        if (office != null) {
                            Intent intent = new Intent(context, OfficeActivity.class);
                            intent.putExtra("id", office.id);
                            intent.putExtra("information", office.way);
                            intent.putExtra("name", office.name);
                            intent.putExtra("address", office.address);
                            intent.putExtra("phones", office.phones);
                            intent.putExtra("latitude", office.latitude);
                            intent.putExtra("longitude", office.longitude);
                            intent.putExtra("guid", office.getGuid());
                            intent.putExtra(ASK_FAVORITE, askFavorite);
                            intent.putExtra(CHANGE_FAVORITE, changeFavorite);
                            intent.putExtra(FROM_HISTORY, fromHistory);

                            // Only askFavorite mode waits for a result, which onActivityResult
                            // handles.
                            if(askFavorite)
                                startActivityForResult(intent, REQUEST_CODE_CHOOSE_OFFICE);
                            else
                                startActivity(intent);
                        }
                        // Saved even when no office matched the title, and from then on later
                        // loads do not recentre the map.
                        officePosition = map.getCameraPosition();
                    }
                });

                // On a first load LoadMap left the camera one zoom level below its target, so this
                // step brings it back: 15 becomes 14 and then 15 again. Because the cluster
                // manager is the camera change listener, the move also makes it cluster the new
                // items.
                CameraPosition cur = map.getCameraPosition();
                if (officePosition == null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cur.target, cur.zoom + 1f));
                } else {
                    // The same target and zoom, still sent as a camera update, so the new items
                    // are clustered when officePosition holds a saved view.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(cur.target, cur.zoom));
                }
            }
        }
    }

    /**
     * Chooses the first camera position and map settings for a ready map, then starts LoadMarkers;
     * all work is skipped when onPreExecute finds the fragment detached or the map null.
     */
    private class LoadMap extends AsyncTask<Void, String, Void> {
        /**
         * Zoom for the GPS case; the city and fallback cases overwrite it.
         */
        private int zoom = 15;
        private LatLng geoPoint;
        private GPSTracker gpsTracker;
        private DatabaseHelper dbHelper;
        private GoogleMap map;
        private final boolean isLocationTrackingEnabled;
        /**
         * True only after onPreExecute cleared the map and set up the cluster manager;
         * doInBackground and onPostExecute do nothing while it is false.
         */
        private boolean isMapCreated;

        public LoadMap(boolean isLocationTrackingEnabled, GoogleMap map) {

            this.isLocationTrackingEnabled = isLocationTrackingEnabled;
            this.map = map;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FragmentActivity activity = ViewOfficesInMapFragment.this.getActivity();
            if (Common.isActivityDestroyed(activity) || !isAdded()) {
                return;
            }
            if (isLocationTrackingEnabled) {
                // Reuses the activity's tracker and creates one only if the activity has none.
                gpsTracker = ((MainActivity) activity).getTracker();
                if(gpsTracker == null)
                    gpsTracker = new GPSTracker(ViewOfficesInMapFragment.this.getActivity());
            }
            if (mapFragment != null) {
            	if (map == null) {
                    spMapLayer.setVisibility(View.GONE);
                } else {
                    // Clearing removes markers from an earlier load before a new cluster manager
                    // is attached.
                    map.clear();
                    LogUtils.i("********", "Карта создана");
                    isMapCreated = true;
                    // A database helper is taken only when GPS cannot give a position, since
                    // doInBackground then reads the city's offices.
                    if (gpsTracker == null || !gpsTracker.canDetectGPS()) {
                        dbHelper = DatabaseHelper.getInstance();
                    }
                    initMapClusterManager(map);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (isMapCreated) {
                // With a GPS fix the camera centre comes from the tracker and zoom 15 stays.
                if (isLocationTrackingEnabled && gpsTracker != null && gpsTracker.canDetectGPS()) {
                    geoPoint = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                    return null;
                }
                Office office = null;
                try {
                    Cursor cursor = dbHelper.getCursor(new Queries().getOfficesByCity(city_id));
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // Take the first office of the city that has coordinates
                            do {
                                office = new Office(cursor, 2);
                            } while (cursor.moveToNext() && office.latitude == -1 && office.longitude == -1);
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e) {
                    Common.e(TAG, e);
                } finally {
                    dbHelper.close();
                }
                // An office of the city gives zoom 9; otherwise the fixed fallback point is used
                // with zoom 2.
                if (office != null && (office.latitude != -1 || office.longitude != -1)) {
                    geoPoint = new LatLng(office.latitude, office.longitude);
                    zoom = 9;
                } else {
                    geoPoint = new LatLng(61.57828, 105.340374);
                    zoom = 2;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The task can finish after the fragment was detached, and getResources below would
            // then fail.
            if (getActivity() == null)
                return;
            if (!isAdded())
                return;
            if (isMapCreated) {

                if (isLocationTrackingEnabled) {
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    // Turning on the my-location layer needs the location permission, which is
                    // granted in this case.
                    map.setMyLocationEnabled(true);
                }
                // Moves to zoom minus one, for example 9 becomes 8, because showMarkers adds one
                // back on a first load; skipped while officePosition holds a saved view.
                if (geoPoint != null && officePosition == null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(geoPoint, zoom - 1));
                }
                // Restores the last stored layer index through the googleMapType list.
                map.setMapType(googleMapType.get(GoogleMapData.getGoogleMapType()));

                String[] workTime = getResources().getStringArray(R.array.mapLayer);
                ArrayAdapter adapterStart = new ArrayAdapter<>(context, R.layout.spinner_item, workTime);

                adapterStart.setDropDownViewResource(R.layout.spinner_dropdown_item);
                spMapLayer.setAdapter(adapterStart);
                spMapLayer.setSelection(GoogleMapData.getGoogleMapType());
                // Positions 0 to 3 are applied to the map and every position is stored, so the
                // choice is restored on the next load.
                spMapLayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        if (map != null) {
                            switch (position) {
                                case 0:
                                    map.setMapType(googleMapType.get(position));
                                    break;
                                case 1:
                                    map.setMapType(googleMapType.get(position));
                                    break;
                                case 2:
                                    map.setMapType(googleMapType.get(position));
                                    break;
                                case 3:
                                    map.setMapType(googleMapType.get(position));
                                    break;
                                default:

                            }
                        }
                        GoogleMapData.storeGoogleMapType(position);
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

                // Cleared before loading markers so the next onResume asks for permission and
                // loads the map again.
                locationPermissionsRequested = false;
                new LoadMarkers().execute(map);
            }
        }
    }
}
