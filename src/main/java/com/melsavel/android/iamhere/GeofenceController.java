/*
 * Keeps the app's zones in an in-memory list that mirrors a private SharedPreferences file, where
 * each zone is stored as Gson JSON under its id. The shared instance loads that file once, and the
 * add, remove and disable calls then change the list and the file together. Zone-count changes are
 * reported to analytics. The class also estimates a wait time from the distance to the nearest
 * edge of any active zone and a speed from LinearRegression.
 */
package com.melsavel.android.iamhere;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.melsavel.android.iamhere.analytics.AnalyticsData;
import com.melsavel.android.iamhere.analytics.AnalyticsDataCollection;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.geometry.PolyUtil;
import com.melsavel.android.iamhere.motionchange.FilesHelper;
import com.melsavel.android.iamhere.regression.LinearRegression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

public class GeofenceController {

        private static GeofenceController INSTANCE = null;
        private final String TAG = "GeofenceController";
        /**
         * Working list of zones that are not marked deleted, sorted after each load. Every lookup
         * and count reads from it.
         */
        private List<ComplexGeofence> complexGeofences;
        private List<ComplexGeofence> complexGeofencesToRemove;
        private SharedPreferences sharedPreferences;
        private Gson gson = new Gson();

        /**
         * Highest indexNumber seen at load time. It is the base that new zone numbers are counted
         * up from.
         */
        private int maxIndex;


    public List<ComplexGeofence> getComplexGeofences() {
        return complexGeofences;
    }

    private List<ComplexGeofence> newComplexGeofences;

    /**
     * The list must exist before loadComplexGeofences runs. Passing false is enough here because
     * the list is still empty.
     */
    public GeofenceController(Context context){
        sharedPreferences = context.getSharedPreferences(Constants.SharedPrefs.ComplexGeofences, Context.MODE_PRIVATE);
        complexGeofences = new ArrayList<>();
        this.complexGeofencesToRemove = new ArrayList<>();
        loadComplexGeofences(false);
    }

    /**
     * Returns the live list itself when the search is empty, so callers must not change it.
     * Otherwise it returns a new list of zones whose names contain the text, matched
     * case-sensitively.
     */
    public List<ComplexGeofence> getSearchZone(String search) {
        if(!"".equals(search)) {
            newComplexGeofences = new ArrayList<>();
            for (int i = 0; i < complexGeofences.size(); i++) {
                if (complexGeofences.get(i).getName().contains(search)) {
                    newComplexGeofences.add(complexGeofences.get(i));
                }
            }
            return  newComplexGeofences;
        } else {
            return complexGeofences;
        }



    }

    /**
     * The context is used only on the first call. Later calls return the same instance until
     * clear() resets it.
     */
    public static synchronized GeofenceController getInstance(Context context){
            if(INSTANCE == null){
                INSTANCE = new GeofenceController(context);
            }


        return INSTANCE;
    }


    /**
     * Drops the shared instance, so the next getInstance call builds a new one and reloads it from
     * preferences.
     */
    public void clear(){
        if(complexGeofences!=null){
            complexGeofences.clear();
        }
        INSTANCE = null;
    }

    /**
     * Adds the zone to memory and also writes its JSON under its id.
     */
    private void saveComplexGeofence(ComplexGeofence complexGeofence){
        complexGeofences.add(complexGeofence);
        Gson gson = new Gson();
        String json = gson.toJson(complexGeofence);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(complexGeofence.getId(), json);
        editor.apply();
    }

    /**
     * Writes only to preferences and leaves the in-memory list as it is. Saving a zone with an
     * existing id overwrites its stored JSON.
     */
    public void saveComplexGeofenceToPrefs(ComplexGeofence complexGeofence){
        Gson gson = new Gson();
        String json = gson.toJson(complexGeofence);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(complexGeofence.getId(), json);
        editor.apply();
    }

    public void addComplexGeofence(Context context, ComplexGeofence complexGeofence, final GeofenceControllerListener geofenceControllerListener){
        saveComplexGeofence(complexGeofence);
        sendToAnalytics(context);
    }

    public interface GeofenceControllerListener{
        void onGeofencesUpdated();
        void onError();
    }

    /**
     * Sends nothing when the list is empty, so removing the last zone reports no change. The
     * analytics collection is initialised on demand before the current zone count is added.
     */
    private void sendToAnalytics(Context context) {
        if (complexGeofences.size() != 0) {
            if(AnalyticsDataCollection.getInstance().shouldInit()) {
                AnalyticsDataCollection.getInstance().init(context);
            }
            AnalyticsData analyticsData = new AnalyticsData(Constants.ZONES_STATISTICS, Constants.NUMBER_OF_ZONES_CHANGED, complexGeofences.size(), "");
            AnalyticsDataCollection.getInstance().addItem(analyticsData, context);
        }
    }
    /**
     * Passing false appends to whatever is already in memory. A reload over a filled list
     * therefore needs true to avoid duplicates.
     */
    public void loadComplexGeofences(boolean withClear){
        if(withClear){
            if(complexGeofences!=null)
                complexGeofences.clear();
        }
        maxIndex = 0;
        // Zones flagged deleted are skipped but stay in the file. maxIndex only counts zones that
        // are not deleted.
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            String json = sharedPreferences.getString(entry.getKey(), null);
            ComplexGeofence complexGeofence = gson.fromJson(json, ComplexGeofence.class);

            if(!complexGeofence.deleted) {
                complexGeofences.add(complexGeofence);

                if(complexGeofence.indexNumber > maxIndex)
                    maxIndex = complexGeofence.indexNumber;

            }
        }
        // Ordering comes from ComplexGeofence's own compareTo.
        Collections.sort(complexGeofences);
    }

    /**
     * The parameter shadows the field. Matches are found with ComplexGeofence.equals, and ids not
     * present are only logged.
     */
    public void removeComplexGeofences(Context context, List<ComplexGeofence> complexGeofences){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        this.complexGeofencesToRemove = complexGeofences;
        for (ComplexGeofence complexGeofence : complexGeofencesToRemove) {
            int index = this.complexGeofences.indexOf(complexGeofence);
            if (index != -1) {
                // Each removal is applied on its own, and a failure is logged, so one bad zone
                // does not stop the others.
                try {
                    Log.i(TAG, "Zone: "+complexGeofence.getName()+" deleting");
                    editor.remove(complexGeofence.getId());
                    this.complexGeofences.remove(index);
                    editor.apply();
                } catch (Exception e) {
                    Log.e(this.getClass().toString(), "Exception: " + e.toString());
                }
            }else{
                Log.i(TAG, "removeGeofence: index is -1");
            }
        }
        sendToAnalytics(context);
    }

    public int getActiveGeofencesSize(){
        int activeGeofences = 0;
        for (ComplexGeofence complexGeofence : complexGeofences) {
            if (complexGeofence.isOn()) {
                activeGeofences++;
            }
        }
        return activeGeofences;
    }
    /**
     * Linear scan by id. It returns null when no zone matches.
     */
    public ComplexGeofence getGeofenceWithId(String id){
        for (ComplexGeofence complexGeofence : complexGeofences) {
            if (complexGeofence.getId().equals(id)) {
                return complexGeofence;
            }
        }

        return null;
    }

    /**
     * Keeps the order of the given ids and silently skips unknown ones.
     */
    public ArrayList<ComplexGeofence> getGeofencesWithIds(ArrayList<String> ids){
        ArrayList<ComplexGeofence> geofences = new ArrayList<>();
        for (String id : ids) {
            ComplexGeofence g = getGeofenceWithId(id);
            if(g!=null){
                geofences.add(g);
            }
        }
        return geofences;
    }

    /**
     * Builds a throwaway zone with two contacts and an entering SMS for testing. It is neither
     * added to the list nor saved.
     */
    public ComplexGeofence getGeofenceToTestSMS() {
        ComplexGeofence c = ComplexGeofence.FromAnnotation(null);
        ArrayList<Contact> contacts = new ArrayList<>();
        Contact contact1 = new Contact();
        contact1.setNumber("0640000001");
        contacts.add(contact1);
        Contact contact2 = new Contact();
        contact2.setNumber("0640000002");
        contacts.add(contact2);
        c.setContacts(contacts);
        c.setSendEnterSms(true);
        c.setEnteringSmsText("Test poruka");
        return c;
    }

    public boolean haveActiveGeofences() {
        return getActiveGeofencesSize()>0;
    }

    public ArrayList<ComplexGeofence> getActiveGeofences(){
        ArrayList<ComplexGeofence> list = new ArrayList<>();
        for (ComplexGeofence complexGeofence : complexGeofences) {
            if (complexGeofence.isOn()) {
                list.add(complexGeofence);
            }
        }
        return list;
    }

    /**
     * Each call uses up a number even if no zone is saved with it. For example, a stored maximum
     * of 4 gives 5, then 6.
     */
    public int getAvailableIndexForNewZone(){
        maxIndex++;
        return maxIndex;
    }

    /**
     * Each zone that was on is written back, so the off state survives a reload.
     */
    public void disableGeofences(){
        for (ComplexGeofence complexGeofence : complexGeofences) {
            if(complexGeofence.isOn()) {
                complexGeofence.setOn(false);
                saveComplexGeofenceToPrefs(complexGeofence);
            }
        }
    }

    /**
     * Returns an estimated wait based on the shortest edge distance to any active zone. With no
     * active zone, the distance stays at the 100 default.
     */
    public int timeToStop(Location location) throws Exception {
        ArrayList<ComplexGeofence> activeGeofences = getActiveGeofences();
        float minDistance = 100.0f;
        String nearestGeofence = "";
        if (activeGeofences.size()>0) {

            // A single zone is measured directly. Several zones start from Float.MAX_VALUE so that
            // the first distance always wins. The name is kept only for the log.
            if (activeGeofences.size() == 1) {
                ComplexGeofence complexGeofence = activeGeofences.get(0);
                minDistance = getDistanceFromGeofence(location, complexGeofence);
                nearestGeofence = complexGeofence.getName();
            } else {
                minDistance = Float.MAX_VALUE;
                for (ComplexGeofence activeGeofence : activeGeofences) {
                    float distance = getDistanceFromGeofence(location, activeGeofence);
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestGeofence = activeGeofence.getName();
                    }
                }
            }
        }
        Log.d("GeofenceController","Nearest: "+nearestGeofence+" dis: "+minDistance);
        double speed = LinearRegression.process();
        return getTime(minDistance, speed);
    }

    /**
     * Lat/lng is converted to LatLng so the zone's polygon points and the location share one type.
     */
    private float getDistanceFromGeofence(Location location, ComplexGeofence complexGeofence) {
        List<LatLng> polygonPoints = complexGeofence.getPoints();
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        return (float) findNearestDistance(locationLatLng, polygonPoints);
    }

    /**
     * Divides distance by speed and rounds. Results above 60 are halved, and anything else becomes
     * -1. For example, 1000 / 10 gives 100, which returns 50, while 500 / 10 gives 50, which
     * returns -1.
     */
    private int getTime(float distance, double speed) {
        int time = (int)Math.round(distance / speed);
        Log.i("Speed", "Speed: "+speed);
        Log.i("Time", "Time: "+time);
        Log.i("Distance", "dist "+distance);
        if(time>60) {
            time = time / 2;
        }else{
            time = -1;
        }
        // The factor 3.6 turns the speed from metres per second into km/h for the log line.
        String log = String.format("###%skm/h, time %s, dst %s",Math.round(speed * 3.6d), time, distance);
        FilesHelper.appendLog(log);
        Log.d("geofence", log);
        Log.d("Times geofence", String.format("---------%sm/s, time %s",speed, time));
        return time;
    }


    /**
     * @param l Lokacija korisnika
     * @param polygonPoints lista tacaka geofence zone
     * @return Najblizu tacku polygona odnosno geofence zone korisniku
     */
    private LatLng findNearestPoint(final LatLng l, List<LatLng> polygonPoints){
        if(l==null || polygonPoints == null){
            return l;
        }
        // Same edge walk as findNearestDistance, but it keeps the projected point on the closest
        // edge instead of the distance.
        double lastMinDistance = -1;
        LatLng nearestPoint = l;
        for(int i = 0; i < polygonPoints.size(); i++) {
            LatLng a = polygonPoints.get(i);
            int indexB = (i+1) >= polygonPoints.size() ? 0 : i + 1;
            LatLng b = polygonPoints.get(indexB);
            double distance = PolyUtil.distanceToLine(new GeoPoint(l.latitude, l.longitude),
                    new GeoPoint(a.latitude, a.longitude), new GeoPoint(b.latitude, b.longitude));
            if(lastMinDistance == -1 || distance < lastMinDistance){
                lastMinDistance = distance;
                nearestPoint = findNearestPoint(l, a, b);
            }
        }
        return nearestPoint;
    }

    /**
     * Takes the minimum distance to every polygon edge. The ternary wraps the last point back to
     * the first to close the ring. A null input or an empty list returns -1, and a one-point list
     * measures against that point as a zero-length edge.
     */
    private double findNearestDistance(final LatLng l, List<LatLng> polygonPoints){
        if(l==null || polygonPoints == null){
            return -1;
        }
        double lastMinDistance = -1;
        for(int i = 0; i < polygonPoints.size(); i++) {
            LatLng a = polygonPoints.get(i);
            int indexB = (i+1) >= polygonPoints.size() ? 0 : i + 1;
            LatLng b = polygonPoints.get(indexB);
            double distance = PolyUtil.distanceToLine(new GeoPoint(l.latitude, l.longitude),
                    new GeoPoint(a.latitude, a.longitude), new GeoPoint(b.latitude, b.longitude));
            // -1 marks "no distance yet", so the first edge always sets the minimum.
            if(lastMinDistance == -1 || distance < lastMinDistance){
                lastMinDistance = distance;
            }
        }
        return lastMinDistance;
    }

    /**
     * Nadja najblizu tacku na liniji izmedju dve tacke
     */
    private LatLng findNearestPoint(final LatLng point, final LatLng startPoint, final LatLng endPoint)
    {
        // Equal endpoints would make the denominator below zero, so the endpoint is returned at
        // once.
        if (startPoint.equals(endPoint))
        {
            return startPoint;
        }

        final double s0lat = Math.toRadians(point.latitude);
        final double s0lng = Math.toRadians(point.longitude);
        final double s1lat = Math.toRadians(startPoint.latitude);
        final double s1lng = Math.toRadians(startPoint.longitude);
        final double s2lat = Math.toRadians(endPoint.latitude);
        final double s2lng = Math.toRadians(endPoint.longitude);

        double s2s1lat = s2lat - s1lat;
        double s2s1lng = s2lng - s1lng;
        // u is the projection of the point onto the segment, with radians of lat and lng treated
        // as flat x/y. The value 0 means the start and 1 means the end.
        double u = ((s0lat - s1lat) * s2s1lat + (s0lng - s1lng) * s2s1lng)
                / (s2s1lat * s2s1lat + s2s1lng * s2s1lng);
        // Clamping keeps the result on the segment. A projection before the start or past the end
        // snaps to that endpoint.
        if (u <= 0)
        {
            return startPoint;
        }
        if (u >= 1)
        {
            return endPoint;
        }

        // Interpolates in degrees using u. For example, u = 0.5 gives the midpoint of the segment.
        return new LatLng(startPoint.latitude + (u * (endPoint.latitude - startPoint.latitude)),
                (startPoint.longitude + (u * (endPoint.longitude - startPoint.longitude))));
    }

}
