package com.melsavel.android.iamhere.api;

/**
 * The logged-in user as sent to the server on register and kept as JSON in preferences.
 */
public class User {
    private String name;
    private String phone;
    private String token;
    private String note;

    public User(String name, String phone, String token, String note) {
        this.name = name;
        this.phone = phone;
        this.token = token;
        this.note = note;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
