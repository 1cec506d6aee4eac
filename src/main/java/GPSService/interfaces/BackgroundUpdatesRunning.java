/*
 * Declares a pair of callbacks that signal when background updates start and when they stop.
 */
package GPSService.interfaces;

public interface BackgroundUpdatesRunning {
    void updatesStarted();
    void updatesStopped();
}
