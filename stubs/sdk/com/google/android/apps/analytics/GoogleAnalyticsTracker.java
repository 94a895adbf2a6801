// Stands in for Google Analytics v1's GoogleAnalyticsTracker: nothing is sent; page views and
// events of a started tracker, and the custom variables set, are kept in the events list.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
    public final List<String> events = new ArrayList<String>();
    private String account;

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String account, int dispatchPeriod, Context context) {
        this.account = account;
    }

    public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
        if (index < 1 || index > 5)
            return false;
        events.add("var " + index + " " + name + "=" + value);
        return true;
    }

    public synchronized void trackPageView(String page) {
        if (account != null)
            events.add("page " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        if (account != null)
            events.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized void stop() {
        account = null;
    }
}
