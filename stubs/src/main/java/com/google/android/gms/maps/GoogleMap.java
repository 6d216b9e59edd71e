// Stand-in for Google Maps' GoogleMap (play-services-maps can't be used here): keeps its markers,
// camera, map type, UI settings and listeners. Its view is a plain FrameLayout filled with one
// colour per map type that draws the markers' icons; a tap on a marker or its info window, a tap
// elsewhere and a drag reach the listeners as on a real map. Camera changes are reported on the
// main thread after the move.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Surface view;
    private Marker infoWindowMarker;
    private View infoWindow;

    View createView(Context context) {
        view = new Surface(context);
        infoWindow = null;
        infoWindowMarker = null;
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag, so no my-location dot or button is drawn, unlike the real map.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** No location source runs here, so there is never a fix. */
    public Location getMyLocation() {
        return null;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        refresh();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return projection(camera);
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    /**
     * Jumps at once, unlike the real map, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        move(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        refresh();
        return marker;
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
        refresh();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * Only stored, because no location updates run here, so this listener is never called, unlike
     * on the real map.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Called once the map's view is attached. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        Runnable loaded = new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        };
        if (view != null) {
            view.post(loaded);
        } else {
            handler.post(loaded);
        }
    }

    /** For Marker: redraws the map after a marker changed. */
    public void refresh() {
        if (view != null) {
            view.invalidate();
            view.requestLayout();
        }
    }

    /** For Marker: removes it from the map. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        refresh();
    }

    /**
     * For Marker: opens its info window, the adapter's window, or its contents (or else the title)
     * in a white frame. A marker with none of these opens nothing.
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow();
        if (view == null) {
            return;
        }
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() == null) {
                return;
            }
            if (contents == null) {
                TextView title = new TextView(view.getContext());
                title.setText(marker.getTitle());
                contents = title;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            int pad = Math.round(8 * density());
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(contents);
            window = frame;
        }
        infoWindowMarker = marker;
        infoWindow = window;
        // The window is a live child view here, while the real map draws an info window as an
        // image, so views inside it get no touches of their own there.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null && view != null) {
            view.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    private void move(CameraUpdate update) {
        LatLng target = update.target;
        float zoom = update.zoom != null ? update.zoom : camera.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            // Before the view has a size, the camera only centres on the box and keeps its zoom,
            // while the real map throws IllegalStateException for this update before layout.
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
                Projection zoomZero = projection(new CameraPosition(target, 0f));
                double[] southWest = zoomZero.world(update.bounds.southwest);
                double[] northEast = zoomZero.world(update.bounds.northeast);
                double width = view.getWidth() - padding[0] - padding[2] - 2 * update.padding;
                double height = view.getHeight() - padding[1] - padding[3] - 2 * update.padding;
                double fit = Math.min(width / Math.max(northEast[0] - southWest[0], 1e-9),
                        height / Math.max(southWest[1] - northEast[1], 1e-9));
                zoom = (float) (Math.log(fit) / Math.log(2));
            }
        }
        moveTo(new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom))));
    }

    private void moveTo(final CameraPosition position) {
        camera = position;
        refresh();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    private Projection projection(CameraPosition position) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(position, width, height, padding, density());
    }

    private float density() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    /** The marker's icon, or null for the default pin. */
    private Bitmap icon(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getBitmap(view.getResources()) : null;
    }

    private int iconHeight(Marker marker) {
        Bitmap icon = icon(marker);
        return icon != null ? icon.getHeight() : Math.round(24 * density());
    }

    private boolean hits(Marker marker, Point point, float x, float y) {
        Bitmap icon = icon(marker);
        int halfWidth = (icon != null ? icon.getWidth() : Math.round(24 * density())) / 2;
        return x >= point.x - halfWidth && x <= point.x + halfWidth && y >= point.y - iconHeight(marker) && y <= point.y;
    }

    private void onTap(float x, float y) {
        if (infoWindow != null && x >= infoWindow.getLeft() && x <= infoWindow.getRight()
                && y >= infoWindow.getTop() && y <= infoWindow.getBottom()) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (hits(marker, projection.toScreenLocation(marker.getPosition()), x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    move(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    private class Surface extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector detector;

        Surface(Context context) {
            super(context);
            setWillNotDraw(false);
            // Only taps and one-finger panning are handled, with no pinch or double-tap zoom,
            // which the real map gives while zoom gestures are enabled.
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    Projection projection = getProjection();
                    Point target = projection.toScreenLocation(camera.target);
                    moveTo(new CameraPosition(projection.fromScreen(target.x + distanceX, target.y + distanceY), camera.zoom));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event);
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (infoWindow != null) {
                Point point = getProjection().toScreenLocation(infoWindowMarker.getPosition());
                int width = infoWindow.getMeasuredWidth();
                int height = infoWindow.getMeasuredHeight();
                int windowLeft = point.x - width / 2;
                int windowTop = point.y - iconHeight(infoWindowMarker) - height;
                infoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] colors = {0xFFE5E3DF, 0xFFE8E4D8, 0xFF3C4A2E, 0xFFDDE6C8, 0xFF4A5638};
            canvas.drawColor(colors[mapType >= 0 && mapType < colors.length ? mapType : 0]);
            Projection projection = getProjection();
            for (Marker marker : markers) {
                Point point = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = icon(marker);
                if (icon != null) {
                    canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), paint);
                } else {
                    paint.setColor(0xFFE53935);
                    float radius = 8 * density();
                    canvas.drawCircle(point.x, point.y - 1.5f * radius, radius, paint);
                }
            }
        }
    }
}
