/*
 * Models a polygon zone that carries its contacts, messaging choices, colour, icon and expiration
 * time. The vertices are kept in points, and a bounding box plus a centre are grown as each point
 * is added. IsLocationInGeofence first refreshes the box and rejects any location outside it, then
 * runs an exact polygon test on the vertices converted to GeoPoints. getMeasure must run before
 * getAccuracyMeasure, because the accuracy value depends on the width and height that getMeasure
 * writes. The enter-message and exit-message flags are kept so that setting either one to true
 * clears the other.
 */
package com.melsavel.android.iamhere;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.melsavel.android.iamhere.api.PushHelper;
import com.melsavel.android.iamhere.api.StringHelper;
import com.melsavel.android.iamhere.contacts.Contact;
import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.helpers.DateTimeUtils;
import com.melsavel.android.iamhere.helpers.GeometryHelper;
import com.melsavel.android.iamhere.transition_strategy.TransitionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

public class ComplexGeofence implements Comparable {

    static private final String TAG = ComplexGeofence.class.getSimpleName();
    public String contactName;
    public String number;
    private String email;
    private ArrayList<Contact> emails;
    private String exitingSmsText;
    private String enteringSmsText;
    private String smsText = "";
    /**
     * By default a zone sends on enter and not on exit.
     */
    private boolean sendEnterSms = true, sendExitSms; //send sms on enter
    /**
     * Holds the polygon vertices in drawing order as latitude/longitude pairs.
     */
    private java.util.ArrayList<LatLng> points; //Lat / Lan
    /**
     * Holds the bounding box edges. AddPoint treats an edge equal to 0 as not yet set.
     */
    public double BottomLatitude, LeftLongitude, RightLongitude, TopLatitude;
    /**
     * Assigned a random UUID in the private constructor.
     */
    private String id;
    private boolean isOn = true;
    private java.util.ArrayList<Contact> contacts = new ArrayList<Contact>();
    /**
     * Holds milliseconds since the epoch, which are compared with System.currentTimeMillis. A
     * value of 0 or less means no expiry text is shown.
     */
    private long expirationDate;
    private String expirationDateString;
    private boolean currentlyIn = false;
    private int color;
    private String name;
    private String icon;
    private long addedOn;
    public GeofenceType type;
    private Chats sendText = Chats.messages;
    private boolean newGeofence = true;
    String controlString;
    int indexNumber = 0;
    boolean deleted = false;

    /**
     * Each constant carries an icon string from Constants. toString returns that string, and
     * equalsName compares against it.
     */
    public enum Chats {
        email(Constants.icon_Gmail),
        whatsapp(Constants.icon_WhatsApp),
        messages(Constants.icon_Sms),
        iamhere(Constants.icon_IamHere);

        private final String name;

        private Chats(String s) {
            name = s;
        }

        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public String getId(){
        return id;
    }

    public void setId(String s) {id = s;}

    public long getExpirationDate() {
        return expirationDate;
    }
    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isCurrentlyIn() {
        return currentlyIn;
    }

    public void setCurrentlyIn(boolean currentlyIn) {
        this.currentlyIn = currentlyIn;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

    public long getAddedOn() {
        return addedOn;
    }

    public void setAddedOn(long addedOn) {
        this.addedOn = addedOn;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isNewGeofence() {
        return newGeofence;
    }

    public void setNewGeofence(boolean newGeofence) {
        this.newGeofence = newGeofence;
    }

    /**
     * Produces a zone with a fresh UUID and the annotation's GeoPoints copied in order through
     * AddPoint, so the box and centre follow them. A null annotation yields a zone with no points.
     */
    public static ComplexGeofence FromAnnotation(MapAnnotation annotation) {
        ComplexGeofence gf = new ComplexGeofence(2);
        if (annotation != null) {
            for (org.osmdroid.util.GeoPoint p : annotation.Points()) {
                gf.AddPoint(new LatLng(p.getLatitude(), p.getLongitude()));
            }
        }
        return gf;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmails(ArrayList<Contact> emails) {
        this.emails = emails;
    }

    public ArrayList<Contact> getEmails() {
        return emails;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpirationDateString() {
        return expirationDateString;
    }

    public void setExpirationDateString(String expirationDateString) {
        this.expirationDateString = expirationDateString;
    }


    private void AddPoint(LatLng point) {
        AddPoint(point.latitude, point.longitude);
    }

    /**
     * For example, adding (10, 20) sets all four edges from that point. Adding (12, 18) next
     * raises the top to 12 and moves the left edge to 18, which puts the centre at longitude 19
     * and latitude 11.
     */
    private void AddPoint(double latitude, double longitude) {

        if (this.RightLongitude == 0) this.RightLongitude = longitude;
        if (this.BottomLatitude == 0) this.BottomLatitude = latitude;
        if (this.LeftLongitude == 0) this.LeftLongitude = longitude;
        if (this.TopLatitude == 0) this.TopLatitude = latitude;

        // The else-if means one point widens at most one side per axis. This is enough here
        // because the first point sets both sides of each axis to the same value.
        if (latitude > this.TopLatitude) {
            this.TopLatitude = latitude;
        } else if (latitude < this.BottomLatitude) {
            this.BottomLatitude = latitude;
        }

        if (longitude > this.RightLongitude) {
            this.RightLongitude = longitude;
        } else if (longitude < this.LeftLongitude) {
            this.LeftLongitude = longitude;
        }

        centerX = (this.LeftLongitude + this.RightLongitude) / 2;
        centerY = (this.TopLatitude + this.BottomLatitude) / 2;
        points.add(new LatLng(latitude, longitude));
    }

    /**
     * The dummy argument only distinguishes this private constructor, which is reached through
     * FromAnnotation. It creates empty lists and leaves type unset.
     */
    private ComplexGeofence(int dummy) {
        points = new java.util.ArrayList<LatLng>();
        contacts = new java.util.ArrayList<Contact>();
        updatedPoints = new java.util.ArrayList<LatLng>();
        transitionHelper = null;
        type = null;
        id = UUID.randomUUID().toString();
    }

    /**
     * Always returns 0. The real output is the width and height written into this zone's fields.
     */
    public float getMeasure() {
        // Location.distanceBetween writes metres into results[0]. The width is measured along the
        // top edge and the height along the left edge.
        float[] results = new float[5];
        Location.distanceBetween(TopLatitude, LeftLongitude, TopLatitude, RightLongitude, results);
        rectWidth = results[0];
        Location.distanceBetween(TopLatitude, LeftLongitude, BottomLatitude, LeftLongitude, results);
        rectHeight = results[0];
        return 0;
    }

    /**
     * This zone's last getMeasure result; transient, so they are not stored with the zone.
     */
    private transient double rectWidth, rectHeight;
    /**
     * centerX is the midpoint longitude of the box and centerY the midpoint latitude. Only
     * AddPoint updates them.
     */
    double centerX, centerY;

    public ArrayList<LatLng> getPoints() {
        return this.points;
    }

    public ArrayList<Contact> getContacts() {
        return this.contacts;
    }

    /**
     * Keeps only contacts whose number, once stripped, appears in PushHelper's push numbers.
     * Contacts with a null number are skipped.
     */
    public ArrayList<Contact> getPushContacts() {
        ArrayList<Contact> list = new ArrayList<>();
        for (Contact contact : contacts){
            if ( contact.getNumber() != null && PushHelper.getInstance().getPushNumbers()
                    .contains(StringHelper.stripPhonNumber(contact.getNumber())))
                list.add(contact);
        }
        return list;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * The enter text takes precedence whenever the enter flag is set.
     */
    public String getSmsTextForList(){
        if (sendEnterSms)
            return getEnteringSmsText();
        else if (sendExitSms)
            return getExitingSmsText();
        else return "";
    }

    /**
     * Falls back to the older smsText field, which defaults to "", when no entering text has been
     * set.
     */
    public String getEnteringSmsText(){
        if (enteringSmsText != null){
            return enteringSmsText;
        } else if (this.smsText != null)
            return this.smsText;
        else return "";
    }

    public String getExitingSmsText(){
        if (exitingSmsText != null){
            return exitingSmsText;
        } else return "";
    }

    public void setExitingSmsText(String smsText) {
        this.exitingSmsText = smsText;
    }

    public void setEnteringSmsText(String smsText){
        this.enteringSmsText = smsText;

    }

    public String getNumber(){
        if (number != null) {
            return number;
        }
        else return "";
    }

    /**
     * Returns one tenth of the shorter side, with a floor of 40. For example, 300 m × 800 m gives
     * 30, which becomes 40, while 1000 m × 600 m gives 60. Before getMeasure has run, both sides
     * are 0 and the result is 40.
     */
    public double getAccuracyMeasure() {
        double min = Math.min(rectWidth, rectHeight) / 10;
        if (min < 40) {
            return 40;
        } else {
            return min;
        }
    }

    public int getContactsCount(){
        return contacts.size();
    }
    public boolean getSendEnterSms() {
        return sendEnterSms;
    }
    public boolean getSendExitSms() {
        return sendExitSms;
    }

    /**
     * Setting false leaves the other flag alone, so both flags can end up false, and
     * getSmsTextForList then returns "".
     */
    public void setSendExitSms(boolean sendExitSms) {
        this.sendExitSms = sendExitSms;
        if(sendExitSms) this.sendEnterSms = false;
    }

    public void setSendEnterSms(boolean sendEnterSms){
        this.sendEnterSms = sendEnterSms;
        if (sendEnterSms) this.sendExitSms = false;
    }

    /**
     * Only the vertex list is emptied; the bounding box and centre keep their old values.
     */
    public void ClearPoints() {
        points.clear();
    }

    /**
     * The box test uses strict inequalities, so a location lying exactly on a box edge returns
     * false before the polygon test runs.
     */
    public boolean IsLocationInGeofence(double latitude, double longitude) {
        RefreshRect();
        GeoPoint test = new GeoPoint(latitude, longitude);
        if (latitude > BottomLatitude && latitude < TopLatitude && longitude > LeftLongitude && longitude < RightLongitude) {
            return GeometryHelper.PolygonContains(test, getGeopPointsFromLatLngs(points));
        }
        return false;
    }

    /**
     * Can only widen the current box and never shrinks it. With fewer than 2 points it does
     * nothing, and it never updates the centre.
     */
    public void RefreshRect() {
        if (points.size() < 2) {
            return;
        }
        for (LatLng point : points) {
            if (point.latitude > this.TopLatitude) {
                this.TopLatitude = point.latitude;
            }
            if (point.latitude < this.BottomLatitude) {
                this.BottomLatitude = point.latitude;
            }
            if (point.longitude > this.RightLongitude) {
                this.RightLongitude = point.longitude;
            }
            if (point.longitude < this.LeftLongitude) {
                this.LeftLongitude = point.longitude;
            }
        }
        return;
    }

    /**
     * Created on first use from the name the zone has at that moment, so a later rename does not
     * reach an existing helper.
     */
    public TransitionHelper getTransitionHelper(){
        if (transitionHelper == null)
            transitionHelper = new TransitionHelper(name);

        return transitionHelper;
    }

    public List<LatLng> Points() {
        return points;
    }

    public List<GeoPoint> geoPoints() {
        return getGeopPointsFromLatLngs(points);
    }


    /**
     * intValue holds a duration in hours, with -1 for OneTime and 0 for Recurring. toString gives
     * the display label.
     */
    public enum GeofenceType {
        OneTime("One time", -1), OneHour("1h", 1), TwoHours("2h", 2), FourHours("4h", 4),
        EightHours("8h", 8), TwelveHours("12h", 12), OneDay("One day", 24), Recurring("Recurring", 0);

        private String stringValue;
        private int intValue;

        private GeofenceType(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        /**
         * Returns the labels in declaration order, for example "One time", "1h" and so on up to
         * "Recurring".
         */
        public static  String[] typeValues() {
            String[] check = new String[ComplexGeofence.GeofenceType.values().length];
            int i = 0;
            for (GeofenceType geofenceType : ComplexGeofence.GeofenceType.values()) {
                check[i] = geofenceType.toString();
                i++;
            }
            return check;
        }

        public int getValue() {
            return intValue;
        }
    }


    /**
     * Both methods are implemented in native code and take the vertices as a flat array of
     * doubles.
     */
    public static native boolean isValidArea(double centerX, double centerY, int n_points, double[] points);

    public native boolean isInArea(double[] points, int n_points, double longitude, double latitude);


    /**
     * Starts as an empty list. Its setter is private and is not called in this class.
     */
    private java.util.ArrayList<LatLng> updatedPoints;

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }

    private void setUpdatedPoints(ArrayList<LatLng> updatedPoints) {
        this.updatedPoints = updatedPoints;
    }

    public ArrayList<LatLng> getUpdatedPoints() {
        return this.updatedPoints;
    }

    @Override
    public int compareTo(Object o) {
        ComplexGeofence otherGf = (ComplexGeofence) o;
        return this.name.compareTo(otherGf.name);
    }

    public void removeContact(Contact contact) {
        contacts.remove(contact);
    }

    public String toString(){
        return name;
    }

    public boolean hasExpirationDateString(){
        if (this.expirationDateString != null && !this.expirationDateString.isEmpty())
            return true;
        else
            return false;
    }

    public Chats getSendText() {
        return sendText;
    }

    public boolean canChangeInState() {
        return false;
    }

    public void setSendText(Chats sendText) {
        this.sendText = sendText;
    }

    private TransitionHelper transitionHelper = null;


    private boolean callNative(double latitude, double longitude, double ctX, double ctY) {

        // flattened as longitude, latitude pairs
        double pointsNative[] = new double[getPoints().size() * 2];
        // After the loop, index equals twice the vertex count (4 vertices give 8), and that value
        // is passed as n_points.
        int index = 0;

        for(LatLng pointLatLng : getPoints()){

            pointsNative[index++] = pointLatLng.longitude;
            pointsNative[index++] = pointLatLng.latitude;
        }

        return isInArea(pointsNative, index, longitude, latitude);
    }


    /**
     * Produces "Expires …" for a future time, "Expired …" for a past positive time, and an empty
     * string when expirationDate is 0 or less.
     */
    public void recalculateExpirationDateString(){
        if (expirationDate > 0 && (expirationDate - System.currentTimeMillis()) > 0)
            setExpirationDateString("Expires " + DateTimeUtils.millisToStringDate(expirationDate));
        else if (expirationDate > 0)
            setExpirationDateString("Expired " + DateTimeUtils.millisToStringDateInPast(expirationDate));
        else
            setExpirationDateString("");
    }

    /**
     * An expirationDate of 0 counts as expired, because the current time is always greater than
     * it.
     */
    public boolean isExpired(){
        return (this.getExpirationDate() - System.currentTimeMillis()) < 0;
    }

    private ArrayList<LatLng> getLatLngsFromGeoPoints(ArrayList<GeoPoint> points){
        ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
        for (GeoPoint pt : points) {
            latLngs.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
        }
        return latLngs;
    }

    private ArrayList<GeoPoint> getGeopPointsFromLatLngs(ArrayList<LatLng> points){
        ArrayList<GeoPoint> pGeoPoints = new ArrayList<GeoPoint>();
        for (LatLng p : points) {
            pGeoPoints.add(new GeoPoint(p.latitude, p.longitude));
        }
        return pGeoPoints;
    }

}
