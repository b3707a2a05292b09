/*
 * Collects a tree of widget descriptions and the transition and mic settings for one activity
 * screen. addWidget builds each widget, choosing tablet or phone geometry for the current device,
 * and links it under its parent by id; addParamToWidget attaches key–value params by id. Parents
 * must be added before their children and a widget before its params, because both go through the
 * id map.
 */
package com.dorberia.library;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityInterface {

	public String mTransitionPlistPath = null;
	public String mTransitionSFXName = null;
	public boolean mMicShouldBeVisible = true;

	protected Context mContext;

    public ArrayList<ActivityWidget> rootWidgets = new ArrayList<ActivityWidget>();

	private Map<String, ActivityWidget> mWidgetIdMap = new HashMap<String, ActivityWidget>();

	/*********************************************************
	 * Public functions
	 *********************************************************/

	ActivityInterface(Context context) {
		mContext = context;
	}

    public void addWidget(String parentId, String id, String type,
                          float tabletPosX, float tabletPosY,
                          float tabletWidth, float tabletHeight,
                          float phonePosX, float phonePosY,
                          float phoneWidth, float phoneHeight, int parallax, boolean hideOnStart) {
        // The orientation is read once, when the widget is created.
        ActivityWidget widget = new ActivityWidget(Ui.OrientationIsPortrait(mContext));
        widget.id = id;
        widget.type = type;
		widget.frame = new CGRect(tabletPosX, tabletPosY, tabletWidth, tabletHeight);
		// On phones the tablet frame is replaced, so the widget gets (phonePosX, phonePosY,
		// phoneWidth, phoneHeight).
		if (!Ui.IsTablet(mContext))
			widget.frame = new CGRect(phonePosX, phonePosY, phoneWidth, phoneHeight);
        widget.parallax = parallax;
        widget.hideOnStart = hideOnStart;
        widget.params = new HashMap<String,String>();
        widget.children = new ArrayList<ActivityWidget>();
		widget.parent = null;

        // An empty parent id marks a root widget; a null parentId throws NullPointerException.
        if (parentId.isEmpty()) {
            rootWidgets.add(widget);
        } else {
            widget.parent = mWidgetIdMap.get(parentId);
            // The parent id must already be registered, or the lookup gives null and this line
            // throws.
            widget.parent.children.add(widget);
        }

        // A repeated id replaces the map entry, so later params and children go to the newer
        // widget while the older one stays in the tree.
        mWidgetIdMap.put(id, widget);
    }

    public void addParamToWidget(String id, String key, String val) {
        ActivityWidget widget = mWidgetIdMap.get(id);
		// An unregistered id gives null here and throws.
		widget.params.put(key, val);
    }

	public void addNativeParameters(String plistPath, String sfxName, boolean showMic) {
		addTransition(plistPath, sfxName);
		setMicVisible(showMic);
	}

	private void addTransition(String plistPath, String sfxName) {
		mTransitionPlistPath = plistPath;
		mTransitionSFXName = sfxName;
	}

	private void setMicVisible(boolean show) {
		mMicShouldBeVisible = show;
	}
}
