/*
 * Stand-in for the native engine's logger behind Log.FYI/WTF/OMG(String): prints each message
 * with its level.
 */
package com.dorberia.stubs;

import com.dorberia.library.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Log.class)
public class ShadowLog {
    @Implementation protected static void FYI(String msg) { System.out.println("FYI: " + msg); }
    @Implementation protected static void WTF(String msg) { System.out.println("WTF: " + msg); }
    @Implementation protected static void OMG(String msg) { System.out.println("OMG: " + msg); }
}
