/*
 * Declares a callback with no arguments that signals that a service has stopped.
 */
package GPSService.interfaces;

public interface ServiceStopListener {
    void onServiceStopped();
}
