/*
 * Immutable analytics event: category names the event, and the other values go into its parameter
 * Bundle.
 */
package com.melsavel.android.iamhere.analytics;

import android.os.Bundle;

import java.util.UUID;

public class AnalyticsData {
    private final String category;
    private final String action;
    private final long value;
    private final String label;
    /**
     * Random for each instance, so two equal events still get distinct ids; the collection uses it
     * as the SharedPreferences key.
     */
    private final String id = UUID.randomUUID().toString();

    public AnalyticsData(String category, String action, long value, String label) {
        this.category = category;
        this.action = action;
        this.value = value;
        this.label = label;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Category is left out because the collection passes it as the event name.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("action", this.action);
        bundle.putString("label", this.label);
        bundle.putLong("value", this.value);
        return bundle;
    }

    public String getId() {
        return id;
    }
}
