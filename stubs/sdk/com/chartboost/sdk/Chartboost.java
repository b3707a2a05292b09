/*
 * Stand-in for the Chartboost ads SDK (an ad service that is not rebuilt): records each location
 * that was asked to show an interstitial or the more-apps page.
 */
package com.chartboost.sdk;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
    /** "interstitial:<location>" or "more_apps:<location>", oldest first. */
    public static final List<String> shown = new ArrayList<String>();

    public static void showInterstitial(String location) {
        shown.add("interstitial:" + location);
    }

    public static void showMoreApps(String location) {
        shown.add("more_apps:" + location);
    }
}
