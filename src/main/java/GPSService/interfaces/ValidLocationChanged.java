/*
 * Declares a callback that receives a single Location object that was judged to be valid.
 */
package GPSService.interfaces;

import android.location.Location;

public interface ValidLocationChanged {
    void onValidLocationChanged(Location location);
}
