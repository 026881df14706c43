/*
 * Stand-in for libVLC's video output interface (native code that cannot run on the JVM). The
 * stand-in draws nothing: it keeps the views and tells its callbacks when they are attached.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoView);

    void setSubtitlesView(SurfaceView subtitlesView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
