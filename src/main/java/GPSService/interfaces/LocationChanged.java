/*
 * Declares a callback that receives each new Location value as it arrives.
 */
package GPSService.interfaces;

import android.location.Location;

public interface LocationChanged {
    void onLocationChanged(Location location);
}
