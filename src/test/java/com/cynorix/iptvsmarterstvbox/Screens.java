package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.util.concurrent.Callable;

/** Opens screens as their callers do and acts on them as a user does. */
public final class Screens {
    private Screens() {
    }

    /** Logs in, loads the panel's lists and opens the screen with the Intent's extras. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws Exception {
        Panel.logInAndLoad(RuntimeEnvironment.getApplication());
        return start(screen, intent);
    }

    /** Opens the screen on what the app holds now. */
    public static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Panel.idleFor(100);
        return controller;
    }

    /** The address that plays, or null when nothing plays. */
    public static String playing(MediaPlayer player) {
        return player != null && player.isPlaying() ? player.getMedia().getUri().toString() : null;
    }

    /** Waits until the address that ends with the given path plays. */
    public static void waitPlaying(final Callable<MediaPlayer> player, final String path) throws Exception {
        Panel.waitFor(() -> {
            String address = playing(player.call());
            return address != null && address.endsWith(path);
        });
    }

    /** Waits out the 1.5 s a screen gives a change of channel or movie, then until the new address plays. */
    public static void switchesTo(Callable<MediaPlayer> player, String path) throws Exception {
        Panel.idleFor(1500);
        waitPlaying(player, path);
    }

    public static String address(String path) throws Exception {
        return "http://127.0.0.1:" + Panel.port() + "/" + path;
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Panel.idleFor(10);
    }

    public static void press(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Panel.idleFor(10);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits through the five retries of a stream that fails, each told by a toast. */
    public static void waitForFiveRetries() throws Exception {
        for (int retry = 1; retry <= 5; retry++) {
            waitForRetry(retry);
        }
    }

    /** Waits until the toast tells of the given retry of the five. */
    public static void waitForRetry(int retry) throws Exception {
        final String count = "(" + retry + "/5)";
        Panel.waitFor(() -> {
            Panel.idleFor(100);
            return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(count);
        });
    }
}
