package com.melsavel.android.iamhere.api;

public class StringHelper {

    /**
     * Keeps only the digits, the form in which the server lists the users' phones.
     */
    public static String stripPhonNumber(String number) {
        return number.replaceAll("[^\\d]", "");
    }
}
