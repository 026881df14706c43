/*
 * Stand-in for libVLC's VLCEvent. libVLC is native Android code that cannot run on the JVM, so
 * this folder holds a small replacement with only the members the players call.
 */
package org.videolan.libvlc;

public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
