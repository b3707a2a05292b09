/*
 * Holds one widget's description: type, id, parameters and reference-space frame, plus a
 * frameOffset that ActivityView sets when it widens the frame.
 */
package com.dorberia.library;

import java.util.ArrayList;
import java.util.Map;

public class ActivityWidget {
	public String type;
	public String id;
	public boolean hideOnStart;
	ActivityWidget parent;
	ArrayList<ActivityWidget> children;
	public Map<String, String> params;
	public int parallax;
	public CGRect frame = new CGRect();
	public CGPoint frameOffset = new CGPoint(0.0f, 0.0f);

	public ActivityWidget(boolean isPortrait) {
	}
}
