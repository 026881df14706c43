/*
 * Holds one flag that the whole process shares through a static field.
 */
package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

public class AppState {
    /** Whether a click on the live video may take it to full screen (false while nothing plays). */
    public static boolean fullscreenEnabled;
}
