/*
 * Stand-in for the native engine's logger behind Log.FYI/WTF/OMG(String): prints each message
 * with its level, and keeps them ("OMG: message"), oldest first.
 */
package com.dorberia.stubs;

import com.dorberia.library.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Log.class)
public class ShadowLog {
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());


    private static void print(String line) {
        System.out.println(line);
        messages.add(line);
    }

    @Implementation protected static void FYI(String msg) { print("FYI: " + msg); }
    @Implementation protected static void WTF(String msg) { print("WTF: " + msg); }
    @Implementation protected static void OMG(String msg) { print("OMG: " + msg); }
}
