/*
 * Builds on Panel and Gestures. open logs in and loads the panel's lists before starting a screen,
 * while start only takes the activity through setup. The player helpers take a Callable so each
 * poll sees whichever MediaPlayer the screen holds at that moment, and the retry helpers follow a
 * failing stream through its toasts.
 */
package com.cynorix.iptvsmarterstvbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.flash.ip.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // setup() takes the activity through create, start and resume; the 100 ms idle then lets
        // posted work run.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Panel.idleFor(100);
        return controller;
    }

    /** The address that plays, or null when nothing plays. */
    public static String playing(MediaPlayer player) {
        // A null player, or one that is not playing, gives null rather than its media address.
        return player != null && player.isPlaying() ? player.getMedia().getUri().toString() : null;
    }

    /** Waits until the address that ends with the given path plays. */
    public static void waitPlaying(final Callable<MediaPlayer> player, final String path) throws Exception {
        // The player is fetched again on every poll, because a screen can replace its MediaPlayer
        // when the channel changes.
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
        // The 10 ms idle lets the handlers the click posts run before the caller checks the
        // result.
        Panel.idleFor(10);
    }

    public static void press(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Both the down and the up events are sent, so key handlers that act on either one fire.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Panel.idleFor(10);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Logs in and loads, with live streams played as m3u8, of which channel 102 ends after a second. */
    public static void loadWithTheSecondChannelEnding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Panel.logInAndLoad(app);
        // Must come after logInAndLoad, because logIn resets allowedFormat to ts.
        app.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "m3u8").commit();
        // The address has to match the one the screen builds exactly, including the m3u8 extension
        // set just above.
        Media.describe(address("live/demo/secret/102.m3u8"), 1000, null, null, null);
    }

    /**
     * With channel 102 just started: it ends, and a volume swipe while its retry waits hides the
     * controls, not the retry. The next channel, asked for by the key while 102, ended again, waits
     * for another retry, releases 102's player and is not replaced by it.
     */
    public static void theEndedChannelGivesWayToTheNext(Activity screen, Callable<MediaPlayer> player, int nextKey) throws Exception {
        // Waiting 1000 ms matches the 1000 passed to Media.describe, so channel 102 has ended when
        // the swipe arrives.
        Panel.idleFor(1000);
        Gestures.swipeUp(screen.findViewById(R.id.app_video_box), 0.75f, 0.2f);
        waitForRetry(1);
        waitPlaying(player, "/live/demo/secret/102.m3u8");
        // Kept so the test can check below that switching channels releases this instance.
        MediaPlayer recovered = player.call();
        press(screen, nextKey);
        switchesTo(player, "/live/demo/secret/103.m3u8");
        assertTrue(recovered.isReleased());
        // After a further 3 s, the screen must still play 103, which proves a late retry of 102
        // did not take over.
        Panel.idleFor(3000);
        assertEquals(address("live/demo/secret/103.m3u8"), playing(player.call()));
    }

    /** Waits through the five retries of a stream that fails, each told by a toast. */
    public static void waitForFiveRetries() throws Exception {
        for (int retry = 1; retry <= 5; retry++) {
            waitForRetry(retry);
        }
    }

    /** Waits until the toast tells of the given retry of the five. */
    private static void waitForRetry(int retry) throws Exception {
        // For example, retry 2 waits for a toast ending in "(2/5)".
        final String count = "(" + retry + "/5)";
        Panel.waitFor(() -> {
            Panel.idleFor(100);
            // The idle inside the condition moves the clock 100 ms per poll so the retry delay can
            // pass. String.valueOf turns a missing toast into "null" instead of throwing.
            return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(count);
        });
    }
}
