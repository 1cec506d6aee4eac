/*
 * Holds the phone number sent with a logout request.
 */
package com.melsavel.android.iamhere.api;

public class LogoutParams {
    private String phone;

    public LogoutParams(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
