package com.melsavel.android.iamhere.geometry;

/**
 * Haversine helpers for SphericalUtil; all angles are in radians.
 */
class MathUtil {

    /**
     * Haversine of x: sin²(x/2).
     */
    static double hav(double x) {
        double sinHalf = Math.sin(x * 0.5);
        return sinHalf * sinHalf;
    }

    /**
     * Inverse of hav: the angle whose haversine is x, for x in [0, 1].
     */
    static double arcHav(double x) {
        return 2 * Math.asin(Math.sqrt(x));
    }

    /**
     * Haversine of the central angle between two points given by their latitudes and the
     * difference of their longitudes.
     */
    static double havDistance(double lat1, double lat2, double dLng) {
        return hav(lat1 - lat2) + hav(dLng) * Math.cos(lat1) * Math.cos(lat2);
    }
}
