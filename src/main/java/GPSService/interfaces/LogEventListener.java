/*
 * Declares a callback that receives an integer level together with two separate message strings.
 */
package GPSService.interfaces;

public interface LogEventListener {
    void onLogReceived(int level, String message, String logMessage);
}
