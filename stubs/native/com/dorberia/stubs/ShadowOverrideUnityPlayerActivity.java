/*
 * Stand-in for the native Unity plug-in behind OverrideUnityPlayerActivity.nativeInitializeBarbie:
 * records the context it was handed.
 */
package com.dorberia.stubs;

import android.content.Context;

import com.dorberia.hellobarbie.OverrideUnityPlayerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(OverrideUnityPlayerActivity.class)
public class ShadowOverrideUnityPlayerActivity extends ShadowActivity {
    public static Context initializedWith;


    @Implementation
    protected void nativeInitializeBarbie(Context context) {
        initializedWith = context;
    }
}
