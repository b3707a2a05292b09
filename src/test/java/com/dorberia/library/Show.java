/*
 * Stages show content for tests. startPlayer builds and sets up the player activity, then copies
 * the bundled example show into the app's data dir. write adds or rewrites one file there. event
 * hands a JSON event to the shadowed engine and drains the main looper, so its effects can be
 * asserted at once.
 */
package com.dorberia.library;

import android.content.Context;

import com.dorberia.stubs.ShadowAppController;
import com.dorberia.stubs.ShadowStatistic;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Places show content in the app's data dir, where the engine stand-in reads it. */
public class Show {
    /** Starts the show player with the example show and the music stream audible. */
    public static DorbeRiaActivity startPlayer() throws IOException {
        OverlaysTest.setMusicVolume(7);
        // Cleared before setup, so anything recorded during startup stays in the list.
        ShadowStatistic.recorded.clear();
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        installExample(activity);
        return activity;
    }

    /** Has the engine send one event, e.g. event("show_widget", "id", "hello"). */
    public static void event(String category, String... params) {
        try {
            JSONObject p = new JSONObject();
            // Params are read as key, value pairs; with an odd count, the trailing key is skipped.
            for (int i = 0; i + 1 < params.length; i += 2) p.put(params[i], params[i + 1]);
            ShadowAppController.engine().deliver(new JSONObject().put("category", category).put("params", p));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Runs what the event posted to the main thread before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Copies src/test/resources/example-show into the content. */
    public static void installExample(Context context) throws IOException {
        try {
            // File(URI) needs a file: URL, so the resources must sit in a directory, not inside a
            // jar.
            Path from = new File(Show.class.getResource("/example-show").toURI()).toPath();
            Path to = new File(AppController.getDataDir(context)).toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                // Files.walk yields each directory before its contents, starting with the root,
                // whose empty relative path resolves to the data dir itself, so every target
                // folder exists before files are copied into it.
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Writes a file of the content, e.g. activities/x.json. */
    public static File write(Context context, String name, String text) throws IOException {
        File f = new File(AppController.getDataDir(context), name);
        // Creates missing folders for names such as activities/x.json; an existing file is
        // truncated and rewritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
