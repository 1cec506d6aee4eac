/*
 * Planar geometry on GeoPoints, with longitude as x and latitude as y, plus a distance estimate
 * from signal strength. isPointInPolygon and PolygonContains both cast a ray east from the point
 * and count edge crossings, where an odd count means inside. isLineCollide tests whether a
 * polyline's last segment overlaps an earlier one and passes points to an optional callback.
 */
package com.melsavel.android.iamhere.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class GeometryHelper {
    public static boolean isPointInPolygon(GeoPoint tap, List<GeoPoint> vertices) {
        int intersectCount = 0;
        // Closes the ring by appending the first vertex to a copy, so the caller's list is left
        // as it is. The list must be non-empty.
        vertices = new ArrayList<>(vertices);
        vertices.add(vertices.get(0));
        for (int j = 0; j < vertices.size()-1; j++) {
            if (rayCastIntersect(tap, vertices.get(j), vertices.get(j+1))) {
                intersectCount++;
            }
        }
        return ((intersectCount % 2) == 1); // odd = inside, even = outside;
    }

    /**
     * Ray casting with j trailing i. Each pass checks the edge (j,i), and the closing edge from
     * the last vertex to the first comes first without copying the list. Each edge the ray crosses
     * flips status.
     */
    public static boolean PolygonContains(GeoPoint t, ArrayList<GeoPoint> points) {
        int i, j;
        boolean status = false;
        for (i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            // An edge counts when it straddles t's latitude and its crossing longitude lies east
            // of t. The straddle test rules out edges of equal latitude, so the division never
            // divides by zero.
            if ((points.get(i).getLatitude() > t.getLatitude()) != (points.get(j).getLatitude() > t.getLatitude())
                    && (t.getLongitude() < (points.get(j).getLongitude() - points.get(i).getLongitude()) *
                    (t.getLatitude() - points.get(i).getLatitude()) / (points.get(j).getLatitude() -
                            points.get(i).getLatitude()) + points.get(i).getLongitude())) {
                status = !status;
            }
        }
        return status;
    }

    private static boolean rayCastIntersect(GeoPoint tap, GeoPoint vertA, GeoPoint vertB) {
        double aY = vertA.getLatitude();
        double bY = vertB.getLatitude();
        double aX = vertA.getLongitude();
        double bX = vertB.getLongitude();
        double pY = tap.getLatitude();
        double pX = tap.getLongitude();
        if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX)) {
            // a and b can't both be above or below pt.y, and a or b must be east of pt.x
            return false;
        }
        if (aX == bX) {
            // A north-south edge has no slope; it is crossed when it lies east of tap.
            return aX > pX;
        }
        // Solves the edge's line for x at tap's latitude. Example: A (0,0), B (2,2) and tap (1,
        // 0.5) give m = 1, bee = 0 and x = 1, which is east of 0.5, so the result is true.
        double m = (aY -bY) / (aX - bX); // Rise over run
        double bee = (-aX) * m + aY; // y = mx + b
        // A horizontal edge lying on tap's latitude reaches here with m = 0. It gives 0/0 = NaN,
        // which compares false, so that edge is not counted.
        double x = ( pY - bee) /m ; // algebra is neat!
        return x > pX;
    }

    public static boolean isLineCollide(ArrayList<GeoPoint> points, IntersectPointsSetters setters)
    {
        if (points.size() < 2) {
            return false;
        }
        // One segment per consecutive pair. With exactly two points there is a single segment, the
        // comparison loop does not run, and the result is false.
        myLine lines[] = new myLine[points.size() - 1];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new myLine(new GeoPoint(0, 0), new GeoPoint(0, 0));
        }
        if (lines.length > 1) {
            for (int i = 0; i < lines.length; i++) {
                lines[i].startPoint = points.get(i);
                lines[i].endPoint = points.get(i + 1);
            }
        }
        // Each earlier segment is checked against the last one, from point n-2 to point n-1. The
        // segment just before it shares point n-2, so isLinesIntersect always rejects that pair.
        for(int i = 0; i < lines.length - 1; i++) {
            myLine line = new myLine(new GeoPoint(0, 0), new GeoPoint(0, 0));
            line.startPoint = points.get(points.size() - 2);
            line.endPoint = points.get(points.size() - 1);
            if(isLinesIntersect(lines[i], line, setters))
                return true;
        }
        return false;
    }

    /**
     * Reports whether the two segments' longitude/latitude bounding boxes overlap, not whether the
     * segments cross exactly. Boxes that only touch count as overlapping, since only a strict <
     * rejects.
     */
    private static boolean isLinesIntersect(myLine line1, myLine line2, IntersectPointsSetters setters) {
        //Lines has two same points
        if (checkPoints(line1.startPoint, line2.startPoint) || checkPoints(line1.startPoint, line2.endPoint)
                || checkPoints(line1.endPoint, line2.startPoint) || checkPoints(line1.endPoint, line2.endPoint))
        {
            // Rejecting shared endpoints keeps neighbouring segments of a polyline from counting
            // as a collision.
            return false;
        }
        //someone in the middle need to capture intersect points
        if (setters != null) {
            // The callback receives both start points before the box test, so it is called even
            // when the result turns out false.
            setters.setIntersectPoint(line1.startPoint);
            setters.setIntersectPoint2(line2.startPoint);
        }
        if (Math.max(line1.startPoint.getLongitude(), line1.endPoint.getLongitude()) < Math.min(line2.startPoint.getLongitude(), line2.endPoint.getLongitude()))
        {
            return false;
        }
        if (Math.max(line2.startPoint.getLongitude(), line2.endPoint.getLongitude()) < Math.min(line1.startPoint.getLongitude(), line1.endPoint.getLongitude()))
        {
            return false;
        }
        if (Math.max(line1.startPoint.getLatitude(), line1.endPoint.getLatitude()) < Math.min(line2.startPoint.getLatitude(), line2.endPoint.getLatitude()))
        {
            return false;
        }
        if (Math.max(line2.startPoint.getLatitude(), line2.endPoint.getLatitude()) < Math.min(line1.startPoint.getLatitude(), line1.endPoint.getLatitude()))
        {
            return false;
        }
        return true;
    }

    private static boolean checkPoints(GeoPoint p1, GeoPoint p2) {
        // Exact double comparison, so points that differ only by rounding are treated as distinct.
        if (p1.getLongitude() == p2.getLongitude() && p1.getLatitude() == p2.getLatitude())
            return true;
        return false;
    }

    /**
     * Callback for isLineCollide; receives the start points of the segment pair last compared.
     */
    public interface IntersectPointsSetters {
        void setIntersectPoint(GeoPoint p);
        void setIntersectPoint2(GeoPoint p);
    }

    static class myLine
    {
        GeoPoint startPoint;
        GeoPoint endPoint;

        myLine(GeoPoint startPoint, GeoPoint endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

    }

    /*
    * Estimates the distance from the RSSI and frequency with a path loss model
    * using a 27.55 dB constant: distance = 10^((27.55 - 20 * log10(freq) + |rssi|) / 20)
    */
    public static double calculateDistance(double rssi, double freq) {
        // Math.abs makes the sign of rssi irrelevant. Example: rssi -60 and freq 2412 give pl of
        // about 19.9, exp of about 0.995, and a result of about 9.9.
        double pl = 27.55 - (20 * Math.log10(freq)) + Math.abs(rssi);
        double exp = (pl)/20.0;
        Log.d("DISTANCE EXPONENT", String.valueOf(exp));
        return Math.pow(10.0, exp);
    }
}
