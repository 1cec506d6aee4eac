package com.melsavel.android.iamhere.api;

public interface ApiResponseHandler {

    void onFailure(Throwable error);

    /**
     * i is the HTTP status code of the error response.
     */
    void onError(int i);

    void onResponse(Object object);
}
