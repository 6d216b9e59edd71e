// Stand-in for Google Maps' Projection (play-services-maps can't be used here): Web Mercator
// between lat/lng and the map view's pixels for the camera at the time it was taken (256 dp
// world at zoom 0, the camera target at the centre of the padded view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int width, height;
    private final double worldSize, centerX, centerY, targetX, targetY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.width = width;
        this.height = height;
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        centerX = (width + padding[0] - padding[2]) / 2.0;
        centerY = (height + padding[1] - padding[3]) / 2.0;
        double[] target = world(camera.target);
        targetX = target[0];
        targetY = target[1];
    }

    public Point toScreenLocation(LatLng location) {
        double[] w = world(location);
        return new Point((int) Math.round(w[0] - targetX + centerX), (int) Math.round(w[1] - targetY + centerY));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreen(0, 0);
        LatLng southEast = fromScreen(width, height);
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }

    LatLng fromScreen(double x, double y) {
        double worldX = x - centerX + targetX;
        double worldY = y - centerY + targetY;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize)))),
                worldX / worldSize * 360 - 180);
    }

    /** The point in pixels of the whole world at this zoom. */
    double[] world(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        return new double[]{(location.longitude + 180) / 360 * worldSize,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize};
    }
}
