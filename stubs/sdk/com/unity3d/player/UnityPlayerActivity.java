/*
 * Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity): the engine is not
 * part of this project, so the player activity is a plain Activity that shows nothing.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
