/*
 * Declares a callback with no arguments that signals that a service has started.
 */
package GPSService.interfaces;

public interface ServiceStartListener {
    void onServiceStarted();
}
