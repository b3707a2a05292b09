/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the engine is not part of
 * this project. The player is a blank view; UnitySendMessage prints each message and keeps them in
 * order, so a run sees what reached Unity; currentActivity is the player activity, as plug-ins read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Each message as "gameObject.method(message)", oldest first. */
    public static final List<String> sentMessages = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        sentMessages.add(line);
    }
}
