package com.ixvoro.keyboard;

import android.content.Context;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The one place the keyboard keeps things between launches.
 * <p>
 * The user's words and the emoji table are read once per process, behind a lock, and kept
 * in memory afterwards.
 */
final class Store {

    /**
     * Loaded at most once per process, under the class lock, and kept afterwards.
     */
    private static UserWords user;
    private static Map<String, List<Emoji.Item>> emoji;
    private static final Clips CLIPS = new Clips();

    private Store() {
    }

    private static File userFile(Context context) {
        // Files in the no-backup directory are left out of automatic backup.
        return new File(context.getNoBackupFilesDir(), "user_words.tsv");
    }

    /**
     * Every caller gets the same instance, so a clear() made anywhere is seen everywhere.
     */
    static synchronized UserWords user(Context context) {
        if (user != null) {
            return user;
        }

        String serialized = null;
        try {
            serialized = read(new FileInputStream(userFile(context)));
        } catch (IOException ignored) {
            // No file yet, or it could not be read: start empty and learn from here.
        }
        // parse receives null when no file could be read.
        user = UserWords.parse(serialized);
        return user;
    }

    /**
     * Writes atomically, and only when something changed. A failed write is not fatal, the worst
     * it can do is lose the last few words.
     */
    static void save(Context context) {
        UserWords current;
        // Only the reference is taken under the lock, so a slow write does not block user().
        synchronized (Store.class) {
            current = user;
        }
        if (current == null || !current.dirty()) {
            return;
        }

        File file = userFile(context);
        // The file is written beside the real one and then renamed, so a failed write leaves the
        // previous file in place.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(current.serialize().getBytes(StandardCharsets.UTF_8));
            // The data is synced to disk before the rename, so the renamed file holds it.
            out.getFD().sync();
        } catch (IOException ignored) {
            return;
        }
        temp.renameTo(file);
    }

    static Clips clips() {
        return CLIPS;
    }

    /**
     * The emoji table, parsed against the glyphs this device can actually draw.
     */
    static synchronized Map<String, List<Emoji.Item>> emoji(Context context) {
        if (emoji != null) {
            return emoji;
        }

        String source = "";
        try {
            source = read(context.getAssets().open("emoji.txt"));
        } catch (IOException ignored) {
            // No panel at all beats a crash.
        }

        Paint probe = new Paint();
        // The result is cached, so the glyph probe runs once per process.
        return (emoji = Emoji.parse(source, probe::hasGlyph));
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded only once all are read, so a character split between two reads
            // stays whole.
            return out.toString("UTF-8");
        }
    }
}
