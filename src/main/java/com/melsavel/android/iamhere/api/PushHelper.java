/*
 * Process-wide store for push-related user data. The list of server users lives only in memory,
 * and their phone numbers are derived from it. The current user, as Gson JSON, and the push token
 * live in two SharedPreferences files, so they outlast the process. Logged-in state is simply
 * whether the stored user reads back as non-null.
 */
package com.melsavel.android.iamhere.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melsavel.android.iamhere.contacts.ContactsHelper;
import com.melsavel.android.iamhere.data.Constants;

import java.util.ArrayList;

public class PushHelper {
    private static final PushHelper ourInstance = new PushHelper();
    private ArrayList<String> pushNumbers;
    private ArrayList<UserResponse> pushUsers;

    private final String currentUserPrefKey = "current_user";
    private final String firebasetokenPrefKey = "firebase_token";

    public static PushHelper getInstance() {
        return ourInstance;
    }

    private PushHelper() {
    }

    public ArrayList<UserResponse> getPushUsers() {
        return this.pushUsers;
    }

    /**
     * users must not be null. Phone numbers are copied in list order with duplicates kept, and
     * ContactsHelper.setPushContacts runs only after they are ready.
     */
    public void setPushUsers(ArrayList<UserResponse> users) {
        this.pushUsers = users;
        pushNumbers = new ArrayList<>();
        for (UserResponse user : pushUsers) {
            pushNumbers.add(user.phone);
        }
        ContactsHelper.getInstance().setPushContacts();
    }

    /**
     * Never returns null: before setPushUsers has run, an empty list is created on first call.
     */
    public ArrayList<String> getPushNumbers() {
        if (this.pushNumbers == null)
            this.pushNumbers = new ArrayList<>();
        return this.pushNumbers;
    }

    /**
     * A null user is written as the JSON text null, which getCurrentUser reads back as null;
     * logout relies on this to clear the user.
     */
    public void setCurrentUser(User user, Context context) {
        Gson gson = new Gson();


        SharedPreferences pref = context.getSharedPreferences(Constants.SharedPrefs.currentUser, Context.MODE_PRIVATE);
        String json = gson.toJson(user);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(currentUserPrefKey, json);
        editor.apply();
    }




    public User getCurrentUser(Context context) {
        Gson gson = new Gson();

        SharedPreferences pref = context.getSharedPreferences(Constants.SharedPrefs.currentUser, Context.MODE_PRIVATE);

        // With no stored entry, fromJson receives null and returns null.
        return gson.fromJson(pref.getString(currentUserPrefKey, null), User.class);
    }

    public boolean isLoggedIn(Context context){
        return getCurrentUser(context) != null;
    }

    public void setToken(String token, Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SharedPrefs.token, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(firebasetokenPrefKey, token);
        editor.apply();
    }

    public String getToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(Constants.SharedPrefs.token, Context.MODE_PRIVATE);

        // Returns an empty string when no token has been saved.
        return pref.getString(firebasetokenPrefKey, "");
    }

}
