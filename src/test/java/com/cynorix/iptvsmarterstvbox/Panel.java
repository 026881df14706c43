package com.cynorix.iptvsmarterstvbox;

import android.content.Context;
import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the panel stand-in of stubs/panel once for all tests, and logs the app in to it. */
public final class Panel {
    public static final String USER = "demo";
    public static final String PASSWORD = "secret";

    private Panel() {
    }

    /**
     * Synchronized, so two first calls cannot both start a process.
     */
    public static synchronized String port() throws Exception {
        String port = System.getProperty("panel.port");
        if (port == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = String.valueOf(free.getLocalPort());
            }
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            final Process process = new ProcessBuilder(java, "stubs/panel/PanelServer.java", port, "stubs/panel/panel.tsv")
                    .redirectErrorStream(true).redirectOutput(new File("target/panel.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Tries to connect every 100 ms for up to 60 s. It fails at once if the process has
            // died.
            for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
                try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port))) {
                    break;
                } catch (Exception e) {
                    assertTrue("panel stand-in did not start", System.currentTimeMillis() < end && process.isAlive());
                }
            }
            System.setProperty("panel.port", port);
        }
        return port;
    }

    /** Saves the login that the dashboard saves after the panel accepted it. */
    public static void logIn(Context context) throws Exception {
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("username", USER)
                .putString("password", PASSWORD).putString("serverUrl", "127.0.0.1").putString("serverPort", port()).commit();
        context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "ts").commit();
        context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit().putString("timeFormat", "HH:mm").commit();
    }

    /** Logs in and loads channels, movies and the guide from the panel, as the dashboard does. */
    public static void logInAndLoad(Context context) throws Exception {
        logIn(context);
        int toasts = ShadowToast.shownToastCount();
        AppUtils.loadChannelsAndVod(context);
        AppUtils.loadTvGuide(context);
        // Each of the two loads ends with a toast, so two toasts more than before means both loads
        // have finished.
        waitFor(() -> ShadowToast.shownToastCount() >= toasts + 2);
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while other threads do their work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 20 s. Each round drains the main looper so that work posted
        // by worker threads runs.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
