/*
 * Stand-in for libVLC's MediaPlayer (native code that cannot run on the JVM). It decodes and draws
 * nothing. play() opens the media's address off the main thread and reports on the main thread,
 * as libVLC does: Buffering then Playing when the address answers, EncounteredError when it cannot
 * be opened or answers an error. While playing, the time advances and TimeChanged is reported;
 * for a media of known length, PositionChanged too, and EndReached at its end.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    /**
     * Playback time moves only in steps of this size posted on the main looper, so it advances
     * only while that looper runs, never by a real clock.
     */
    static final long TICK_MS = 500;

    public static class Event extends VLCEvent {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private boolean released;
    // Raised by every setMedia, play and stop, so that an older open or tick does nothing.
    private int generation;
    private long time;
    private String aspectRatio;
    private float scale;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private long audioDelay;
    private long spuDelay;

    /**
     * The LibVLC argument is ignored; libVLC's own player is created within that engine.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
        generation++;
        opened = false;
        playing = false;
        time = 0;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        final int started = ++generation;
        if (opened) {
            startPlaying(started);
            return;
        }
        final String address = media.uri.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean answers = answers(address);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started != generation) {
                            return;
                        }
                        if (answers) {
                            opened = true;
                            send(Event.Buffering);
                            startPlaying(started);
                        } else {
                            send(Event.EncounteredError);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * This only checks that an HTTP GET gets a 2xx answer with at least one byte, with five
     * seconds each to connect and to read; libVLC opens and demuxes the stream instead.
     */
    private static boolean answers(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                return in.read() != -1;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void startPlaying(final int started) {
        playing = true;
        send(Event.Playing);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (started != generation || !playing) {
                    return;
                }
                time += TICK_MS;
                if (media.length > 0 && time >= media.length) {
                    time = media.length;
                    playing = false;
                    send(Event.EndReached);
                    return;
                }
                send(Event.TimeChanged);
                if (media.length > 0) {
                    send(Event.PositionChanged);
                }
                mainHandler.postDelayed(this, TICK_MS);
            }
        }, TICK_MS);
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    public void pause() {
        if (playing) {
            playing = false;
            generation++;
            send(Event.Paused);
        }
    }

    /**
     * No Stopped event is sent here, unlike libVLC, which reports one when a player stops.
     */
    public void stop() {
        generation++;
        playing = false;
        opened = false;
        time = 0;
    }

    /** Stops for good: no event is reported after this. */
    public void release() {
        stop();
        listener = null;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.max(0, media != null && media.length > 0 ? Math.min(time, media.length) : time);
    }

    public float getPosition() {
        return media != null && media.length > 0 ? (float) time / media.length : 0f;
    }

    public void setPosition(float position) {
        if (media != null && media.length > 0) {
            setTime((long) (position * media.length));
        }
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return opened ? media.videoTrack : null;
    }

    public TrackDescription[] getAudioTracks() {
        return opened ? media.audioTracks : null;
    }

    public TrackDescription[] getSpuTracks() {
        return opened ? media.spuTracks : null;
    }

    /**
     * Any id is accepted and true returned, unlike libVLC, which fails for an id that matches no
     * track.
     */
    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    public boolean setAudioDelay(long delay) {
        audioDelay = delay;
        return true;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    public boolean setSpuDelay(long delay) {
        spuDelay = delay;
        return true;
    }

    /**
     * The body is empty; in libVLC this turns the video track off or back on.
     */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setVideoTitleDisplay(int position, int timeout) {
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();

        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesView) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
