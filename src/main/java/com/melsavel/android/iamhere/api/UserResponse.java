package com.melsavel.android.iamhere.api;

/**
 * A user of the app as the server lists it; phone holds the number's digits.
 */
public class UserResponse {
    String phone;
}
