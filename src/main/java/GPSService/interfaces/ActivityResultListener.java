/*
 * Declares a callback that receives an activity result's request code, result code and Intent.
 */
package GPSService.interfaces;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResultReceived(int requestCode, int resultCode, Intent data);
}
