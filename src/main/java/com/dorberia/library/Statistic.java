/*
 * Static entry points through which Java code reports events and values, such as age-gate
 * outcomes, feedback and button presses, to the engine's statistics; each is implemented natively.
 */
package com.dorberia.library;

/**
 * Statistics that the native engine records.
 */
public class Statistic {
	public native static void nativeAgeGateShown();
	public native static void nativeAgeGatePassed();
	public native static void nativeAgeGateFailed();
	public native static void nativeRatingFeedback(String feedback);
	public native static void nativeActivityCompleted();
	public native static void nativePullstringAbTest(String ruleset, String value, String variant);
	public native static void nativePullstringStat(String stat, String counter);
	public native static void nativeButtonWidgetPressed(String widgetId);
}
