/*
 * Stand-in for libVLC's Media (native code that cannot run on the JVM). A media is its Uri. Its
 * length, video track and audio and subtitle tracks are what describe() was given for that Uri,
 * by a test or a try; none otherwise.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Media {
    static final Map<String, Media> described = new HashMap<>();

    final Uri uri;
    long length;
    VideoTrack videoTrack;
    MediaPlayer.TrackDescription[] audioTracks;
    MediaPlayer.TrackDescription[] spuTracks;

    /**
     * The LibVLC argument is ignored and nothing is parsed; unlike libVLC, length and tracks come
     * only from an earlier describe() of the same Uri string, and otherwise stay 0 and null.
     */
    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
        Media known = described.get(uri.toString());
        if (known != null) {
            length = known.length;
            videoTrack = known.videoTrack;
            audioTracks = known.audioTracks;
            spuTracks = known.spuTracks;
        }
    }

    /** Gives up the caller's hold; a player that was given the media keeps it. */
    public void release() {
    }

    public Uri getUri() {
        return uri;
    }

    /** Gives the stand-in what the media at this address holds; the length is in milliseconds. */
    public static void describe(String uri, long length, VideoTrack videoTrack,
                                MediaPlayer.TrackDescription[] audioTracks, MediaPlayer.TrackDescription[] spuTracks) {
        Media media = new Media(null, Uri.parse(uri));
        media.length = length;
        media.videoTrack = videoTrack;
        media.audioTracks = audioTracks;
        media.spuTracks = spuTracks;
        described.put(uri, media);
    }

    public static class VideoTrack {
        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }

        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }
    }
}
