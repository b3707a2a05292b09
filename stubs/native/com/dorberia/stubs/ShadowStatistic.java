/*
 * Stand-in for the native engine's statistics behind Statistic's natives: records each statistic,
 * e.g. "nativeRatingFeedback too short", oldest first.
 */
package com.dorberia.stubs;

import com.dorberia.library.Statistic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Statistic.class)
public class ShadowStatistic {
    public static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());


    @Implementation protected static void nativeAgeGateShown() { recorded.add("nativeAgeGateShown"); }
    @Implementation protected static void nativeAgeGatePassed() { recorded.add("nativeAgeGatePassed"); }
    @Implementation protected static void nativeAgeGateFailed() { recorded.add("nativeAgeGateFailed"); }
    @Implementation protected static void nativeRatingFeedback(String feedback) { recorded.add("nativeRatingFeedback " + feedback); }
    @Implementation protected static void nativeActivityCompleted() { recorded.add("nativeActivityCompleted"); }
    @Implementation protected static void nativePullstringAbTest(String ruleset, String value, String variant) { recorded.add("nativePullstringAbTest " + ruleset + " " + value + " " + variant); }
    @Implementation protected static void nativePullstringStat(String stat, String counter) { recorded.add("nativePullstringStat " + stat + " " + counter); }
    @Implementation protected static void nativeButtonWidgetPressed(String widgetId) { recorded.add("nativeButtonWidgetPressed " + widgetId); }
}
