/*
 * Lets the user pick the address for a doctor order, either by typing a query and choosing from
 * place suggestions, or by panning a map under a fixed centre marker. Place queries, place details
 * and reverse geocoding are posted as events on the app event bus. Replies come back to the
 * @Subscribe handlers, which tell them apart by request code. On the map path, the point under the
 * marker is reverse-geocoded after the finger lifts or the camera settles, and the result is shown
 * in the address text; confirming writes the address into the stored DoctorOrder and finishes. Bus
 * registration and location updates are started in onResume and stopped in onPause, so replies and
 * fixes only arrive while the screen is in front.
 */
package ru.galleza.application.app.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import ru.galleza.application.GallezaApp;
import ru.galleza.application.R;
import ru.galleza.application.customviews.SearchEditText;
import ru.galleza.application.customviews.TouchableFrameLayout;
import ru.galleza.application.model.Address;
import ru.galleza.application.model.AddressInfo;
import ru.galleza.application.model.DoctorOrder;
import ru.galleza.application.model.GooglePlace;
import ru.galleza.application.services.http.events.request.GetGeocoderAddressesInfoEvent;
import ru.galleza.application.services.http.events.request.GetPlaceDetailsEvent;
import ru.galleza.application.services.http.events.request.GetPlacesEvent;
import ru.galleza.application.services.http.events.respond.ObtainGeocoderAddressesEvent;
import ru.galleza.application.services.http.events.respond.ObtainGooglePlacesEvent;
import ru.galleza.application.utils.Common;
import ru.galleza.application.utils.LogUtils;

import rx.functions.Action1;

/**
 * The SEARCH_MODE_KEY extra picks one of two modes. Search mode shows only the suggestion list,
 * and a tapped suggestion is geocoded straight into the order. Map mode shows the map and swaps in
 * the list only while the search field has focus.
 */
public class CallDoctorChooseAddressActivity extends BaseActivity {

    private static final String TAG = CallDoctorChooseAddressActivity.class.getSimpleName();

    /**
     * Request codes travel inside the posted events and come back on the replies, so each handler
     * can tell which request a reply answers. FIND_POSITION_CODE marks map-centre lookups and
     * PLACE_DECODE_CODE marks search-mode geocoding of a chosen place; the other two mark
     * suggestion and detail queries.
     */
    private static final long FIND_POSITION_CODE = 123;
    private static final long PLACE_DECODE_CODE = 321;
    private static final long GET_PLACES_CODE = 568;
    private static final long PLACE_DETAILS_CODE = 585;

    public static final String SEARCH_MODE_KEY = "search_mode";
    public static final String DEFAULT_SEARCH_VALUE_KEY = "default_search_value";


    private View listLayout, mapLayout;
    private TouchableFrameLayout mapFragmentLayout;
    private View actionBarView;
    /**
     * Set true once the marker is placed and cleared by any location fix; while it is true, an
     * empty geocoder reply leaves the address text alone instead of showing the failure message.
     */
    private boolean notLocated;

    private View clearButton;
    private EditText searchQuery;

    private AddressListAdapter adapter;

    private LocationManager mLocationManager;
    private String provider;
    private Location location;
    private GoogleMap map;
    /**
     * The address that returnResult writes into the order; it stays null until a lookup or typed
     * entry sets it, and a failed map lookup resets it to null, which makes the affirm button do
     * nothing.
     */
    private String address;
    private TextView addressText;
    /**
     * Screen point under the marker's tip, computed after layout; findCurrentPosition projects it
     * into map coordinates, so it must be set before any lookup from the map centre.
     */
    private Point centerPosition;
    private boolean isSearchMode;
    private String defaultSearchValue;

    /**
     * Only the first fix, seen while the stored location is still null, moves the camera; later
     * fixes just update the stored location so the map is not pulled away from where the user
     * panned.
     */
    private LocationListener locationTrackingListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(CallDoctorChooseAddressActivity.this.location == null && map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                        location.getLongitude()), 14.0f));
            }
            CallDoctorChooseAddressActivity.this.location = location;
            notLocated = false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Handler handler = new Handler();
    /**
     * Posted 300 ms after a finger lifts from the map; findPosition removes any pending copy, so a
     * tap or a newer lookup replaces it rather than running twice.
     */
    private Runnable onReleaseFindPositionRunnable = new Runnable() {
        @Override
        public void run() {
            findCurrentPosition();
        }
    };
    /**
     * Raised right after the code itself animates the camera to a geocoded point, so the
     * camera-change callback that follows is skipped once instead of looking up the spot just
     * resolved.
     */
    private boolean disableCameraChangeListener = false;
    /**
     * Read by the home button to decide between going back to the map and leaving the screen.
     */
    private boolean isListShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the screen starts in portrait rather than rotating after
        // creation.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        isSearchMode = getIntent().getBooleanExtra(SEARCH_MODE_KEY, false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(null);

        String systemLocale = GallezaApp.getContext().getResources().getConfiguration().locale.getLanguage();
        String appLocaleFromPrefs = GallezaApp.getUserDataManager().getCurrentLocale();

        // A mismatch between the stored app language and the system language closes the screen at
        // once and skips init, so no views, listeners or location requests are set up.
        if (!appLocaleFromPrefs.equalsIgnoreCase(systemLocale)) {
            finish();

        } else {
            init();
        }
        setToolbarShadow(0);
    }

    @Override
    protected int provideScreenLayout() {
        return R.layout.activity_call_doctor_address;
    }

    @Override
    public void onBackPressed() {
        hideKB();
        super.onBackPressed();
    }

    /**
     * Wires the list, search field and, in map mode, the map and its buttons. Location work waits
     * for the permission result.
     */
    private void init() {
        listLayout = findViewById(R.id.list_layout);
        mapLayout = findViewById(R.id.map_layout);
        mapFragmentLayout = (TouchableFrameLayout) findViewById(R.id.map_fragment_layout);
        addressText = (TextView) findViewById(R.id.address_text);

        ListView listView = (ListView) findViewById(R.id.address_list);
        adapter = new AddressListAdapter(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.no_matches_view));

        // The location manager is only created when permission is granted; every later use checks
        // mLocationManager for null to cover the refused case.
        requestLocationPermissions().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                if (aBoolean) {
                    // Получить LocationManager для получения местоположения
                    mLocationManager = (LocationManager) getSystemService(
                            Context.LOCATION_SERVICE);

                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);

                    provider = mLocationManager.getBestProvider(criteria, true);

                    //Получить текущие Координаты
                    startLocationUpdating();

                    // Seeds the stored location with the last known fix so searches and the map
                    // can use it before any update arrives. With no enabled provider there is none.
                    location = provider == null ? null : mLocationManager.getLastKnownLocation(provider);
                    // Because location has just been assigned, the listener's first-fix camera
                    // move is skipped here; the call only stores the fix again and clears
                    // notLocated.
                    if (location != null) {
                        locationTrackingListener.onLocationChanged(location);
                    }
                }
            }
        });
        // A tapped suggestion asks for the place's details by its place id; onObtainGooglePlaces
        // acts on the reply with PLACE_DETAILS_CODE.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKB();
                LocalAddress item = adapter.getItem(position);

                GooglePlace originalPlace = item.originalPlace;
                GallezaApp.getEventBus().post(new GetPlaceDetailsEvent(PLACE_DETAILS_CODE, originalPlace.getPlaceId()));

            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        actionBarView = layoutInflater.inflate(R.layout.call_doctor_address_actionbar , null);
        searchQuery = (EditText) actionBarView.findViewById(R.id.search_query);
        ((SearchEditText) searchQuery).setCallback(new SearchEditText.OnHideCallback() {
            @Override
            public void onBackPressed() {
                isShown = false;
            }
        });
        getSupportActionBar().setCustomView(actionBarView);
        // Gaining focus opens the keyboard and list; showListLayout(false) moves focus to the
        // action bar view, so this fires again on the next tap.
        searchQuery.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKB();
                    showListLayout(true);
                }
            }
        });
        clearButton = actionBarView.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchQuery.setText("");
            }
        });

        // Every edit posts a fresh places query, and an empty field clears the list instead (see
        // searchText).
        searchQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText(s.toString());
            }
        });
        // Enter or Done takes the typed text as the address exactly as written, without geocoding
        // it, and finishes.
        searchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    selectAddress(searchQuery.getText().toString());
                    returnResult();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Setting the default text triggers the text watcher, so a search for that value is posted
        // straight away.
        if (isSearchMode) {
            defaultSearchValue = getIntent().getStringExtra(DEFAULT_SEARCH_VALUE_KEY);
            searchQuery.setText(defaultSearchValue);
            showListLayout(true);

        } else {
            showListLayout(false);

            loadMap();
            findViewById(R.id.affirm_address).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (address != null) {
                        returnResult();
                    }
                }
            });

            // Posted so the layout has been measured before its size is read. Example: a 1080×1600
            // map layout where 28dp converts to 84px gives a centre of (540, 884). The marker's
            // left margin is x minus half its width and its top margin is y minus its full height,
            // so the marker's bottom edge sits on that point.
            mapLayout.post(new Runnable() {
                @Override
                public void run() {
                    notLocated = true;
                    centerPosition = new Point(mapLayout.getWidth() / 2, mapLayout.getHeight() / 2 + Common.dpToPixels(28f));
                    View view = findViewById(R.id.marker);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.leftMargin = centerPosition.x - view.getWidth() / 2;
                    layoutParams.topMargin = centerPosition.y - view.getHeight();
                    view.setLayoutParams(layoutParams);
                }
            });

            //Получить текущие Координаты
            findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Until the map is ready there is no camera to move.
                    if (map == null) {
                        return;
                    }
                    // A missing map fix, or one with a zero coordinate, falls back to the fix
                    // stored from the location listener.
                    Location location = map.getMyLocation();
                    if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                        location = CallDoctorChooseAddressActivity.this.location;
                    }
                    if (location != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), 14.0f));
                    }
                }
            });
        }
    }

    /**
     * Registers the same listener with both the GPS and network providers. It is called after
     * permission is granted and again in every onResume; stopLocationUpdating removes the listener
     * from both.
     */
    private void startLocationUpdating() {
        // Разрешить GPS-приёмнику слушать обновления с частотой 5 секунд 10 метров
        if(mLocationManager != null) {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 10, locationTrackingListener);
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 10, locationTrackingListener);
        }
    }

    /**
     * Reads the stored order, replaces its address with the current one (which may be raw typed
     * text) and saves it back before closing.
     */
    private void returnResult() {
        DoctorOrder order = GallezaApp.getUserDataManager().getOrder();
        order.setAddress(address);
        GallezaApp.getUserDataManager().setOrder(order);

        finish();
    }


    /**
     * map stays null until the async callback runs, and stays null for good if the fragment is not
     * found; the handlers that touch the map check for that.
     */
    private void loadMap() {
        SupportMapFragment fm = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        if (fm != null) {
            fm.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    LogUtils.i("********", "Карта создана");

                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException ignored) {
                        // Location permission was refused; the map shows without the user's place.
                    }
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // Top padding moves the point that camera updates centre on 30dp below the
                    // view's middle, close to the marker drawn 28dp below it.
                    map.setPadding(0, Common.dpToPixels(60), 0, 0);

                    if (location != null) {
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), 14.0f));
                    }


                    // Returning false leaves the gesture to the map; only the finger lift is used,
                    // to schedule the delayed centre lookup.
                    mapFragmentLayout.setTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                handler.postDelayed(onReleaseFindPositionRunnable, 300);
                            }
                            return false;
                        }
                    });

                    // Once tiles are loaded the camera is centred on the best known location,
                    // which also sets off a centre lookup through the camera-change listener.
                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            getMapLocation();
                        }
                    });

                    // A tap geocodes the tapped point and asks for the camera to move onto the
                    // result.
                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            findPosition(latLng, true);
                        }
                    });

                    // Camera moves while a finger is down are ignored here, because the release
                    // runnable covers them; other moves (animations, flings ending) trigger a
                    // lookup at once.
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            if (disableCameraChangeListener) {
                                disableCameraChangeListener = false;
                                return;
                            }
                            if (!mapFragmentLayout.isMapTouched()) {
                                findCurrentPosition();
                            }
                        }
                    });
                    // Keeps the stored location in step with the map's own location dot, for the
                    // my-location button and searches.
                    map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            CallDoctorChooseAddressActivity.this.location = location;
                        }
                    });
                }
            });
        }
    }

    /**
     * Needs both map and centerPosition to be set; it is reached from camera callbacks and the
     * release runnable, which only exist after the map is ready.
     */
    private void findCurrentPosition() {
        LatLng center = map.getProjection().fromScreenLocation(centerPosition);
        findPosition(center, false);
    }

    /**
     * Cancels any pending release lookup, shows the loading text and posts the query; the
     * moveCamera flag rides inside the request and is read back from the reply.
     */
    private void findPosition(LatLng latLng, boolean moveCamera) {
        // находим информацию по точке на карте
        if (onReleaseFindPositionRunnable != null) {
            handler.removeCallbacks(onReleaseFindPositionRunnable);
        }
        addressText.setText(R.string.loading);
        GallezaApp.getEventBus().post(new GetGeocoderAddressesInfoEvent(FIND_POSITION_CODE, latLng, moveCamera));
    }

    /**
     * Replies with FIND_POSITION_CODE come from map lookups. Any other code comes from search-mode
     * geocoding of a chosen place and finishes the screen.
     */
    @Subscribe
    public void onObtainGeocoderAddresses(ObtainGeocoderAddressesEvent event) {
        //получили данные по текущей точке
        List<Address> addresses = event.getData();
        if (event.getRequestCode() == FIND_POSITION_CODE) {
            if (addresses != null && addresses.size() > 0) {
                Address appropriate = findAppropriate(addresses);
                if (appropriate == null || map == null) {
                    return;
                }

                selectAddress(AddressInfo.getFromGoogleAddress(appropriate).getFormattedAddress());
                LatLng latLng = new LatLng(appropriate.getLatitude(), appropriate.getLongitude());

                // The cast holds because only findPosition posts geocoder requests with
                // FIND_POSITION_CODE.
                if (((GetGeocoderAddressesInfoEvent) event.getRequestEvent()).moveCamera) {
                    CameraUpdate camera = CameraUpdateFactory.newLatLng(latLng);
                    map.animateCamera(camera);
                    // Raised after animating so the camera change this causes is swallowed once
                    // instead of starting another lookup.
                    disableCameraChangeListener = true;
                }
            } else {
                // Before any fix has arrived, an empty reply is ignored so the start-up state is
                // not replaced by a failure message.
                if (!notLocated) {
                    address = null;
                    addressText.setText(R.string.could_not_detect_address);
                }
            }
        } else {
            // Search mode takes the best geocoded match for the chosen place as the address and
            // returns straight away.
            if (addresses != null && addresses.size() > 0) {
                selectAddress(AddressInfo.getFromGoogleAddress(findAppropriate(addresses)).getFormattedAddress());
                returnResult();
            }
        }
    }

    /**
     * Returns the first entry that is precise (rooftop or geometric centre) and typed as a route
     * or street address, or else the first entry. Example: for [approximate locality,
     * geometric-centre route] it returns the route. The list must not be empty, which both callers
     * check.
     */
    private Address findAppropriate(List<Address> addresses) {
        for (Address address : addresses) {
            boolean rightType = address.getLocationType() == Address.LocationType.GEOMETRIC_CENTER
                    || address.getLocationType() == Address.LocationType.ROOFTOP;
            if (!rightType) {
                continue;
            }
            List<String> types = address.getTypes();
            if (types == null) {
                continue;
            }
            boolean containsRoute = types.contains("route");
            boolean containsStreet = types.contains("street_address");

            if (!containsRoute && !containsStreet) {
                continue;
            }
            return address;
        }
        return addresses.get(0);
    }

    /**
     * Keeps the stored address and the visible address text in step.
     */
    private void selectAddress(String address) {
        this.address = address;
        addressText.setText(address);
    }

    /**
     * Toggles rather than sets the keyboard, so the result depends on its current state; isShown
     * tracks that state for showKB and hideKB.
     */
    private void managetKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
    * показываем_клавиатуру
    */
    private void showKB() {
        // Toggles only when the keyboard is believed hidden, so repeated calls do not close it
        // again.
        if (!isShown) {
            managetKeyboard();
            isShown = true;
        }
    }

    private boolean isShown = false;

    /**
    * прячем_клавиатуру
    */
    private void hideKB() {
        if (isShown) {
            managetKeyboard();
            isShown = false;
        }

    }

    /**
     * Hiding the list empties the query, which clears the suggestions through the text watcher,
     * and moves focus off the field so the focus listener can fire again later.
     */
    private void showListLayout(boolean show) {
        if (show) {
            searchQuery.requestFocus();
            clearButton.setVisibility(View.VISIBLE);
        } else {
            searchQuery.setText("");
            clearButton.setVisibility(View.GONE);
            actionBarView.requestFocus();
        }

        isListShown = show;
        listLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mapLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // In map mode with the list open, home returns to the map; in every other case it
            // leaves the screen through onBackPressed.
            if (isListShown && !isSearchMode) {
                hideKB();
                showListLayout(false);
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Without a fix the search is biased to (0, 0). The query is passed twice; the second copy
     * comes back on the reply as the filter text used for highlighting.
     */
    private void searchText(String query) {
        if (query.length() > 0) {
            LatLng location = this.location == null ? new LatLng(0, 0) : new LatLng(this.location.getLatitude(),
                    this.location.getLongitude());
            GallezaApp.getEventBus().post(new GetPlacesEvent(GET_PLACES_CODE, query, query, location));
        } else {
            adapter.clear();
        }
    }

    @Subscribe
    public void onObtainGooglePlaces(ObtainGooglePlacesEvent event) {
        // Results replace the list. The highlight uses the filter text carried by the request, so
        // it matches the query that produced these results even if the user has typed more since.
        if (event.getRequestCode() == GET_PLACES_CODE) {
            adapter.clear();
            List<GooglePlace> data = event.getData();
            GetPlacesEvent requestEvent = (GetPlacesEvent) event.getRequestEvent();
            adapter.addItems(requestEvent.getFilterText(), data);
        } else if (event.getRequestCode() == PLACE_DETAILS_CODE) {
            // Only the first returned place is used. Search mode geocodes its location to get a
            // formatted address. Map mode jumps the camera there and shows the map, and the camera
            // change then looks up the new centre.
            GooglePlace data = event.getData().get(0);
            if (isSearchMode) {
                GallezaApp.getEventBus().post(new GetGeocoderAddressesInfoEvent(PLACE_DECODE_CODE,
                        data.getLocation(), false));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(data.getLocation(), 14));
                showListLayout(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GallezaApp.getEventBus().register(this);

        // Разрешить GPS-приёмнику слушать обновления с частотой 5 секунд 10 метров
        startLocationUpdating();

        // Half a second after resuming in map mode, the GPS-off prompt is shown if the GPS
        // provider is disabled.
        if(mLocationManager != null && !isSearchMode) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        buildAlertMessageNoGps();
                    }
                }
            }, 500);
        }
        // Re-centres on return, for example after the user has enabled GPS from the settings
        // prompt.
        if(map != null && mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            getMapLocation();
        }

        // Delayed so the keyboard is requested after the screen has settled.
        if (isSearchMode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKB();
                }
            }, 300);
        }
    }

    /**
     * Unregistering stops replies that arrive while paused from reaching this screen, and location
     * updates stop until onResume restarts them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isShown) {
            hideKB();
        }
        GallezaApp.getEventBus().unregister(this);

        stopLocationUpdating();
    }

    private void stopLocationUpdating() {
        // Отключить GPS-приёмник
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(locationTrackingListener);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; the positive button opens the
     * system location settings.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Common.getColoredHtmlString(R.string.no_gps_enabled_message, getApplicationContext()))
                .setCancelable(false)
                .setPositiveButton(Common.getColoredHtmlString(R.string.enable_gps_label, getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(Common.getColoredHtmlString(R.string.close, getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Uses the same fallback as the my-location button, a missing or zero-coordinate map fix
     * giving way to the stored one. Callers must make sure map is set.
     */
    private void getMapLocation() {
        Location location = map.getMyLocation();
        if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
            location = this.location;
        }
        if (location != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                    location.getLongitude()), 14.0f));
        }
    }






    /**
     * Shows each suggestion as a bold-matched header line above a secondary line of the remaining
     * address terms.
     */
    private class AddressListAdapter extends ArrayAdapter<LocalAddress> {
        LayoutInflater inflater;

        public AddressListAdapter(Context context) {
            super(context, 0, new ArrayList<LocalAddress>());
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each place becomes one LocalAddress that keeps the original place for the detail request
         * on tap.
         */
        public void addItems(String filterText, List<GooglePlace> data) {
            for (GooglePlace googlePlace : data) {
                String addressTop = buildPlacesHeader(filterText, googlePlace);

                String addressBottom = buildBottomString(googlePlace);

                add(new LocalAddress(addressTop, addressBottom, googlePlace));
            }
        }

        /**
         * Falls back to the description unless there are at least two distinct terms. Example:
         * terms [Main St, Springfield, Springfield, USA] dedupe to [Main St, Springfield, USA],
         * giving "Springfield, USA".
         */
        private String buildBottomString(GooglePlace googlePlace) {
            String addressBottom = googlePlace.getDescription();

            List<String> terms = null;
            if (googlePlace.getTerms() != null) {
                terms = new ArrayList<>();
                for (String term : googlePlace.getTerms()) {
                    if (!terms.contains(term)) {
                        terms.add(term);
                    }
                }
            }
            if (terms != null && terms.size() > 1) {
                StringBuilder addressBottomBuilder = new StringBuilder();
                for (int i = 1; i < terms.size(); i++) {
                    addressBottomBuilder.append(terms.get(i));
                    if (i < terms.size() - 1) {
                        addressBottomBuilder.append(", ");
                    }
                }
                addressBottom = addressBottomBuilder.toString();
            }
            return addressBottom;
        }

        /**
         * Header is the first term, or the description without terms. The first case-insensitive
         * match of the filter is wrapped in <b> tags while the original casing is kept. Example:
         * header "Main Street" with filter "main" gives "<b>Main</b> Street".
         */
        private String buildPlacesHeader(String filterText, GooglePlace googlePlace) {
            List<String> terms = googlePlace.getTerms();
            String addressTop = googlePlace.getDescription();
            if (terms != null && terms.size() > 0) {
                addressTop = terms.get(0);
            }
            String filterTextLowCase = filterText.toLowerCase();
            String addressLowCase = addressTop.toLowerCase();
            int index = addressLowCase.indexOf(filterTextLowCase);
            if (index != -1) {
                int indexTo = index + filterText.length();
                String appl1 = addressTop.substring(0, index);
                String appl2 = addressTop.substring(index, indexTo);
                String appl3 = addressTop.substring(indexTo);
                addressTop = appl1 + "<b>" + appl2 + "</b>" + appl3;
            }
            return addressTop;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.address_list_item, parent, false);

            LocalAddress item = getItem(position);
            TextView addressTop = (TextView) view.findViewById(R.id.address_name);
            TextView addressBottom = (TextView) view.findViewById(R.id.address);

            // Html.fromHtml turns the <b> tags from buildPlacesHeader into bold text.
            addressTop.setText(Html.fromHtml(item.address));
            addressBottom.setText(item.city);

            return view;
        }
    }

    /**
     * address holds the header markup, city the secondary line, and originalPlace the source
     * suggestion whose place id is requested on tap.
     */
    private class LocalAddress {
        String address;
        String city;
        GooglePlace originalPlace;

        public LocalAddress(String address, String city, GooglePlace originalPlace) {
            this.address = address;
            this.city = city;
            this.originalPlace = originalPlace;
        }
    }


    /**
     * Network errors posted on the bus are received and dropped, so a failed request leaves the
     * list or the loading text unchanged.
     */
    @Subscribe
    public void onApiErrorEvent(RetrofitError error) {
    }

    /**
     * Connectivity changes cause no action on this screen.
     */
    @Override
    public void onNetworkStateChange(boolean isConnected) {

    }

}
