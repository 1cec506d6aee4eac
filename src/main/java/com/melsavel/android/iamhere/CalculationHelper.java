/*
 * Provides spherical-earth helpers on latitude/longitude pairs, along with one colour helper.
 * GetBearing returns a bearing in radians that PointAtBearingFrom can take directly as its d
 * argument. DistanceBetween applies the haversine formula and returns kilometres.
 */
package com.melsavel.android.iamhere;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

class CalculationHelper {

    /**
     * R and Rf hold the same radius. The double R is used by DistanceBetween, and the float Rf is
     * used by PointAtBearingFrom.
     */
    private final static double R = 6371.0; //Earth radius in KM
    private final static float Rf = 6371; //Earth radius in KM

    private static double ToRadians(double coord){
        return coord * (Math.PI / 180);
    }

    private static double ToDegrees(double coord) { return coord * (180/Math.PI); }

    /**
     * d is the bearing in radians, and meters is converted to kilometres so the angular distance
     * is distanceKm/Rf.
     */
    public static LatLng PointAtBearingFrom(LatLng latlng, double d, float meters) {
        // bearing in radians
        // distance in same units as radius
        float distanceKm = (float) (meters * 0.001);

        double lat1 = ToRadians(latlng.latitude);
        double lon1 = ToRadians(latlng.longitude);

        double lat2 = Math.asin(Math.sin(lat1)*Math.cos(distanceKm/Rf) + Math.cos(lat1)*Math.sin(distanceKm/Rf)*Math.cos(d));

        double lon2 = lon1 + Math.atan2(Math.sin(d)*Math.sin(distanceKm/Rf)*Math.cos(lat1), Math.cos(distanceKm/Rf)-Math.sin(lat1)*Math.sin(lat2));
        // Wraps eastward overflow back into the -π..π range. For example, lon2 = 3.5 rad becomes
        // (3.5+π) mod 2π − π, which is about -2.78 rad.
        lon2 = ((lon2 + Math.PI) % (2*Math.PI)) - Math.PI;

        return new LatLng(ToDegrees(lat2), ToDegrees(lon2));
    }

    /**
     * Returns the initial great-circle bearing in radians between -π and π, where 0 points north
     * and positive values turn east.
     */
    public static double GetBearing(double lat1, double lon1, double lat2, double lon2) {

        double longDiff = lon2 - lon1;
        lat1 = ToRadians(lat1);
        lat2 = ToRadians(lat2);

        longDiff= ToRadians(longDiff);
        double y= Math.sin(longDiff)*Math.cos(lat2);
        double x=Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(longDiff);
        return Math.atan2(y, x);
    }

    public static double DistanceBetween(LatLng latlng, LatLng latlng2){
        double lat2 = latlng2.latitude;
        double lat1 = latlng.latitude;
        double lon2 = latlng2.longitude;
        double lon1 = latlng.longitude;

        double dLat = ToRadians(lat2-lat1);
        // The sign of dLon is the reverse of dLat's, but it is only used through sin², so the
        // result is unchanged.
        double dLon = ToRadians(lon1-lon2);
        lat1 = ToRadians(lat1);
        lat2 = ToRadians(lat2);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(lat1) * Math.cos(lat2) *
                Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        // Two points that are one degree of latitude apart give c ≈ 0.017453, which works out to
        // about 111.19 km.
        return c * R;

    }


    /**
     * Scales only the alpha channel and keeps the RGB channels. For example, alpha 200 with factor
     * 0.5 gives alpha 100.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
}
