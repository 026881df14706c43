/*
 * Stand-in for libVLC's LibVLC engine (native code that cannot run on the JVM). It holds no
 * engine: each MediaPlayer made with it opens its media itself.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    /**
     * The context and options are ignored here; libVLC builds its native instance from them.
     */
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
