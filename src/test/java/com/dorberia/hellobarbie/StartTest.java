/*
 * Checks that Robolectric starts the manifest's Application as the expected AppController subclass
 * and that GetAppController returns that same instance. It also checks that two app-info keys read
 * back their configured values. Last, it checks that launching the launcher activity hands that
 * Application to the native plug-in, as recorded by the shadowed activity.
 */
package com.dorberia.hellobarbie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorberia.library.AppController;
import com.dorberia.stubs.ShadowOverrideUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theManifestsApplicationStartsAndTheLauncherHandsTheContextToThePlugIn() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HelloBarbieAppController);
        assertSame(app, AppController.GetAppController());
        assertEquals("YOUR_HOCKEY_APP_ID", app.GetAppInfoValueByKey("hockey_app_id"));
        assertEquals("dorberia_barbie_app_identity.p12", app.GetAppInfoValueByKey("dorberia_ssl_client_certificate"));

        Activity launched = AppStart.launch();
        assertTrue(launched instanceof OverrideUnityPlayerActivity);
        assertSame(app, ShadowOverrideUnityPlayerActivity.initializedWith);
    }
}
