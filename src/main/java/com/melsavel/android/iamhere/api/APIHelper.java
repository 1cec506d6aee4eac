/*
 * Each endpoint method follows the same path. It gets the Retrofit interface from
 * RetrofitApiHelper, builds the call and registers it with the RetrofitCallQueue singleton under
 * the caller's tag. It then enqueues the call through enqueueWithRetry, whose final result lands
 * in an anonymous Callback that maps it onto the ApiResponseHandler. Network failures go through
 * onFail, which stays silent for canceled calls, and isCallSuccess is a separate status check on a
 * Response.
 */
package com.melsavel.android.iamhere.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static wrappers around the Retrofit API. Each call is registered under its tag, then enqueued
 * with retries. The handler gets onResponse when there is a body (register and logout: on any
 * success, an empty body too), onError with the HTTP code when there is an error body, and
 * onFailure once retrying gives up.
 */
public class APIHelper {
    /**
     * Both retry counts are 3; each endpoint here passes MY_RETRIES.
     */
    public static final int DEFAULT_RETRIES = 3;
    public static final int MY_RETRIES = 3;

    public static void getAllUsers(RetrofitRequestTags tag, ApiResponseHandler responseHandler) {
        Call<List<UserResponse>> call = RetrofitApiHelper.getRetrofitAPI().getAllUsers();
        RetrofitCallQueue.getInstance().addToQueue(call, tag);

        enqueueWithRetry(call, MY_RETRIES, new Callback<List<UserResponse>>() {
            @Override
            public void onResponse(Call<List<UserResponse>> call, Response<List<UserResponse>> response) {
                // With a null handler the request still runs, but its result is dropped.
                if (responseHandler != null) {
                    // A successful reply with no body, such as 204, has no error body either, so
                    // no handler method is called.
                    if (response.body() != null) {
                        responseHandler.onResponse(response.body());
                    } else if (response.errorBody() != null) {
                        responseHandler.onError(response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<List<UserResponse>> call, Throwable t) {
                onFail(call, t, responseHandler);
            }
        });
    }

    public static void register(User user, RetrofitRequestTags tag, ApiResponseHandler responseHandler) {
        Call<Object> call = RetrofitApiHelper.getRetrofitAPI().register(user);
        RetrofitCallQueue.getInstance().addToQueue(call, tag);

        enqueueWithRetry(call, MY_RETRIES, new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (responseHandler != null) {
                    // isSuccessful means a 2xx code, so a 201 or 204 with an empty body calls
                    // onResponse with null.
                    if (response.isSuccessful()) {
                        responseHandler.onResponse(response.body());
                    } else if (response.errorBody() != null) {
                        responseHandler.onError(response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                onFail(call, t, responseHandler);
            }
        });
    }

    public static void logout(LogoutParams logoutParams, RetrofitRequestTags tag, ApiResponseHandler responseHandler) {
        // Only the phone number from the params is sent.
        Call<Object> call = RetrofitApiHelper.getRetrofitAPI().logout(logoutParams.getPhone());
        RetrofitCallQueue.getInstance().addToQueue(call, tag);

        enqueueWithRetry(call, MY_RETRIES, new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (responseHandler != null) {
                    if (response.isSuccessful()) {
                        responseHandler.onResponse(response.body());
                    } else if (response.errorBody() != null) {
                        responseHandler.onError(response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                onFail(call, t, responseHandler);
            }
        });
    }

    public static void sendPushNotification(SendNotification sendNotification, RetrofitRequestTags tag, ApiResponseHandler responseHandler) {
        Call<Object> call = RetrofitApiHelper.getRetrofitAPI().sendPushNotification(sendNotification);
        RetrofitCallQueue.getInstance().addToQueue(call, tag);

        enqueueWithRetry(call, MY_RETRIES, new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (responseHandler != null) {
                    // As in getAllUsers, a 2xx reply without a body calls nothing.
                    if (response.body() != null) {
                        responseHandler.onResponse(response.body());
                    } else if (response.errorBody() != null) {
                        responseHandler.onError(response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                onFail(call, t, responseHandler);
            }
        });
    }


    /**
     * Canceled calls and null handlers get no report and no stack trace; otherwise the trace is
     * printed and onFailure receives the throwable.
     */
    private static void onFail(Call call, Throwable t, ApiResponseHandler responseHandler) {
        if (!call.isCanceled() && responseHandler != null) {

            t.printStackTrace();
            responseHandler.onFailure(t);
        }
    }

    /**
     * Retries stay inside RetryableCallback; the given callback is invoked only from its
     * onFinalResponse and onFinalFailure.
     */
    public static <T> void enqueueWithRetry(Call<T> call, final int retryCount, final Callback<T> callback) {
        call.enqueue(new RetryableCallback<T>(call, retryCount) {

            @Override
            public void onFinalResponse(Call<T> call, Response<T> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFinalFailure(Call<T> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

    /**
     * True for codes 200 to 399: 200 and 304 pass, 199 and 404 fail. Unlike Response.isSuccessful,
     * 3xx codes count as success here.
     */
    public static boolean isCallSuccess(Response response){
        int code = response.code();
        return !(code < 200 || code >= 400);
    }

}
