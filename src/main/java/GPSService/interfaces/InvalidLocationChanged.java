/*
 * Declares a callback that receives a single Location object that was judged to be invalid.
 */
package GPSService.interfaces;

import android.location.Location;

public interface InvalidLocationChanged {
    void onInvalidLocationChanged(Location invalidLocation);
}
