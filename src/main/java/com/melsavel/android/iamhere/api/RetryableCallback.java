package com.melsavel.android.iamhere.api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retries a call that got no answer up to the given count, each time with a fresh clone of it,
 * then reports onFinalFailure. Any answer, an error code too, goes to onFinalResponse. A cancelled
 * call is not retried.
 */
public abstract class RetryableCallback<T> implements Callback<T> {
    private final Call<T> call;
    private int retriesLeft;

    public RetryableCallback(Call<T> call, int retries) {
        this.call = call;
        this.retriesLeft = retries;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onFinalResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (retriesLeft > 0 && !call.isCanceled()) {
            retriesLeft--;
            this.call.clone().enqueue(this);
        } else {
            onFinalFailure(call, t);
        }
    }

    public abstract void onFinalResponse(Call<T> call, Response<T> response);

    public abstract void onFinalFailure(Call<T> call, Throwable t);
}
