/*
 * Reads the selected event from the default shared preferences through the context that
 * ApplicationDelegate sets in its onCreate, so that must have run first.
 */
package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class Event {
    /**
     * The oid of the event that the app has selected, or null when none is.
     */
    public static String getSelectedEventOid() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).getString("selected_event_oid", null);
    }
}
