package com.melsavel.android.iamhere.geometry;

import org.osmdroid.util.GeoPoint;

public class SphericalUtil {
    /**
     * Returns the distance between two GeoPoints, in meters.
     */
    public static double computeDistanceBetween(GeoPoint from, GeoPoint to) {
        // 6371009 is the Earth radius in meters; the arc angle times the radius gives the
        // distance.
        return computeAngleBetween(from, to) * 6371009;
    }

    /**
     * Returns the angle between two GeoPoints, in radians. This is the same as the distance
     * on the unit sphere.
     */
    static double computeAngleBetween(GeoPoint from, GeoPoint to) {
        return distanceRadians(Math.toRadians(from.getLatitude()),
                Math.toRadians(from.getLongitude()),
                Math.toRadians(to.getLatitude()),
                Math.toRadians(to.getLongitude()));
    }
    /**
     * Returns distance on the unit sphere; the arguments are in radians.
     */
    private static double distanceRadians(double lat1, double lng1, double lat2, double lng2) {
        // Haversine of the central angle, turned back into radians by arcHav. The order of the
        // longitude difference does not matter, since haversine is even.
        return MathUtil.arcHav(MathUtil.havDistance(lat1, lat2, lng1 - lng2));
    }

}
