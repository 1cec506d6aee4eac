/*
 * Declares a callback that takes no arguments and fires when the speed reaches zero.
 */
package GPSService.interfaces;

public interface OnSpeedIsZero {
    void onSpeedIsZero();
}
