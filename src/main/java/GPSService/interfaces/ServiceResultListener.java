/*
 * Declares two overloads of a result callback, one taking a request code, result code and Intent,
 * the other taking a ServiceResult object.
 */
package GPSService.interfaces;

import BaseServices.ServiceResult;

import android.content.Intent;

public interface ServiceResultListener {
    void onServiceResult(int requestCode, int resultCode, Intent data);
    void onServiceResult(ServiceResult serviceResult);
}
