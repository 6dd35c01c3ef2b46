package com.torbelor.crashplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Carts for the engine stand-in, and the waits that the app's background threads need. */
final class TestSupport {

    private TestSupport() { }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A cart in the stand-in's format: the magic, one line of metadata, then the program. */
    static byte[] cart(String metadataJson) {
        return ("CRSHCART" + metadataJson + "\nPRINT \"HELLO\"\n").getBytes(StandardCharsets.UTF_8);
    }

    static File writeFile(File dir, String name, byte[] bytes) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Places a cart with the given id and name in the app's Games/ folder. */
    static File placeCart(String id, String name, String extraJson) throws IOException {
        return writeFile(new File(context().getFilesDir(), "Games"), id + ".crashcart",
                cart("{\"gameId\":\"" + id + "\",\"gameName\":\"" + name + "\"" + extraJson + "}"));
    }

    /** The singleton outlives a test; each test starts with a manager on its own files folder. */
    static void resetGameManager() throws Exception {
        Field instance = GameManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
