/*
 * Declares a callback that receives a provider's name, an integer status code and a Bundle of
 * extras.
 */
package GPSService.interfaces;

import android.os.Bundle;

public interface GPSStatusChanged {
    void onStatusChanged(String provider, int status, Bundle extras);
}
