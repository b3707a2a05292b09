/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the engine is not part of
 * this project. UnitySendMessage prints each message and keeps them in order, so a run sees what
 * reached Unity.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message as "gameObject.method(message)", oldest first. */
    public static final List<String> sentMessages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        sentMessages.add(line);
    }
}
