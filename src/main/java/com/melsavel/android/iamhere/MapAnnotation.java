/*
 * Holds a list of GeoPoints and the latitude/longitude bounding box around them, and derives the
 * center from the box edges. AddPoint keeps the box current point by point. SetPoints and
 * removePoints replace the list without touching the box, and RefreshRect recomputes the box from
 * whatever list is held.
 */
package com.melsavel.android.iamhere;

import com.melsavel.android.iamhere.data.Constants;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class MapAnnotation {
    /**
     * The box edges are in degrees: top is the largest latitude and right the largest longitude
     * seen.
     */
    private double _topLatitude;
    private double _bottomLatitude;
    private double _leftLongitude;
    private double _rightLongitude;

    private List<GeoPoint> _points;

    public double get_topLatitude() {
        return _topLatitude;
    }

    /**
     * Sets the box directly while the point list stays empty, so the first AddPoint afterwards
     * resets all four edges to that point.
     */
    public MapAnnotation(float top, float bottom, float left, float right) {
        _points = new ArrayList<>(16);
        _topLatitude = top;
        _bottomLatitude = bottom;
        _leftLongitude = left;
        _rightLongitude = right;
    }

    /**
     * The edges start at 0.0 until AddPoint or RefreshRect sets them.
     */
    public MapAnnotation() {
        _points = new ArrayList<>();
    }

    /**
     * The first point sets all four edges; later points can only widen the box.
     */
    public void AddPoint(GeoPoint point) {
        _points.add(point);
        if (_points.size() == 1) {
            _topLatitude = point.getLatitude();
            _bottomLatitude = point.getLatitude();
            _leftLongitude = point.getLongitude();
            _rightLongitude = point.getLongitude();
        } else {
            if (point.getLatitude() > _topLatitude) {
                _topLatitude = point.getLatitude();
            }

            if (point.getLatitude() < _bottomLatitude) {
                _bottomLatitude = point.getLatitude();
            }

            if (point.getLongitude() > _rightLongitude) {
                _rightLongitude = point.getLongitude();
            }

            if (point.getLongitude() < _leftLongitude) {
                _leftLongitude = point.getLongitude();
            }
        }
    }

    public List<GeoPoint> Points() { return _points; }

    public double get_bottomLatitude() {
        return _bottomLatitude;
    }

    public double get_leftLongitude() {
        return _leftLongitude;
    }

    public double get_rightLongitude() {
        return _rightLongitude;
    }

    /**
     * X is longitude, the midpoint of left and right: 34.7 and 34.9 give 34.8.
     */
    public double getCenterX() {
        return (_leftLongitude + _rightLongitude) / 2;
    }

    /**
     * Y is latitude, the midpoint of top and bottom.
     */
    public double getCenterY() {
        return (_topLatitude + _bottomLatitude) / 2;
    }

    /**
     * Keeps the caller's list by reference. clear() empties the previous list, including any copy
     * of it obtained from Points(), unless that list is the one given back. The box is not
     * recomputed; RefreshRect does that.
     */
    public void SetPoints(List<GeoPoint> points) {
        if (points != _points) {
            _points.clear();
        }
        _points = points;
    }

    /**
     * With no points the edges are left unchanged. Each edge starts at its opposite extreme, so
     * the first point sets all four.
     */
    public void RefreshRect(){
        if (_points.size() < 1) {
            return;
        }
        _topLatitude = Constants.Geometry.MinLatitude;
        _bottomLatitude = Constants.Geometry.MaxLatitude;
        _leftLongitude = Constants.Geometry.MaxLongitude;
        _rightLongitude = Constants.Geometry.MinLongitude;
        for (GeoPoint point : _points) {
            if (point.getLatitude() > _topLatitude) {
                _topLatitude = point.getLatitude();
            }
            if (point.getLatitude() < _bottomLatitude) {
                _bottomLatitude = point.getLatitude();
            }
            if (point.getLongitude() > _rightLongitude) {
                _rightLongitude = point.getLongitude();
            }
            if (point.getLongitude() < _leftLongitude) {
                _leftLongitude = point.getLongitude();
            }
        }
    }

    /**
     * Thins the list by keeping indices 0, 2, 4 and so on: 9 points become 5 and 8 become 4, while
     * lists under eight points stay as they are. A new list replaces _points, the old list is not
     * cleared, and the box is not recomputed.
     */
    public void removePoints(){
        if(_points.size()<8){
            return;
        }
        List<GeoPoint> pointsToGeofence = new ArrayList<>();

        for(int i  = 0; i<_points.size(); i+=2){
           pointsToGeofence.add(_points.get(i));
        }
        _points = pointsToGeofence;
    }
}
