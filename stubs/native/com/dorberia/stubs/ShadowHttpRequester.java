/*
 * Stand-in for the native engine behind HttpRequester's natives: the network status it sets is
 * the engine's (see ShadowAppController).
 */
package com.dorberia.stubs;

import com.dorberia.library.HttpRequester;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpRequester.class)
public class ShadowHttpRequester {
    @Implementation protected void nativeRegisterGeneralRequestTimeout() { ShadowAppController.engine().calls.add("nativeRegisterGeneralRequestTimeout"); }
    @Implementation protected void nativeSetNetworkStatus(int status) { ShadowAppController.engine().networkStatus = status; }
}
