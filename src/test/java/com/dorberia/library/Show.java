package com.dorberia.library;

import android.content.Context;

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
    /** Copies src/test/resources/example-show into the content. */
    public static void installExample(Context context) throws IOException {
        try {
            Path from = new File(Show.class.getResource("/example-show").toURI()).toPath();
            Path to = new File(AppController.getDataDir(context)).toPath();
            try (Stream<Path> paths = Files.walk(from)) {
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
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
