/*
 * Relates a point to a line segment on the map. Both methods compute the same projection parameter
 * u by treating latitude and longitude as flat x/y coordinates, then clamp it at the segment's
 * ends. One method returns the projected point; the other measures a distance with SphericalUtil's
 * haversine-based formula.
 */
package com.melsavel.android.iamhere.geometry;

import org.osmdroid.util.GeoPoint;

public class PolyUtil {

    /**
     * Computes the distance on the sphere between the point p and the line segment
     * start to end.
     *
     * @param p     the point to be measured
     * @param start the beginning of the line segment
     * @param end   the end of the line segment
     * @return      the distance in meters (assuming spherical Earth)
     */
    public static double distanceToLine(final GeoPoint p, final GeoPoint start,
                                        final GeoPoint end) {
        // A zero-length segment would make the projection below divide by zero, so the distance to
        // the single point is returned instead.
        if (start.equals(end)) {
            return SphericalUtil.computeDistanceBetween(end, p);
        }
        final double s0lat = Math.toRadians(p.getLatitude());
        final double s0lng = Math.toRadians(p.getLongitude());
        final double s1lat = Math.toRadians(start.getLatitude());
        final double s1lng = Math.toRadians(start.getLongitude());
        final double s2lat = Math.toRadians(end.getLatitude());
        final double s2lng = Math.toRadians(end.getLongitude());
        double s2s1lat = s2lat - s1lat;
        double s2s1lng = s2lng - s1lng;
        // u is the fraction along the segment where p's flat projection falls; the
        // degree-to-radian factor cancels out. Example: start (0,0), end (0,2) and p (1,1) give u
        // = 2/4 = 0.5.
        final double u = ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng)
                / (s2s1lat * s2s1lat + s2s1lng * s2s1lng);
         if (u <= 0) {
            return SphericalUtil.computeDistanceBetween(p, start);
        }
        if (u >= 1) {
            return SphericalUtil.computeDistanceBetween(p, end);
        }
        // Both points are shifted so that start sits at (0,0): sa is the projected point and sb is
        // p, and the distance is measured between those shifted points.
        GeoPoint sa = new GeoPoint((u * (end.getLatitude() - start.getLatitude())),
                u * (end.getLongitude() - start.getLongitude()));
        GeoPoint sb = new GeoPoint(p.getLatitude() - start.getLatitude(),
                p.getLongitude() - start.getLongitude());
        return SphericalUtil.computeDistanceBetween(sb, sa);
    }

    public static GeoPoint findNearestPoint(final GeoPoint p, final GeoPoint start, final GeoPoint end) {
        // Same guard as distanceToLine, because equal ends would make the denominator zero.
        if (start.equals(end)) {
            return start;
        }
       /*
        .  S0
        |      
        |------->S2
        S1
       */
        final double s0lat = Math.toRadians(p.getLatitude());
        final double s0lng = Math.toRadians(p.getLongitude());
        final double s1lat = Math.toRadians(start.getLatitude());
        final double s1lng = Math.toRadians(start.getLongitude());
        final double s2lat = Math.toRadians(end.getLatitude());
        final double s2lng = Math.toRadians(end.getLongitude());
        double s2s1lat = s2lat - s1lat;
        double s2s1lng = s2lng - s1lng;
        double u = ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng)
                / (s2s1lat * s2s1lat + s2s1lng * s2s1lng);
        if (u <= 0) {
            return start;
        }
        if (u >= 1) {
            return end;
        }
        // Linear interpolation in degrees. With start (0,0), end (0,2) and u = 0.5, this returns
        // (0,1).
        return new GeoPoint(start.getLatitude() + u * (end.getLatitude() - start.getLatitude()),
                start.getLongitude() + u * (end.getLongitude() - start.getLongitude()));
    }
}
