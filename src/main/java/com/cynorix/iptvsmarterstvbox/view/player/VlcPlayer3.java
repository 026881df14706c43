/*
 * Plays a network stream with libVLC on a video SurfaceView and a translucent subtitle
 * SurfaceView, with on-screen controls, a time label and a seek bar. The constructor only stores
 * views; startPlayback then releases any earlier player, builds LibVLC, the player and its video
 * output, installs the touch gestures and starts a once-per-second progress poller. Player events
 * pass through PlayerEventListener into onStateChanged, which updates the buttons and on errors
 * restarts the stream, resuming from a time saved in the "currentSeekTime" preferences. Vertical
 * swipes set brightness on the left half and music volume on the right, and the chosen aspect
 * ratio is kept in the "loginPrefs" preferences.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Implements IVLCVout.Callback so it can be added to vlcVout in startPlayback and removed in
 * release; both surface callbacks below are empty.
 */
public class VlcPlayer3 implements IVLCVout.Callback {

    /**
     * When true, the pause or play button takes focus as playback starts or pauses; startPlayback
     * overwrites it with its own argument.
     */
    private boolean autoPlay;
    /**
     * The stream id, extension and base URL are stored by startPlayback so onStateChanged can
     * restart the same stream after an error.
     */
    private int streamId;
    private String streamExtension;
    private String streamBaseUrl;

    private Activity activity;
    private SurfaceView videoSurface;
    private SurfaceView subtitleSurface;
    private SurfaceHolder videoHolder;
    private TextView timeText;
    private SeekBar seekBar;
    private Handler uiHandler;
    /**
     * new Handler() binds to the constructing thread's Looper, as do uiHandler and aspectHandler,
     * so the object must be built on a thread that has one, normally the main thread.
     */
    private Handler retryHandler = new Handler();
    private Handler aspectHandler;

    public LibVLC libVlc;
    public IVLCVout vlcVout;
    public MediaPlayer mediaPlayer = null;
    /**
     * Set on each new MediaPlayer in startPlayback; the events it receives drive onStateChanged
     * and the track setup.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * Static, so they hold the track lists of the most recent fresh start across instances;
     * handleEvent fills them on a Playing event.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;

    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;

    /**
     * Only kept and returned by its setter and getter; playback code here does not read it.
     */
    private int playingPosition = 0;
    public boolean ready = true;

    /**
     * While false, showControls also reveals the current-time, end-time and seek bar views.
     */
    private boolean timeLabelsEnabled = false;
    /**
     * How long, in milliseconds, a tap or a pause leaves the controls up before the auto-hide in
     * showControls runs.
     */
    private int controlsTimeoutMs = 7000;

    /**
     * State codes passed to onStateChanged, which branches on error, loading, playing, stopped and
     * paused.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateUnknown = 4;
    private int stateStopped = 5;

    private int state = stateIdle;
    /**
     * retryCount is raised by each scheduled retry and reset to 0 on the playing and stopped
     * states, so maxRetries limits errors in a row without playback between them.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    public boolean retrying = false;

    /**
     * Set from outside to ask the poller for one seek to the saved time; the poller clears it
     * after its next tick while playing.
     */
    public boolean restoreSeekPending = false;
    /**
     * Cleared when a retry is scheduled and set once the poller has sought the restarted stream to
     * its saved time.
     */
    public boolean seekRestored = false;

    /**
     * -1 means no swipe baseline yet; onTouchEnded puts both back to -1 so each swipe starts from
     * the current level.
     */
    private float brightness = -1f;
    private int startVolume = -1;
    private int maxVolume;
    /**
     * Filled in startPlayback from the display metrics; a swipe starting beyond half of it counts
     * as the right side.
     */
    private int screenWidth;

    /**
     * durationKnown stays false until the poller derives a non-zero length in seconds and sets it
     * as the seek bar maximum.
     */
    public boolean positionChanged = false;
    public boolean durationKnown = false;

    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleTrackPrefs;

    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleTrackEditor;

    private View videoBox;

    private SurfaceHolder surfaceHolder;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Index into setAspectRatio's modes 0 to 5; the default 3 is the 16:9 mode, and loadMedia
     * replaces it with the saved value.
     */
    private int aspectRatioMode = 3;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;

    private boolean controlsShowing;
    private boolean fullscreenLocked;

    /**
     * A single wrapper whose target changes on every findView call, so each chain must start with
     * findView.
     */
    private ViewWrapper controls;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;

    /**
     * Only stores the views and creates the handlers; no player exists until startPlayback runs.
     */
    public VlcPlayer3(Activity activity, SurfaceView videoSurface, SurfaceHolder videoHolder,
                      TextView timeText, SeekBar seekBar, SurfaceView subtitleSurface) {
        this.videoSurface = videoSurface;
        this.videoHolder = videoHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        this.uiHandler = new Handler();
        this.aspectHandler = new Handler();
        controls = this.new ViewWrapper(activity);
    }

    /**
     * Adds percent, the signed fraction of the surface height swiped, to the brightness read when
     * the swipe began. A stored window brightness of zero or below, which includes -1 for the
     * system default, starts from 0.5. Example: a start of 0.5 and a swipe up of a quarter of the
     * height gives 0.75, shown as 75%.
     */
    private void adjustBrightness(float percent) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        controls.findView(R.id.app_video_volume_box).hide();
        controls.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightness + percent;
        // The result is clamped to 0.01..1.0, so a long swipe cannot reach zero or exceed full
        // brightness.
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        controls.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Handles gestures on the video box: single taps toggle the controls and vertical swipes call
     * adjustVolume or adjustBrightness.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Indicates is that the trace started on right side of the screen.
         */
        private boolean rightSide;
        /**
         * Set when the scroll is mostly horizontal; such scrolls are ignored.
         */
        private boolean horizontalScroll;
        /*
         * Set on touch down so the first scroll of a gesture decides its direction and side.
         */
        private boolean firstScroll;

        @Override
        public boolean onDown(MotionEvent e) {
            // Lets the next onScroll decide afresh which direction and side this gesture uses.
            firstScroll = true;
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumes double taps without acting on them, so they are not seen as two single
            // taps.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // This hideControls call resolves to the inner class's method below, not the outer
            // one. When controlsShowing is false, the top box's visibility decides: visible hides
            // the three bars directly, hidden shows them for controlsTimeoutMs.
            if (controlsShowing)
                hideControls(false);
            else {
                LinearLayout ll_top_box = (LinearLayout) activity.findViewById(R.id.app_video_top_box);
                LinearLayout ll_controls = (LinearLayout) activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar = (LinearLayout) activity.findViewById(R.id.ll_seekbar_time);
                if (ll_top_box.getVisibility() == View.VISIBLE) {
                    ll_top_box.setVisibility(View.GONE);
                    ll_controls.setVisibility(View.GONE);
                    ll_seekbar.setVisibility(View.GONE);
                } else {
                    showControls(controlsTimeoutMs);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null)
                return false;
            // y is how far the finger moved up since touch-down, positive upward because screen y
            // grows downward.
            float oldX = e1.getX(), oldY = e1.getY();
            float y = oldY - e2.getY();
            if (firstScroll) {
                // Direction and side are fixed by the first scroll event, so a swipe that starts
                // mostly horizontal is ignored for its whole length even if it turns vertical.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                rightSide = oldX > screenWidth * 0.5f;
                firstScroll = false;
            }
            if (!horizontalScroll) {
                // Example: a swipe up of 270 px on a 1080 px high surface gives percent 0.25.
                float percent = (y / videoSurface.getHeight());
                if (rightSide) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Same as the outer hideControls except it leaves clearing controlsShowing to
         * hideControlsNow.
         */
        public void hideControls(boolean force) {
            if (force || controlsShowing) {
                showSeekBar(false);

                controls.findView(R.id.app_video_top_box).hide();
                controls.findView(R.id.controls).hide();
                controls.findView(R.id.app_video_fullscreen).makeInvisible();
                controls.findView(R.id.ll_seekbar_time).hide();

                hideControlsNow();
            }
        }
    }

    /**
     * Hides sfView and shows the status box with the message; onStateChanged uses it after the
     * last retry fails.
     */
    public void showStatus(String message) {
        controls.findView(R.id.sfView).hide();
        controls.findView(R.id.app_video_status).show();
        controls.findView(R.id.app_video_status_text).setText(message);
    }

    /**
     * Needs the LibVLC and MediaPlayer built by startPlayback and does nothing while libVlc is
     * null. The address is base + id + "." + extension, so a base ending in a slash, id 42 and
     * extension mkv give base + "42.mkv".
     */
    private void loadMedia(String baseUrl, int streamId, String extension) {
        if (libVlc == null) return;
        Media media = new Media(libVlc, Uri.parse(baseUrl + streamId + "." + extension));
        mediaPlayer.setMedia(media);
        // The player keeps its own hold on the media, so the local reference is released at once.
        media.release();

        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

        // Restores the saved mode before play; if getCurrentVideoTrack returns null here, modes 1
        // and 2 leave the player as it is.
        aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
        setAspectRatio(aspectRatioMode, false);

        mediaPlayer.play();
    }

    /**
     * Swipe fraction times maxVolume is added to the volume read at the start of the swipe.
     * Example: maxVolume 15, start 5 and percent 0.25 give (int)3.75 + 5 = 8, shown as 53%.
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
        }

        // The outer hideControls with force, so the controls disappear during a volume swipe
        // whatever controlsShowing says.
        hideControls(true);
        int index = (int) (percent * maxVolume) + startVolume;
        if (index > maxVolume)
            index = maxVolume;
        else if (index < 0)
            index = 0;

        // change volume
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // change volume icon
        int volumePercent = (int) ((index * 1.0 / maxVolume) * 100);
        String volumeText = volumePercent + "%";
        // At index 0 the label reads "off" and the icon switches to the muted image.
        if (volumePercent == 0) {
            volumeText = "off";
        }
        controls.findView(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        controls.findView(R.id.app_video_brightness_box).hide();
        controls.findView(R.id.app_video_volume_box).show();
        controls.findView(R.id.app_video_volume).setText(volumeText).show();
    }

    /**
     * Runs on the main looper; message 2 hides the controls and message 4 hides the volume,
     * brightness and fast-forward boxes.
     */
    private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;

                case 4:
                    controls.findView(R.id.app_video_volume_box).hide();
                    controls.findView(R.id.app_video_brightness_box).hide();
                    controls.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };

    /**
     * Added to the subtitle surface's holder; when its size changes while a player exists, the
     * libVLC window is set to the new size.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * Saves the new state and updates the loading indicator and play/pause buttons to match.
     */
    private void onStateChanged(int playerState) {
        state = playerState;
        if (playerState == stateError) {
            // Copied now so the delayed retry restarts the stream that failed.
            final String baseUrl = streamBaseUrl;
            final int streamId = this.streamId;
            final String extension = streamExtension;
            final boolean autoPlay = this.autoPlay;
            // With maxRetries 5, errors one to five each schedule a restart after 3 s; a sixth
            // error with no playing or stopped state between them shows the status message and
            // releases the player.
            if (retryCount < maxRetries) {
                retrying = true;
                seekRestored = false;
                // Restart the stream after a short delay, saving the current time to resume from.
                // The retry has its own handler, so hiding the controls keeps it; release() drops it.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        resetOverlays();

                        // The old player's time is saved before startPlayback releases it, and the
                        // poller reads it back to resume.
                        String currentTime = String.valueOf(mediaPlayer.getTime());
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", currentTime);
                        seekTimeEditor.apply();
                        AppUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        // startPlayback calls release first, which also clears retryHandler, so
                        // this runnable leaves nothing pending behind it.
                        startPlayback(baseUrl, streamId, extension, autoPlay);
                    }
                }, 3_000);

            } else {
                resetOverlays();
                showStatus(activity.getResources().getString(R.string.small_problem));

                release();
                // Cleared after release so later Playing events count as fresh starts.
                retrying = false;
            }
        } else if (playerState == stateLoading) {
            controls.findView(R.id.app_video_loading).show();
        } else if (playerState == statePlaying) {
            // A stream that reaches playing earns a full set of retries again.
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            if (autoPlay) {
                controls.findView(R.id.exo_pause).requestFocus();
            }
            controls.findView(R.id.app_video_loading).hide();
        } else if (playerState == stateStopped) {
            // handleEvent sends this state on every TimeChanged event, so the loading view is
            // hidden and the retry count reset while time advances.
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.app_video_loading).hide();

        } else if (playerState == statePaused) {
            // Shows the play button and the controls for controlsTimeoutMs.
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_pause).hide();
            if (autoPlay) {
                controls.findView(R.id.exo_play).requestFocus();
            }
            showControls(controlsTimeoutMs);
        }
    }

    /**
     * Must run after gestureDetector exists, as startPlayback arranges. Events the detector
     * consumes return true; any other ACTION_UP calls onTouchEnded, so a consumed single tap skips
     * it.
     */
    private void initTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                if (event != null) {
                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onTouchEnded();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clearing both baselines makes the next swipe read the current volume and brightness again.
     */
    private void onTouchEnded() {
        startVolume = -1;
        brightness = -1f;

        // Removing the earlier message first means the overlay boxes hide 500 ms after the last
        // lift, not the first.
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the loading view, status box, seek bar and control bars before a retry and before the
     * final error message.
     */
    private void resetOverlays() {
        controls.findView(R.id.app_video_loading).hide();
        controls.findView(R.id.app_video_status).hide();
        showSeekBar(false);
        hideControlsNow();
    }

    /**
     * Reads isPlaying from the live player, so it needs mediaPlayer set; the visible button also
     * takes focus.
     */
    private void updatePlayPauseButtons() {
        if (mediaPlayer.isPlaying()) {
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.exo_pause).requestFocus();
        } else {
            controls.findView(R.id.exo_pause).hide();
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_play).requestFocus();
        }
    }

    @SuppressLint("InlinedApi")
    public void setImmersiveMode() {
        // The sticky immersive flags hide the status and navigation bars; a swipe from the edge
        // shows them briefly.
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Shows the three control bars, then schedules hideControlsNow after timeout milliseconds.
     */
    public void showControls(int timeout) {
        controls.findView(R.id.app_video_top_box).show();
        controls.findView(R.id.controls).show();
        controls.findView(R.id.ll_seekbar_time).show();

        if (!timeLabelsEnabled) {
            showSeekBar(true);
        }
        if (!fullscreenLocked) {
            controls.findView(R.id.app_video_fullscreen).show();
        }

        // The controls hide timeout ms after being last shown: a newer call replaces the pending
        // hide.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, timeout);

        // Buttons follow the player's real state each time the controls appear.
        updatePlayPauseButtons();
    }

    /**
     * Applies one of six display modes to the player; any other mode changes nothing. Screen size
     * comes from the decor view, which measures 0 before layout.
     */
    public void setAspectRatio(int mode, boolean showText) {

        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();

        LinearLayout aspectRatioLayout = (LinearLayout) activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioText = (TextView) activity.findViewById(R.id.app_aspect_ratio_text);

        switch (mode) {
            case 0: // Best fit
                aspectRatioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1: // Fill

                Media.VideoTrack video = mediaPlayer.getCurrentVideoTrack();
                if (video == null) {
                    return;
                }
                // A video rotated by 90 degrees has its width and height swapped for the fit
                // maths.
                boolean videoSwapped = video.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || video.orientation == Media.VideoTrack.Orientation.RightTop;
                int videoWidth = videoSwapped ? video.height : video.width;
                int videoHeight = videoSwapped ? video.width : video.height;

                // Applies the sample aspect ratio with integer maths: 720 wide with SAR 16:15
                // becomes 768.
                if (video.sarNum != video.sarDen)
                    videoWidth = videoWidth * video.sarNum / video.sarDen;
                float ar = videoWidth / (float) videoHeight;
                float dar = screenWidth / (float) screenHeight;

                float scale;
                // Fill scales to the side that covers the screen. Example: video 1920x1080 on a
                // 1280x800 screen gives ar 1.78 and dar 1.6, so scale is 800/1080, about 0.74, and
                // the width overflows and is cropped.
                if (dar >= ar)
                    scale = screenWidth / (float) videoWidth; /* horizontal */
                else
                    scale = screenHeight / (float) videoHeight; /* vertical */
                aspectRatioText.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;
            case 2: // Fit Screen
                Media.VideoTrack videoFitScreen = mediaPlayer.getCurrentVideoTrack();
                if (videoFitScreen == null)
                    return;
                boolean videoSwappedFitScreen = videoFitScreen.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || videoFitScreen.orientation == Media.VideoTrack.Orientation.RightTop;
                // For rotated video the ratio string is given as height:width so it matches the
                // swapped frame.
                if (videoSwappedFitScreen) {
                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(screenHeight + ":" + screenWidth);
                } else {
                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(screenWidth + ":" + screenHeight);
                }
                break;
            case 3: // 16:9
                aspectRatioText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4: // 4:3
                aspectRatioText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5: // 1:1 (original)
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 maps one video pixel to one screen pixel; the other modes pass 0, which
                // lets libVLC fit the video to the window.
                mediaPlayer.setScale(1);
                break;
        }

        // The mode label shows for 3 s; a new call cancels the pending hide and starts the 3 s
        // again.
        if (showText) {
            aspectRatioLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    public void setAutoPlay(Boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setTitle(CharSequence title) {
        controls.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Fluent helper: findView stores the target view, and every other call acts on it, skipping
     * quietly when the id was not found or the view has the wrong type.
     */
    class ViewWrapper {
        private final Activity activity;
        private View v;

        public ViewWrapper(Activity activity) {
            this.activity = activity;
        }

        public ViewWrapper show() {
            if (v != null)
                v.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewWrapper findView(int id) {
            v = activity.findViewById(id);
            return this;
        }

        public ViewWrapper setText(CharSequence txt) {
            if (v != null && v instanceof TextView)
                ((TextView) v).setText(txt);
            return this;
        }

        public ViewWrapper requestFocus() {
            if (v != null)
                v.requestFocus();
            return this;
        }

        public ViewWrapper setImageResource(int resource) {
            if (v instanceof ImageView)
                ((ImageView) v).setImageResource(resource);
            return this;
        }

        public ViewWrapper hide() {
            if (v != null)
                v.setVisibility(View.GONE);
            return this;
        }

        public ViewWrapper setVisibility(int vis) {
            if (v != null)
                v.setVisibility(vis);
            return this;
        }

        public ViewWrapper makeInvisible() {
            if (v != null)
                v.setVisibility(View.INVISIBLE);
            return this;
        }
    }

    /**
     * Releases any earlier player first, so calling it again, as each retry does, replaces the
     * player instead of stacking a second one.
     */
    public void startPlayback(String baseUrl, int streamId, String extension, boolean autoPlay) {
        release();
        controls.findView(R.id.sfView).show();
        try {
            this.streamId = streamId;
            this.streamExtension = extension;
            this.streamBaseUrl = baseUrl;
            this.autoPlay = autoPlay;

            ArrayList<String> options = new ArrayList<>();
            // VLC options: RTSP over TCP, HTTP reconnect, a 2000 ms network cache and verbose
            // logging.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");

            options.add("--network-caching=2000");
            options.add("-vvv");

            libVlc = new LibVLC(activity, options);

            // Keeps the screen awake while the video holder is shown.
            videoHolder.setKeepScreenOn(true);

            // Creating media player
            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);

            surfaceHolder = subtitleSurface.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            // Places the subtitle surface above the video surface; the second setFormat replaces
            // RGBA_8888 with a translucent format.
            subtitleSurface.setZOrderMediaOverlay(true);
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            surfaceHolder.addCallback(surfaceCallback);

            // Setting up video output
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The window size comes from the video surface's current size.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());

            Log.d("NSTVlcPlayerVod", "view height: " + videoSurface.getHeight() + " view width: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "display width: " + displayMetrics.widthPixels + " display height: " + displayMetrics.heightPixels);

            vlcVout.setSubtitlesView(subtitleSurface);
            vlcVout.addCallback(this);
            // Views are attached only after the video view, subtitle view and callback are all
            // set.
            vlcVout.attachViews();
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "screen width: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;

            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            gestureDetector = new GestureDetector(activity, new GestureListener());

            initTouchListener();
            // With an empty base URL the player is built but no media is loaded; otherwise the
            // seek bar maximum is cleared so the poller derives it for the new stream.
            if (!baseUrl.equals("")) {
                loadMedia(baseUrl, streamId, extension);
                seekBar.setMax(0);
                durationKnown = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // A new poller for each startPlayback; release has already removed the previous one's
        // pending posts.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // Resumes after each automatic retry, once, only while retrying and
                    // while the new stream still reports time 0. It reads the value saved by the
                    // retry runnable in onStateChanged.
                    if (!seekRestored && mediaPlayer.getTime() == 0 && retrying) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String currentSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                        // The saved time is stored as a string of milliseconds and parsed back to
                        // a long.
                        mediaPlayer.setTime(Long.parseLong(currentSeekTime));
                        seekRestored = true;
                    }

                    if (!durationKnown) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        long time = mediaPlayer.getTime();
                        float pos = mediaPlayer.getPosition();
                        // getPosition is a 0..1 fraction, so time / pos is the total length.
                        // Example: 30000 ms at 0.05 gives 600000 ms, so the seek bar maximum
                        // becomes 600 seconds.
                        int seconds = pos > 0 ? (int) (time / pos) / 1000 : 0;
                        if (seconds != 0) {
                            seekBar.setMax(seconds);
                            durationKnown = true;
                        }
                    }

                    if (restoreSeekPending) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String currentSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                        // A saved "0" means no seek, yet the flag is still cleared so the request
                        // is not repeated.
                        if (!currentSeekTime.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(currentSeekTime));
                        }
                        restoreSeekPending = false;
                    }

                    long time = mediaPlayer.getTime();
                    float pos = mediaPlayer.getPosition();
                    // Example: time 125000 ms at position 0.25 gives a total of 500000 ms, shown
                    // as "02:05 / 08:20", with progress 2 * 60 + 5 = 125 seconds.
                    long totalTime = pos > 0 ? (long) (time / pos) : 0;
                    int minutes = (int) (time / 60000);
                    int seconds = (int) ((time / 1000) % 60);
                    int totalMinutes = (int) (totalTime / 60000);
                    int totalSeconds = (int) ((totalTime / 1000) % 60);
                    String timeString = String.format("%02d:%02d / %02d:%02d", minutes, seconds, totalMinutes, totalSeconds);
                    seekBar.setProgress(minutes * 60 + seconds);
                    timeText.setText(timeString);
                }

                // Reschedules itself every second whatever the player state. The loop keeps
                // polling while paused, until release() removes it.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // Runs once now, then every second through its own postDelayed.
        progressRunnable.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + progress);
                // Only user drags seek, so the poller's setProgress does not feed back. Progress
                // over max gives the fraction: 300 of 600 seeks to 0.5; a drag to 0 does not seek.
                if (progress != 0 && fromUser) {
                    mediaPlayer.setPosition(((float) progress) / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("onStartTrackingTouch", "pos is : " + seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("onStopTrackingTouch", "pos is : " + seekBar);
            }
        });

        delayHandler = new Handler();
        delayRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        delayHandler.postDelayed(delayRunnable, 3000);
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * With force true it hides everything even when controlsShowing is false; adjustVolume calls
     * it that way.
     */
    public void hideControls(boolean force) {
        if (force || controlsShowing) {
            showSeekBar(false);

            controls.findView(R.id.app_video_top_box).hide();
            controls.findView(R.id.controls).hide();
            controls.findView(R.id.app_video_fullscreen).makeInvisible();
            controls.findView(R.id.ll_seekbar_time).hide();

            controlsShowing = false;
            hideControlsNow();
        }
    }

    /**
     * Removes every pending uiHandler callback, that is the auto-hide from showControls.
     */
    public void hideControlsNow() {
        controls.findView(R.id.app_video_top_box).hide();
        controls.findView(R.id.controls).hide();
        controls.findView(R.id.ll_seekbar_time).hide();
        controlsShowing = false;
        uiHandler.removeCallbacksAndMessages(null);
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    /**
     * The current time, end time and seek bar views are always shown or hidden together.
     */
    public void showSeekBar(boolean show) {
        controls.findView(R.id.app_video_currentTime).setVisibility(show ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_endTime).setVisibility(show ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_seekBar).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Takes a libVLC track id, the same kind of value handleEvent reads from getAudioTracks; needs
     * a live player.
     */
    public void setAudioTrack(int index) {
        mediaPlayer.setAudioTrack(index);
    }

    /**
     * Steps through modes 0 to 5 and wraps, so 5 goes to 6 and then to 0; the mode is saved before
     * it is applied, with its label shown.
     */
    public void cycleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }

        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();

        setAspectRatio(aspectRatioMode, true);
    }

    /**
     * Makes the subtitle surface visible before choosing the track, taking a libVLC track id.
     */
    public void setSubtitleTrack(int index) {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(index);
    }

    public void release() {
        // libVlc marks a live player. It is nulled here, so a second call does nothing. The
        // pending retry and the progress poller stop with the player; startPlayback makes new ones.
        retryHandler.removeCallbacksAndMessages(null);
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (libVlc != null) {
            // The player is stopped, its views detached and it is released before the LibVLC
            // instance it was built from.
            mediaPlayer.stop();

            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(VlcPlayer3.this);
            vout.detachViews();
            mediaPlayer.release();

            libVlc.release();
            libVlc = null;
        }
    }

    /**
     * Forwards libVLC player events to onStateChanged and sets up tracks and delays on the Playing
     * event.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer3> owner;

        PlayerEventListener(VlcPlayer3 owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                // Buffering shows the loading view, which stays until a playing or stopped state
                // hides it.
                case MediaPlayer.Event.Buffering:
                    onStateChanged(stateLoading);
                    break;

                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);

                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);

                    // On a fresh start, not a retry or a resume from pause, selects the first audio
                    // and subtitle track whose id is not -1, the entry libVLC uses for disabling.
                    // It stores each id as a string in its own preferences file.
                    if (!retrying && mediaPlayer.getTime() == 0) {

                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription trackDescription : audioTracks) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setAudioTrack(trackDescription.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(trackDescription.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (spuTracks != null) {
                            for (MediaPlayer.TrackDescription trackDescription : spuTracks) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setSpuTrack(trackDescription.id);

                                    subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                    subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        // Refreshed after selection so the static lists match the stream now
                        // playing.
                        VlcPlayer3.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayer3.spuTracks = mediaPlayer.getSpuTracks();
                    } else {
                        // On a retry or a resume, the saved audio and subtitle delays are applied
                        // again; they are stored as strings, default "0", in microseconds as
                        // libVLC's delay setters take.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String currentAudioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(currentAudioTrackDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String currentSubtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(currentSubtitleTrackDelay));

                    }
                    break;

                // The end of a movie ends playback; it is not retried as an error.
                case MediaPlayer.Event.EndReached:
                    break;
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;

                case MediaPlayer.Event.TimeChanged:
                    // Each time update is passed as stateStopped, which hides the loading view and
                    // resets the retry count.
                    onStateChanged(stateStopped);
                    break;

                case MediaPlayer.Event.PositionChanged:
                    // Only set here, as a flag that the position has moved at least once.
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;

                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;

            }
        }
    }
}
