/*
 * Runs the library's example the way a host app would and prints the shown screen after each step.
 * run builds a DorbeRiaActivity and installs the example on its AppController through Show. It
 * then initializes the controller, starts the conversation loop, loads the start activity and taps
 * the widgets "greet" and "next". After each step, printScreen lists every widget named in the
 * current activity's JSON description, with its type, its visibility and, for labels, its text.
 */
package com.dorberia.library;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The library's example: does a host app's part on the example show and prints the screen after
 * each step. Run: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    private DorbeRiaActivity mActivity;

    private void printScreen(String step) throws Exception {
        // Idling the main looper first lets work posted by the last step land before the screen is
        // read.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + step + ": activity " + mActivity.mActivityId);
        // Widgets are listed in the order of the activities/<id>.json file under the data dir, not
        // in view-tree order; a missing file makes the read throw.
        File description = new File(AppController.getDataDir(mActivity), "activities/" + mActivity.mActivityId + ".json");
        JSONArray widgets = new JSONObject(new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8)).getJSONArray("widgets");
        for (int i = 0; i < widgets.length(); i++) {
            String id = widgets.getJSONObject(i).getString("id");
            ActivityView view = mActivity.GetWidgetActivity(id);
            String line = "   " + view.GetDescription().type + " " + id
                    + (view.GetView().getVisibility() == View.VISIBLE ? " visible" : " hidden");
            if (view instanceof ActivityLabelView) {
                line += " \"" + ((ActivityLabelView) view).mTextView.getText() + "\"";
            }
            System.out.println(line);
        }
    }

    @Test
    public void run() throws Exception {
        mActivity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        AppController app = mActivity.GetAppController();
        Show.installExample(app);

        app.initialize("example", mActivity);
        app.startConversationLoop();
        mActivity.LoadStartActivity();
        printScreen("LoadStartActivity");

        mActivity.GetWidgetActivity("greet").GetView().performClick();
        printScreen("tapped greet");

        mActivity.GetWidgetActivity("next").GetView().performClick();
        printScreen("tapped next");
    }
}
