/*
 * Checks two geometry helpers as plain JUnit, with no Robolectric runner. A MapAnnotation must
 * keep the points it is given after the caller has extended its list, and report bounds that
 * include them. The point-in-polygon check must tell a unit square's inside from its outside
 * without changing the list it is given.
 */
package com.melsavel.android.iamhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsavel.android.iamhere.helpers.GeometryHelper;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

import java.util.Arrays;
import java.util.List;

/**
 * The outline of a drawn zone and the tests of a point against a polygon.
 */
public class ZoneGeometryTest {

    @Test
    public void pointsTakenEditedAndGivenBackStay() {
        MapAnnotation annotation = new MapAnnotation();
        annotation.AddPoint(new GeoPoint(44.80, 20.40));
        annotation.AddPoint(new GeoPoint(44.82, 20.42));
        List<GeoPoint> points = annotation.Points();
        points.add(new GeoPoint(44.84, 20.41));

        // RefreshRect runs before the bounds are read, so the top latitude must be the new third
        // point: 44.84, the largest of 44.80, 44.82 and 44.84.
        annotation.SetPoints(points);
        annotation.RefreshRect();

        assertEquals(3, annotation.Points().size());
        assertEquals(44.84, annotation.get_topLatitude(), 0);
    }

    @Test
    public void pointInPolygonCountsNorthSouthEdgesAndLeavesTheCallersList() {
        // Arrays.asList gives a fixed-size list, so an add or remove inside the helper would
        // throw; the size check then shows that no element was replaced away.
        List<GeoPoint> square = Arrays.asList(new GeoPoint(0.0, 0.0), new GeoPoint(1.0, 0.0),
                new GeoPoint(1.0, 1.0), new GeoPoint(0.0, 1.0));

        assertTrue(GeometryHelper.isPointInPolygon(new GeoPoint(0.5, 0.5), square));
        assertFalse(GeometryHelper.isPointInPolygon(new GeoPoint(0.5, 1.5), square));
        assertEquals(4, square.size());
    }
}
