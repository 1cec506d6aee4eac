/*
 * Declares callbacks that receive a location provider's name when it becomes enabled or disabled.
 */
package GPSService.interfaces;

public interface GPSProvider {
    void onProviderEnabled(String provider);
    void onProviderDisabled(String provider);
}
