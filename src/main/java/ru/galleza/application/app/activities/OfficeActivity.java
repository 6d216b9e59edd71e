/*
 * Shows one office's card: name, address, phone list, a weekly work-hours schedule read from the
 * local database, an information panel and a map, and lets the user pick the office for a preorder
 * or as a favourite. onCreate reads everything from the intent extras and starts LoadList, whose
 * onPostExecute installs CustomExpandableListAdapter and only then calls loadMap, so the map waits
 * for the schedule query. Choosing the office posts OnChangeOfficeRequest on the event bus;
 * afterChangeOfficeEvent stores the office and either finishes at once or posts OnSetupOrderEvent,
 * after which AfterInitOrder finishes. Bus registration is kept by onResume and onPause, so
 * responses are handled only while the screen is in the foreground.
 */
package ru.galleza.application.app.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.customviews.CustomMapFragment;
import ru.galleza.application.customviews.DialogProvider;
import ru.galleza.application.data.DatabaseHelper;
import ru.galleza.application.data.Queries;
import ru.galleza.application.model.ApiError;
import ru.galleza.application.model.Timetable;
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
import ru.galleza.application.utils.PhoneUtils;
import ru.galleza.application.utils.ScreenDimensionUtils;
import ru.galleza.application.utils.Settings;

import rx.functions.Action1;

/**
 * Fields used here but not declared here, such as userDataManager, settings and optionsMenu, and
 * methods such as requestLocationPermissions, canCallPhone and setToolbarShadow, come from
 * BaseMenuActivity.
 */
public class OfficeActivity extends BaseMenuActivity {

    public static final String TAG = OfficeActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate: FROM_HISTORY makes afterChangeOfficeEvent finish without
     * setting up an order, and ASK_FAVORITE shows the choose button to logged-in users and enables
     * the availability check in onResume.
     */
    public static final String FROM_HISTORY = "FROM_HISTORY";
    public static final String ASK_FAVORITE = "ASK_FAVORITE";

    /**
     * When set, afterChangeOfficeEvent also saves the office as the user's favourite before
     * deciding whether an order must be set up.
     */
    public static final String CHANGE_FAVORITE = "CHANGE_FAVORITE";
    /**
     * Key put into a child row map with the value "1" by LoadList for today's weekday; the adapter
     * reads the same key to paint that row, so both must use this one constant.
     */
    public final String HIGHLIGHT_ROW = "Hightlight row";
    private ExpandableListView elvMain;
    private LinearLayout llMapInfo, llInformation;
    private ProgressBar pbLoading;
    private Context context;
    private TextView txtInformation, txtAddress, txtPhones;
    private AppCompatSpinner spMapLayer;
    /**
     * Map types in spinner order: position 0 to 3 of the map layer spinner and the index kept by
     * GoogleMapData both index into this list, so the order must match the string array used for
     * the spinner.
     */
    private List<Integer> googleMapType = new ArrayList<>();
    /**
     * Office coordinates from the extras; 0 and 0 mean the extras had none, which makes loadMap
     * geocode the address and showRoute refuse to build a route.
     */
    private double latitude, longitude;
    private ScrollView svInformation;
    private String phones, name, guid;
    private RelativeLayout mainContainer;
    /**
     * While true, every group and child row is drawn with a light green tint; toggled by
     * updateExpandableList and forced back to false in onResume.
     */
    private boolean highlightOnTap = false;
    private Handler handler;
    /**
     * isRegistered keeps event bus register and unregister calls paired across onResume and
     * onPause.
     */
    private boolean isRegistered, fromHistory, changeFavorite, askFavorite;
    private ProgressDialog progressDialog;
    private View vHeader, connectionBar, chooseButton;
    private GPSTracker gpsTracker;
    private TestPreorderService testPreorder;
    /**
     * Built lazily by loadPhoneList on the first tap on the phones label and reused for later
     * taps.
     */
    private PopupWindow popupWindow;
    private Geocoder geocoder;
    /**
     * Stays false until the first user interaction, so a spinner selection event fired by
     * setSelection before the user touches anything does not change the map type or overwrite the
     * stored choice.
     */
    private boolean userIsInteracting = false;
    /**
     * Country phone prefix, read once from Settings on the first call to convertPhone and cached.
     */
    private String phonePrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        geocoder = new Geocoder(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(null);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Shared preorder state; afterChangeOfficeEvent writes the selected office into it and
        // setupOrder reads the chosen item ids from it.
        testPreorder = GallezaApp.getPreorderServiceLocal();

        Analytics.logAnalysisPriceOffice();
        gpsTracker = new GPSTracker(this);

        // Devices whose resources mark them as portrait-only get the orientation locked here.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        context = OfficeActivity.this;
        elvMain = (ExpandableListView) findViewById(R.id.expandableListView);
        // The header holds the routine work label and the scrolling information text; it is added
        // to the list here, before LoadList sets the adapter.
        vHeader = getLayoutInflater().inflate(R.layout.activity_address_list_header, null);

        // Tapping the routine work label makes all schedule rows flash briefly through
        // performRoutineClick.
        vHeader.findViewById(R.id.routineWorkLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRoutineClick();
            }
        });
        elvMain.addHeaderView(vHeader);

        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        // setIndicatorBoundsRelative exists from API 18, so older devices fall back to absolute
        // bounds; both place the group indicator 7 dp from the start edge.
        if (Build.VERSION.SDK_INT < 18) {
            elvMain.setIndicatorBounds(Common.dpToPixels(7), 0);
        } else {
            elvMain.setIndicatorBoundsRelative(Common.dpToPixels(7), 0);
        }
        pbLoading = (ProgressBar) findViewById(R.id.progressBar);
        TextView txtDistrict = (TextView) findViewById(R.id.txtDistrict);
        llMapInfo = (LinearLayout) findViewById(R.id.map_info_layout);
        llInformation = (LinearLayout) findViewById(R.id.llInformation);
        txtInformation = (TextView) findViewById(R.id.txtInformation);
        txtAddress = (TextView) findViewById(R.id.txtAddress);
        txtPhones = (TextView) findViewById(R.id.txtPhones);
        // The information scroll view lives in the list header, not in the activity layout, so it
        // is looked up on vHeader.
        svInformation = (ScrollView) vHeader.findViewById(R.id.svInformation);
        spMapLayer = (AppCompatSpinner) findViewById(R.id.spMapLayer);
        googleMapType.add(GoogleMap.MAP_TYPE_NORMAL);
        googleMapType.add(GoogleMap.MAP_TYPE_SATELLITE);
        googleMapType.add(GoogleMap.MAP_TYPE_TERRAIN);
        googleMapType.add(GoogleMap.MAP_TYPE_HYBRID);
        connectionBar = findViewById(R.id.connection_bar);

        // getExtras() is dereferenced without a check here and in several later methods, so the
        // activity has to be started with an extras bundle.
        name = getIntent().getExtras().getString("name");
        txtDistrict.setText(name);
        // The address extra may carry HTML markup, which Html.fromHtml renders; loadMap later
        // geocodes the displayed plain text.
        txtAddress.setText(Html.fromHtml(getIntent().getExtras().getString("address")));
        phones = getIntent().getExtras().getString("phones");
        // Without a phones extra the label keeps its layout text, and loadPhoneList later returns
        // early for the same null value.
        if (phones != null) {

            String phonesLabel = PhoneUtils.composePhonesLabel(phones);

            txtPhones.setText(Html.fromHtml("<u>" + phonesLabel + "</u>"));
        }

        // getDouble returns 0.0 for missing keys, which is how an office without coordinates ends
        // up at 0 and 0.
        latitude = getIntent().getExtras().getDouble("latitude");
        longitude = getIntent().getExtras().getDouble("longitude");

        // One dialog is built and reused; showProgress and dismissProgress check isShowing so
        // repeated calls do not stack or fail.
        progressDialog = DialogProvider.initProgressDialog(this, R.string.choose_office, R.string.please_wait);
        guid = getIntent().getExtras().getString("guid");
        askFavorite = getIntent().getExtras().getBoolean(ASK_FAVORITE);
        // Both flags default to false when the caller does not pass them.
        changeFavorite = getIntent().getExtras().getBoolean(CHANGE_FAVORITE, false);
        fromHistory = getIntent().getExtras().getBoolean(FROM_HISTORY, false);
        chooseButton = findViewById(R.id.choose_button);

        // The choose button and favourite title appear only for a logged-in user with ASK_FAVORITE
        // set; otherwise the screen is a read-only office card.
        if (userDataManager.isLoggedIn() && askFavorite) {
            chooseButton.setVisibility(View.VISIBLE);
            setTitle(getString(R.string.favourite_office));
        } else {
            chooseButton.setVisibility(View.GONE);
            setTitle(getString(R.string.addresses_and_services));
        }
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                Analytics.logEvent("change_office");
                // The response comes back as AfterChangeOfficeEvent, handled by
                // afterChangeOfficeEvent; the progress dialog stays up until that handler or an
                // error handler dismisses it.
                GallezaApp.getEventBus().post(new OnChangeOfficeRequest(1L, guid, name));
            }
        });
        // execute runs onPreExecute synchronously on this thread, so the next two lines undo its
        // visibility changes and the list stays visible, still empty, while the query runs.
        new LoadList().execute();
        pbLoading.setVisibility(View.GONE);
        elvMain.setVisibility(View.VISIBLE);
        txtPhones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone popup is only offered when canCallPhone allows it.
                if (canCallPhone()) {
                    showCategoriesAsDropDown();
                }
            }
        });

        svInformation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Disallow Scrollview to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Removes the toolbar shadow for this screen.
        setToolbarShadow(0);

    }

    /**
     * Starts a short flash of the schedule: the first toggle turns the tint on and
     * highlightCallback turns it off 700 ms later. A tap while the tint is on returns at once, so
     * taps cannot queue several toggles; onPause removes the pending callback and onResume clears
     * the flag.
     */
    private void performRoutineClick() {
        if (highlightOnTap) return;
        handler = new Handler();
        updateExpandableList();
        handler.postDelayed(highlightCallback, 700);
    }

    /**
     * Flips the tint flag and redraws the visible rows, which the adapter paints according to
     * highlightOnTap.
     */
    private void updateExpandableList() {
        highlightOnTap = !highlightOnTap;
        elvMain.invalidateViews();
    }

    @Override
    protected int getScreenLayout() {
        return R.layout.activity_address;
    }

    public void showProgress() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void afterChangeOfficeEvent(AfterChangeOfficeEvent event) {
        if (changeFavorite) {
            dismissProgress();
            userDataManager.setFavouriteOffice(guid, name);
            testPreorder.setSelectedOffice(guid, name);
            if (testPreorder.getOrderId() != null) {
                setupOrder();
            } else {
                setResult(RESULT_OK, new Intent());
                finish();
            }

        } else {
            testPreorder.setSelectedOffice(guid, name);
            if (!fromHistory) {
                setupOrder();
            } else {
                dismissProgress();
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }

    }

    /**
     * Posts the order setup request with the country loyalty code and the ids of the items the
     * user selected; the answer arrives as AfterInitOrderEvent.
     */
    private void setupOrder() {
        showProgress();
        String services = Common.handleItemIdListFromSet(testPreorder.getUserSelectedItemsIds());
        OnSetupOrderEvent onSetupOrderEvent = new OnSetupOrderEvent(290514L,
                settings.getCountryEnum().getCountryLoyaltyCode(),
                services,
                true);
        GallezaApp.getEventBus().post(onSetupOrderEvent);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void AfterInitOrder(AfterInitOrderEvent event) {
        dismissProgress();
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so location tracking is requested again after onPause stopped it.
        initMapState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_galleza, menu);
        // Search is hidden on this screen; the menu is kept in optionsMenu for the base class.
        menu.findItem(R.id.action_search).setVisible(false);
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            // The profile item is consumed here without any action.
            case R.id.action_profile:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        LogUtils.i("*****", "destroy");
        // The phones popup may still be open when the activity goes away, so it is dismissed here.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onUserInteraction() {

        super.onUserInteraction();
        userIsInteracting = true;
    }

    /**
     * Called from LoadList.onPostExecute. The touch listener stops parent views from taking drag
     * gestures so the map can be panned inside the scrolling layout; the rest runs once the map is
     * ready.
     */
    private void loadMap() {
        CustomMapFragment supportMapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        supportMapFragment.setListener(new CustomMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                FrameLayout mapContainer = (FrameLayout) findViewById(R.id.map_container);
                mapContainer.requestDisallowInterceptTouchEvent(true);

            }
        });
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                if (googleMap != null) {
                    // Set once a geocoded marker is placed, so the GPS fallback below only runs
                    // when geocoding found nothing or failed.
                    boolean defaultMarkerUsed = false;
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setZoomGesturesEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    try {
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException ignored) {
                        // Location permission was refused; the map shows without the user's place.
                    }

                    // Spinner positions from this array line up with googleMapType entries and
                    // with the index stored by GoogleMapData.
                    String[] items = getResources().getStringArray(R.array.mapLayer);
                    ArrayAdapter<String> spinnerAdpter = new ArrayAdapter<String>(context, R.layout.spinner_item, items);
                    spinnerAdpter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spMapLayer.setAdapter(spinnerAdpter);

                    // The stored index picks the starting map type; setSelection may fire
                    // onItemSelected, which the userIsInteracting check ignores before any user
                    // touch.
                    googleMap.setMapType(googleMapType.get(GoogleMapData.getGoogleMapType()));
                    spMapLayer.setSelection(GoogleMapData.getGoogleMapType());
                    spMapLayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            if (userIsInteracting) {
                                // Only positions 0 to 3 map to a type in googleMapType; the index
                                // is stored even if it falls outside that range.
                                if (i == 0 || i == 1 || i == 2 || i == 3) {
                                    googleMap.setMapType(googleMapType.get(i));
                                }
                                GoogleMapData.storeGoogleMapType(i);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    // With no coordinates the typed address text is geocoded and the first match
                    // gets the marker; if that yields no result or throws IOException, the camera
                    // moves to the device's position instead, without a marker, and only when GPS
                    // can be read.
                    if (latitude == 0 && longitude == 0) {
                        try {
                            List<Address> listResult = geocoder.getFromLocationName(txtAddress.getText().toString(), 1);
                            if (listResult.size() > 0) {
                                Address addressFromService = listResult.get(0);
                                LatLng latLng = new LatLng(addressFromService.getLatitude(), addressFromService.getLongitude());
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                googleMap.addMarker(new MarkerOptions().position(latLng)
                                        .title(Html.fromHtml(getIntent().getExtras().getString("address")).toString())
                                        .draggable(true)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.new_cluster)));

                                // getInfoWindow returning null keeps the default window frame, and
                                // getInfoContents fills it with the marker layout showing the
                                // formatted address.
                                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                                    @Override
                                    public View getInfoWindow(Marker arg0) {
                                        return null;
                                    }

                                    @Override
                                    public View getInfoContents(Marker marker) {
                                        View view = getLayoutInflater().inflate(R.layout.marker, null);
                                        TextView info = (TextView) view.findViewById(R.id.info);
                                        info.setText(Html.fromHtml(getIntent().getExtras().getString("address")));
                                        return view;
                                    }
                                });
                                // Returning true consumes the click so the map's default marker
                                // handling is skipped, and the info window is opened explicitly
                                // instead.
                                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                        marker.showInfoWindow();
                                        return true;
                                    }
                                });
                                defaultMarkerUsed = true;
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!defaultMarkerUsed && gpsTracker.canDetectGPS()) {
                            LatLng latLng = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        }
                    } else {
                        // Known coordinates get the marker, zoom 15 and the same info window
                        // handling as the geocoded case.
                        LatLng latLng = new LatLng(latitude, longitude);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                        googleMap.addMarker(new MarkerOptions().position(latLng)
                                .title(Html.fromHtml(getIntent().getExtras().getString("address")).toString())
                                .draggable(true)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.new_cluster)));

                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                            @Override
                            public View getInfoWindow(Marker arg0) {
                                return null;
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                View view = getLayoutInflater().inflate(R.layout.marker, null);
                                TextView info = (TextView) view.findViewById(R.id.info);
                                info.setText(Html.fromHtml(getIntent().getExtras().getString("address")));
                                return view;
                            }
                        });
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                marker.showInfoWindow();
                                return true;
                            }
                        });
                    }
                }
            }
        });
    }

    private void showRoute() {
        // The route is refused when the office has no coordinates: both -1 (unreadable geo) or
        // both 0 (no geo, or the extras missing).
        if ((latitude == -1 && longitude == -1) || (latitude == 0 && longitude == 0)) {
            Toast.makeText(context, getString(R.string.cannot_make_route_without_office_coordinates), Toast.LENGTH_SHORT).show();
            return;
        } else if (Common.isConnectedToInternet(context)) {
            String srcLatitude = Double.toString(latitude);
            String srcLongitude = Double.toString(longitude);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + srcLatitude + "," + srcLongitude));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + srcLatitude + "," + srcLongitude + "?q=" + srcLatitude + "," + srcLongitude + "&z=17"));
            }
            // If no installed activity can open the URI, the store page of the maps application is
            // opened; when that also has no handler, the exception is swallowed and nothing
            // happens.
            PackageManager pm = getPackageManager();
            List<ResolveInfo> lst = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (lst != null && lst.size() > 0) {
                startActivity(intent);
            } else {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException ignored) {
                    // No store application is available to open the page.
                }
            }
        } else {
            // Offline, the toast joins the route failure text and the no connection text.
            Toast.makeText(
                    context,
                    getString(R.string.could_not_make_route)
                            + getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Switches the lower panel from map to information text; the literal string "null" is treated
     * the same as a missing extra and shows the no information text.
     */
    private void showInformation() {

        String information = getIntent().getExtras().getString("information");
        if (information != null && !information.equals("null")) {
            txtInformation.setTextColor(getResources().getColor(R.color.new_main_green_dark));
            // Doubled angle brackets are escaped before Html.fromHtml so they are not parsed as
            // tags. For example, "<<Sale>>" becomes "&lt;&lt;Sale&gt;&gt;" and is displayed as
            // "<<Sale>>".
            information = information.replaceAll("<<", "&lt;&lt;").replaceAll(">>", "&gt;&gt;");
            txtInformation.setText(Html.fromHtml(information));
        } else {
            txtInformation.setText(getString(R.string.no_information));
        }
        llMapInfo.setVisibility(View.GONE);
        llInformation.setVisibility(View.VISIBLE);
        spMapLayer.setVisibility(View.GONE);
        Analytics.logOfficeInfo();

    }

    /**
     * Dispatches clicks by view id for the information, route and hide information views.
     */
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.btnInformation:
                showInformation();
                break;
            case R.id.btnRoute:
                showRoute();
                break;
            case R.id.txtHideInformation:
                // Hiding the information restores the map panel and the map layer spinner.
                spMapLayer.setVisibility(View.VISIBLE);
                llInformation.setVisibility(View.GONE);
                llMapInfo.setVisibility(View.VISIBLE);
                break;


        }
    }

    /**
     * Builds and shows the phone popup. Commas become semicolons so both act as separators, then
     * each part is trimmed and formatted; for example "111, 222" becomes "111; 222" and the list
     * holds the formatted "111" and "222". Null or empty input returns before any popup is made,
     * leaving popupWindow null.
     */
    private void loadPhoneList(String phones) {
        if (phones == null) {
            return;
        } else if (phones.equals("")) {
            return;
        }

        if (phones.contains(",")) {
            phones = phones.replace(",", ";");
        }

        List<String> phoneList = new ArrayList<>();

        if (phones.contains(";")) {
            String[] phonesList = phones.split(";");
            for (String item : phonesList) {
                phoneList.add(PhoneUtils.formatPhone(item.trim()));
            }

        } else {
            phoneList.add(PhoneUtils.formatPhone(phones));
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.category_list, null);
        // The popup is 180 dp wide and focusable; the ColorDrawable background together with
        // setOutsideTouchable lets a touch outside close it.
        popupWindow = new PopupWindow(view, ScreenDimensionUtils.convertDipToPixels(180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(txtPhones, 0, 0);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.phone_list_item, R.id.textView, phoneList);

        ListView lvCategory = (ListView) view.findViewById(R.id.listView);
        lvCategory.setAdapter(adapter);
        lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                popupWindow.dismiss();
                // The popup closes first, then the call placement waits for the call permission
                // result; a refusal does nothing.
                requestCallPhonePermission().subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isAllowed) {
                        if (isAllowed) {
                            // The shown, formatted number is converted back to a dialable string
                            // by convertPhone.
                            String phoneNumber = convertPhone(phoneList.get(i).trim());
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(callIntent);
                            Toast.makeText(context, getString(R.string.dialing) + phoneNumber, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * First tap: the popup is built and shown by loadPhoneList after a 100 ms delay, and the
     * second check is skipped because popupWindow is still null at that moment. Later taps only
     * show the existing popup again if it is hidden. If phones is null or empty, popupWindow stays
     * null and each tap schedules another build attempt.
     */
    private void showCategoriesAsDropDown() {
        if (popupWindow == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadPhoneList(phones);
                }
            }, 100);
        }
        if (popupWindow != null && !popupWindow.isShowing()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    popupWindow.showAsDropDown(txtPhones, 0, 0);
                }
            }, 100);
        }
    }

    /**
     * Numbers starting with "(", "0", "9" or "-" get the country prefix in front, then brackets,
     * dashes and spaces are removed. For example, "(912) 345-67-89" becomes the prefix followed by
     * "9123456789"; a number starting with another digit keeps no prefix.
     */
    private String convertPhone(String number) {
        if (phonePrefix == null) {
            phonePrefix = new Settings(context).getCountryEnum().getPhonePreffix();
        }

        if (number.startsWith("(") || number.startsWith("0") || number.startsWith("9") || number.startsWith("-")) {
            number = phonePrefix + number;
        }
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replace("-", "");
        number = number.replace(" ", "");
        return number;
    }

    /**
     * Reads the office timetables off the main thread. Each cursor row becomes one group holding
     * its description under NAME1 and seven child maps, Monday to Sunday, with the day name under
     * NAME1 and the hours under NAME2; NAME3 is never filled, so its lookup returns null.
     */
    private class LoadList extends AsyncTask<Void, Void, Void> {
        private DatabaseHelper dbHelper;
        private final String NAME1 = "NAME1";
        private final String NAME2 = "NAME2";
        private final String NAME3 = "NAME3";

        private List<Map<String, String>> groupData;
        private List<List<Map<String, String>>> childData;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            elvMain.setVisibility(View.INVISIBLE);
            pbLoading.setVisibility(View.VISIBLE);
            // The helper is taken in onPreExecute and closed in the finally block of
            // doInBackground, even when the query throws.
            dbHelper = DatabaseHelper.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A task cancelled before it starts returns without touching the database.
            if (isCancelled())
                return null;

            try {
                // The office id comes from the "id" extra; getInt gives 0 when the key is missing.
                Cursor cursor = dbHelper.getCursor(new Queries().getWorkhourByOfficeId(getIntent().getExtras().getInt("id")));

                if (cursor != null) {

                    // groupData and childData are only created when the cursor has at least one
                    // row, so an empty result leaves them null and onPostExecute sets a null
                    // adapter.
                    if (cursor.moveToFirst()) {
                        groupData = new ArrayList<Map<String, String>>();
                        childData = new ArrayList<List<Map<String, String>>>();

                        // Calendar.DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so child j
                        // from Monday to Saturday is highlighted when dayNumber equals j + 2, and
                        // Sunday, j = 6, when it equals 1. On a Wednesday, dayNumber is 4 and
                        // child 2 gets the mark.
                        int dayNumber = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        do {

                            // Each Timetable is built from the cursor's current row, so it has to
                            // be read before moveToNext advances it.
                            final Timetable workhour = new Timetable(cursor);
                            Map<String, String> curGroupMap = new HashMap<>();

                            groupData.add(curGroupMap);
                            curGroupMap.put(NAME1, workhour.description);

                            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                            for (int j = 0; j < 7; j++) {
                                Map<String, String> curChildMap = new HashMap<>();
                                children.add(curChildMap);

                                switch (j) {

                                    case 0:
                                        curChildMap.put(NAME1, getString(R.string.monday));
                                        curChildMap.put(NAME2, workhour.monday);
                                        if (dayNumber == 2) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }

                                        break;


                                    case 1:
                                        curChildMap.put(NAME1, getString(R.string.tuesday));
                                        curChildMap.put(NAME2, workhour.tuesday);
                                        if (dayNumber == 3) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }
                                        break;

                                    case 2:
                                        curChildMap.put(NAME1, getString(R.string.wednesday));
                                        curChildMap.put(NAME2, workhour.wednesday);
                                        if (dayNumber == 4) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }
                                        break;

                                    case 3:
                                        curChildMap.put(NAME1, getString(R.string.thursday));
                                        curChildMap.put(NAME2, workhour.thursday);
                                        if (dayNumber == 5) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }
                                        break;

                                    case 4:
                                        curChildMap.put(NAME1, getString(R.string.friday));
                                        curChildMap.put(NAME2, workhour.friday);
                                        if (dayNumber == 6) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }
                                        break;

                                    case 5:
                                        curChildMap.put(NAME1, getString(R.string.saturday));
                                        curChildMap.put(NAME2, workhour.saturday);
                                        if (dayNumber == 7) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }
                                        break;

                                    case 6:
                                        curChildMap.put(NAME1, getString(R.string.sunday));
                                        curChildMap.put(NAME2, workhour.sunday);
                                        if (dayNumber == 1) {
                                            curChildMap.put(HIGHLIGHT_ROW, "1");
                                        }
                                        break;
                                }
                            }
                            childData.add(children);

                        } while (cursor.moveToNext());
                    }
                    // The cursor is closed here only when the loop ends normally; the finally
                    // block closes only the helper.
                    cursor.close();
                }
            } finally {
                dbHelper.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // A cancelled task leaves the adapter unset, but the visibility changes and loadMap
            // below still run.
            if (!isCancelled()) {

                CustomExpandableListAdapter adapter = (groupData == null) ? null : new CustomExpandableListAdapter(
                        context,
                        groupData,
                        R.layout.schedule_list_group_item,
                        new String[]{NAME1},
                        new int[]{android.R.id.text1},
                        childData,
                        R.layout.schedule_list_child_item,
                        new String[]{NAME1, NAME2, NAME3},
                        new int[]{R.id.textView, R.id.textView2, R.id.textView3});

                elvMain.setAdapter(adapter);
            }

            elvMain.setVisibility(View.VISIBLE);
            // The map is loaded only after the schedule query has finished.
            loadMap();
            pbLoading.setVisibility(View.GONE);
        }

    }

    /**
     * Posted 700 ms after a routine label tap to switch the tint off again.
     */
    private Runnable highlightCallback = new Runnable() {
        @Override
        public void run() {
            updateExpandableList();
        }
    };

    /**
     * Expandable list adapter that binds map values to views by key: groupFrom[i] fills view
     * groupTo[i] and childFrom[i] fills childTo[i], so each pair of arrays must have matching
     * order and the key arrays at least as many entries as the id arrays. Today's row and the tap
     * flash are painted here from HIGHLIGHT_ROW and highlightOnTap.
     */
    public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;
        private List<Map<String, String>> groupData;
        private List<List<Map<String, String>>> childData;
        private int groupLayout;
        private int childLayout;
        private String[] groupFrom;
        private String[] childFrom;
        private int[] groupTo;
        private int[] childTo;

        public CustomExpandableListAdapter(
                Context context,
                List<Map<String, String>> groupData,
                int groupLayout,
                String[] groupFrom,
                int[] groupTo,
                List<List<Map<String, String>>> childData,
                int childLayout,
                String[] childFrom,
                int[] childTo) {
            this.groupData = groupData;
            this.groupLayout = groupLayout;
            this.groupFrom = groupFrom;
            this.groupTo = groupTo;
            this.childData = childData;
            this.childLayout = childLayout;
            this.childFrom = childFrom;
            this.childTo = childTo;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Null-tolerant lookups, so a null childData or group list yields null instead of
            // throwing.
            List<Map<String, String>> childList = (childData == null) ? null : childData.get(groupPosition);
            return (childList == null) ? null : childList.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, and hasStableIds reports them as stable.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(childLayout, null);
            }
            // Today's row gets white text on the label color background. Other rows use dark green
            // for the first two text views and grey 0xFF606060 for the rest; their background is
            // the green tint while highlightOnTap is on, white otherwise. Today's background takes
            // priority over the tint.
            Map<String, String> curChildData = childData.get(groupPosition).get(childPosition);
            boolean highlighted = "1".equals(curChildData.get(HIGHLIGHT_ROW));
            for (int i = 0; i < childTo.length; i++) {
                TextView txtChild = (TextView) convertView.findViewById(childTo[i]);
                txtChild.setText(curChildData.get(childFrom[i]));
                if (highlighted) {
                    txtChild.setTextColor(getResources().getColor(R.color.white));
                } else {
                    // Index 1 is the last view painted dark green, so views 0 and 1, day name and
                    // hours, share that color.
                    int firstTextView1 = 1;
                    txtChild.setTextColor((i <= firstTextView1) ? getResources().getColor(R.color.new_main_green_dark) : 0xFF606060);
                }
            }

            if (highlighted) {
                convertView.setBackgroundColor(getResources().getColor(R.color.main_screen_label_text_color_light));
            } else if (highlightOnTap) {
                convertView.setBackgroundColor(getResources().getColor(R.color.new_main_green_light_transparent));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.white));
            }


            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Seven per group as built by LoadList; zero when there is no data.
            return (childData == null) ? 0 : childData.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (groupData == null) ? null : groupData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // No data gives an empty list instead of an exception.
            return (groupData == null) ? 0 : groupData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Each group view is reused when possible and its text filled from the group map by
            // the groupFrom and groupTo pairs.
            if (convertView == null) {
                convertView = inflater.inflate(groupLayout, null);
            }
            for (int i = 0; i < groupTo.length; i++) {
                TextView txtGroup = (TextView) convertView.findViewById(groupTo[i]);
                txtGroup.setText(groupData.get(groupPosition).get(groupFrom[i]));
            }

            // Groups share the tap tint but have no today highlight.
            if (highlightOnTap) {
                convertView.setBackgroundColor(getResources().getColor(R.color.new_main_green_light_transparent));
            } else {

                convertView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Positions serve as ids, which the list takes as stable between data changes.
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            // Every child row reports itself selectable.
            return true;
        }

    }

    /**
     * When location permission is granted, a new GPSTracker replaces the one made in onCreate and
     * starts tracking; onPause stops whichever tracker is current.
     */
    private void initMapState() {
        requestLocationPermissions().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean isAllowed) {
                if (isAllowed) {
                    gpsTracker = new GPSTracker(OfficeActivity.this);
                    gpsTracker.startTracking();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the pending callback that would switch the tint off, so a pause inside
        // the 700 ms flash would leave the tint on; it is cleared here.
        highlightOnTap = false;
        if (elvMain != null) elvMain.invalidateViews();
        // Registration is needed before any change office or order setup response can reach the
        // subscriber methods.
        if (!isRegistered) {
            GallezaApp.getEventBus().register(this);
            isRegistered = true;
        }
        // In favourite-selection mode, when the availability check fails, a broadcast with a
        // custom action is sent and the screen closes.
        if (askFavorite && !GallezaApp.getUserDataManager().checkAvaliability()) {
            Intent intent = new Intent("ru.galleza.application.lockInz");
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means bus events posted while the activity is paused are not
        // delivered to this screen.
        if (isRegistered) {
            GallezaApp.getEventBus().unregister(this);
            isRegistered = false;
        }

        // Tracking stops on every pause and restarts through initMapState in onStart.
        gpsTracker.stopTracking();
        // handler stays null until the first routine label tap, so there may be nothing to cancel.
        if (handler != null) {
            handler.removeCallbacks(highlightCallback);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onApiErrorEvent(RetrofitError retrofitError) {
        String message = retrofitError.getMessage();
        Toast.makeText(GallezaApp.getContext(), message, Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onError(ApiErrorEvent error) {
        // Only the first error is shown, which relies on the list holding at least one entry.
        ApiError item = error.getErrors().get(0);
        onError(item.getMessage());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onError(RetrofitErrorEvent errorEvent) {
        // The error object's toString text is shown and the dialog dismissed.
        onError(errorEvent.getError().toString());
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onError(NetworkUnavailableEvent error) {

        // A missing network only closes the progress dialog; the connection bar is handled by
        // updateConnectionBar.
        dismissProgress();
    }

    /**
     * Shared by the error subscribers: shows the message and closes any progress dialog so the
     * user can retry.
     */
    private void onError(String message) {

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        dismissProgress();
    }

    /**
     * Tapping the bar while offline runs the connection check again.
     */
    private View.OnClickListener connectionBarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkConnectionBar();
        }
    };

    /**
     * Runs the base check and then redraws the bar from the current connectivity.
     */
    @Override
    public void checkConnectionBar() {
        super.checkConnectionBar();
        updateConnectionBar(Common.isConnectedToInternet(this));
    }

    @Override
    public void onNetworkStateChange(boolean state) {
        updateConnectionBar(state);
    }

    /**
     * Connected: the bar is hidden and loses its click listener. Offline: it is shown and tapping
     * it rechecks the connection.
     */
    private void updateConnectionBar(boolean isConnected) {
        if (isConnected) {
            connectionBar.setVisibility(View.GONE);
            connectionBar.setOnClickListener(null);
        } else {
            connectionBar.setVisibility(View.VISIBLE);
            connectionBar.setOnClickListener(connectionBarClick);
        }

    }
}
