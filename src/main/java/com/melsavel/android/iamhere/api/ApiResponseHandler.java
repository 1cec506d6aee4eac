package com.melsavel.android.iamhere.api;

public interface ApiResponseHandler {

    void onFailure(Throwable error);

    /**
     * errorCode is the HTTP status code of the error response.
     */
    void onError(int errorCode);

    void onResponse(Object object);
}
