package com.melsavel.android.iamhere.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The push server's endpoints. Bodies go and come as JSON; logout sends only the phone as a form
 * field.
 */
public interface RetrofitAPI {

    @GET("users")
    Call<List<UserResponse>> getAllUsers();

    @POST("register")
    Call<Object> register(@Body User user);

    @FormUrlEncoded
    @POST("logout")
    Call<Object> logout(@Field("phone") String phone);

    @POST("push")
    Call<Object> sendPushNotification(@Body SendNotification sendNotification);
}
