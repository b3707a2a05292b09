/*
 * A Robolectric test class whose launch helper starts the app as Android would and is also used by
 * other tests. Its start test prints what came up and asserts nothing. launch builds the launcher
 * intent for the app's own package and resolves it through the package manager to the manifest's
 * launcher activity. It loads that class by name and runs it through the lifecycle with setup.
 * start prints the Application class, some app-info values, the launched activity and what the
 * native plug-in was handed.
 */
package com.dorberia.hellobarbie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;



import com.dorberia.library.AppController;
import com.dorberia.stubs.ShadowOverrideUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: Robolectric creates the manifest's Application, then the
 * launcher activity is resolved from the manifest and launched. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Launches the manifest's launcher activity. */
    static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Limiting the intent to this app's package makes the resolution pick this app's launcher
        // activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(launcherClass, main).setup().get();
    }

    @Test
    public void start() throws Exception {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        for (String key : new String[] {"hockey_app_id", "dorberia_ssl_client_certificate", "dorberia_ssl_cl_cert_alg", "dorberia_ssl_cl_cert_input"}) {
            System.out.println("  " + key + " = " + app.GetAppInfoValueByKey(key));
        }
        Activity launched = launch();
        System.out.println("Launched: " + launched.getClass().getName() + " (" + app.GetAppName() + " " + app.GetAppVersion() + ")");
        System.out.println("Native plug-in was handed: " + ShadowOverrideUnityPlayerActivity.initializedWith);
    }
}
