/*
 * Reads the signed-in user's admin flag and display email from the default shared preferences on
 * every call, so a value written there shows on the next read. The single instance holds no state
 * of its own.
 */
package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Stand-in: the signed-in user as the app's preferences hold it. Signing in is a service that is
 * not rebuilt here.
 */
public class User {
    private static User instance;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        // False when the key is unset.
        return getPreferences().getBoolean("user_admin_at_app_level", false);
    }

    public String getDisplayEmail() {
        return getPreferences().getString("user_display_email", null);
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }
}
