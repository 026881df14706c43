/*
 * Builds touch sequences and dispatches them straight to a view. Between events it advances the
 * main looper through Panel.idleFor, so handlers that depend on elapsed time see realistic gaps.
 * Every event in one gesture shares the same down time.
 */
package com.cynorix.iptvsmarterstvbox;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touches on a view, in its own coordinates. */
public final class Gestures {
    private Gestures() {
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Obtained MotionEvents come from a pool, so each one is recycled once it has been
        // dispatched.
        event.recycle();
    }

    public static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        Panel.idleFor(50);
        touch(view, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        // The 400 ms idle after the up event lets work that the tap posts with a delay fall due
        // before the caller continues.
        Panel.idleFor(400);
    }

    /** Swipes up from the bottom at the fraction of the width, over the fraction of the height. */
    public static void swipeUp(View view, float across, float up) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() * across;
        // The swipe starts one pixel above the bottom edge so the touch point lies inside the
        // view.
        float bottom = view.getHeight() - 1;
        touch(view, down, MotionEvent.ACTION_DOWN, x, bottom);
        for (int step = 1; step <= 4; step++) {
            Panel.idleFor(20);
            // There are four moves, each covering a quarter of the distance. With a height of 540
            // and up of 0.2, the finger rises 27, 54, 81 and then 108 pixels.
            touch(view, down, MotionEvent.ACTION_MOVE, x, bottom - view.getHeight() * up * step / 4);
        }
        Panel.idleFor(20);
        touch(view, down, MotionEvent.ACTION_UP, x, bottom - view.getHeight() * up);
    }
}
