/*
 * Plays a network stream through LibVLC into an activity's video and subtitle surfaces and drives
 * the on-screen player controls. play() first tears down any previous engine with release(), then
 * builds a new LibVLC and MediaPlayer, attaches the surfaces, installs touch handling and hands
 * off to playStream(), which builds the media address and starts playback. Player events go
 * through PlayerEventListener into handlePlayerState, which switches the play, pause and loading
 * views and schedules retries after an error or end of stream. Touches on the video box go to a
 * GestureDetector whose GestureListener turns taps into showing or hiding controls and vertical
 * swipes into volume or brightness changes. Most view changes go through ControlsHelper, which
 * keeps one current view: find() selects it and the chained calls after it act on it.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;

public class VlcPlayer implements IVLCVout.Callback {


    /**
     * Filled with the player's audio track list when a fresh stream first reaches Playing. Being
     * static, it is shared by every instance and can be read without a reference to the player.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;

    /**
     * Subtitle track list, filled at the same moment as audioTracks and shared across instances in
     * the same way.
     */
    public static MediaPlayer.TrackDescription[] spuTracks;

    public MediaPlayer mediaPlayer = null;

    /**
     * Created once with the object and attached to each new MediaPlayer that play() builds, so
     * events from every stream reach the same handler.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * Set by play() from the current MediaPlayer. surfaceCallback uses it to resize the video
     * window when the subtitle surface changes size.
     */
    public IVLCVout vout;

    /**
     * A non-null value means a player exists. playStream() does nothing while it is null, and
     * release() sets it back to null.
     */
    public LibVLC libVlc;

    public boolean autoStart = true;

    /**
     * Counts retries made since the last Playing or TimeChanged event. handlePlayerState compares
     * it with maxRetries before it schedules another attempt.
     */
    public int retryCount = 0;
    /**
     * Set when a retry is scheduled and cleared only when retries run out. While it is set, the
     * Playing handler restores the saved delays instead of choosing tracks.
     */
    public boolean retrying = false;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    /**
     * The stream address, id, extension and paused flag are kept here so that a retry can replay
     * exactly the same stream.
     */
    private String streamUrl;
    private int streamId;
    private String streamExtension;
    private boolean paused;
    /**
     * Only stored by setPlayingPosition and returned by getPlayingPosition; nothing in this class
     * reads it for playback.
     */
    private int playingPosition = 0;
    private boolean timeVisible = false;
    /**
     * Read by hideControls(false) and onSingleTapUp; hideControls and hideAllControls clear it.
     */
    private boolean controlsShown;
    private boolean fullscreenHidden;
    /**
     * Delay in milliseconds after which showControls hides the control bars again.
     */
    private int controlsTimeoutMs = 7000;
    /**
     * State codes compared in handlePlayerState. PlayerEventListener passes only the loading,
     * playing, error and stopped codes.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateEnded = 4;
    private int stateStopped = 5;
    private int state = stateIdle;
    /**
     * Once retryCount reaches this value, the next error releases the player and shows an error
     * status instead of retrying.
     */
    private int maxRetries = 5;
    private SurfaceView videoView;
    private SurfaceHolder screenHolder;
    private View videoBox;
    private TextView timeText;
    private SeekBar seekBar;
    private Activity activity;
    private SurfaceView subtitlesView;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * -1 means no starting value has been taken for the current swipe. The brightness and volume
     * adjusters take one on the first move, and resetGestureAndHide sets both back to -1 on finger
     * up, so each swipe is measured from the value it started at.
     */
    private float originalBrightness = -1;
    private int originalVolume = -1;
    private Handler hideHandler;
    private Runnable hideRunnable;
    private GestureDetector gestureDetector;
    /**
     * Screen width in pixels, set in play(). onScroll splits it in half: a swipe starting on the
     * right half changes volume, one on the left changes brightness.
     */
    private int screenWidth;

    private SurfaceHolder surfaceHolder;
    private SharedPreferences audioPrefs;
    private SharedPreferences.Editor audioPrefsEditor;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences.Editor subtitlePrefsEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    /**
     * Stored under "aspect_ratio" in loginPrefs. playStream() reloads it for each stream, and
     * cycleAspectRatio() moves it forward and saves it.
     */
    private int aspectRatio = 3; // 0 Best fit,1 Fill,2 Fit screen,3 16:9,4 4:3,5 Center
    /**
     * Carries the auto-hide task posted by showControls. It is always cleared as a whole, so any
     * cancel drops every pending task on it.
     */
    private Handler uiHandler;
    /**
     * Holds only the delayed retry task, so clearing uiHandler leaves a pending retry in place.
     */
    private Handler retryHandler = new Handler();
    /**
     * Hides the aspect-ratio label; it is cleared before each new post, so repeated presses
     * restart the 3 s timer.
     */
    private Handler aspectHandler;
    private ControlsHelper controls;
    /**
     * Runs on the main looper. Message 2 hides the controls unless they are already marked hidden.
     * Message 4 hides the volume, brightness and fast-forward boxes and is sent by
     * resetGestureAndHide 500 ms after the finger lifts.
     */
    private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    controls.find(R.id.app_video_volume_box).hide();
                    controls.find(R.id.app_video_brightness_box).hide();
                    controls.find(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };

    /**
     * Only stores the views; no playback engine exists until play() is called. The no-argument
     * Handler constructors bind to the calling thread's looper, so this must run on a thread that
     * has one, such as the main thread.
     */
    public VlcPlayer(Activity activity, SurfaceView videoView, SurfaceHolder screenHolder, TextView timeText, SeekBar seekBar, final SurfaceView subtitlesView) {
        this.videoView = videoView;
        this.screenHolder = screenHolder;

        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesView = subtitlesView;
        uiHandler = new Handler();
        aspectHandler = new Handler();
        controls = new ControlsHelper(activity);

    }

    /**
     * percent is the fraction of the view height swiped upward, and it is added to the brightness
     * read at the start of the swipe. A window brightness of zero or below counts as 0.5. For
     * example, a start of 0.5 and an upward swipe of 30% give 0.8, shown as "80%". The result is
     * held between 0.01 and 1.0.
     */
    private void adjustBrightness(float percent) {
        if (originalBrightness < 0) {
            originalBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (originalBrightness <= 0.00f) {
                originalBrightness = 0.5f;
            } else if (originalBrightness < 0.01f)
                originalBrightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + originalBrightness + ",percent:" + percent);
        controls.find(R.id.app_video_volume_box).hide();
        controls.find(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = originalBrightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        controls
                .find(R.id.app_video_brightness)
                .setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Hides the video surface (sfView) and shows the status text instead; handlePlayerState uses
     * it once retries run out.
     */
    public void showStatus(String text) {
        controls.find(R.id.sfView).hide();
        controls.find(R.id.app_video_status).show();
        controls.find(R.id.app_video_status_text)
                .setText(text);
    }

    /**
     * The media address is built by plain joining: url + streamId + "." + ext, so a url ending in
     * "/" with id 42 and ext "ts" ends in "/42.ts". The local Media reference is released once
     * handed to the player. The saved aspect ratio is applied without its label, and for Fill or
     * Fit Screen nothing changes if no video track is known yet.
     */
    private void playStream(String url, int streamId, String ext) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(url + streamId + "." + ext));
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectRatio = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectRatio, false);
            mediaPlayer.play();
        }
    }

    /**
     * Scales percent by the stream's maximum volume, cuts off the fraction and adds the result to
     * the volume read at the start of the swipe. For example, with a maximum of 15 and a start of
     * 7, percent 0.4 gives a delta of 6, so 13, shown as 86%. A negative percent also cuts toward
     * zero: -0.1 gives -1. A result of 0 shows "off" and the muted icon.
     */
    private void adjustVolume(float percent) {
        if (originalVolume == -1) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (originalVolume < 0)
                originalVolume = 0;
        }
        // Forces the control bars away even when they are already marked hidden, so they do not
        // cover the volume box during a swipe.
        hideControls(true);
        int delta = (int) (percent * maxVolume);
        int to = originalVolume + delta;
        if (to > maxVolume) {
            to = maxVolume;
        } else if (to < 0) {
            to = 0;
        }
        // Flags 0 sets the volume without the system volume panel; this class shows its own
        // percentage instead.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, to, 0);
        int percentVolume = (int) (to * 1.0D / maxVolume * 100);
        String volumeText = percentVolume + "%";
        if (percentVolume == 0) {
            volumeText = "off";
        }
        controls.find(R.id.app_video_volume_icon)
                .setImageRes(percentVolume == 0 ? R.drawable.ic_volume_off_white_36dp
                        : R.drawable.ic_volume_up_white_36dp);
        controls.find(R.id.app_video_brightness_box).hide();
        controls.find(R.id.app_video_volume_box).show();
        controls.find(R.id.app_video_volume).setText(volumeText).show();
    }

    /**
     * Records the new state and updates the views to match. Only the error state starts retries;
     * the playing and stopped states reset retryCount to zero.
     */
    private void handlePlayerState(int state) {
        this.state = state;
        if (state == stateError) {
            // The stream fields are copied into finals so the delayed retry replays the stream
            // that failed, whatever the fields hold when it fires.
            final String url = streamUrl;
            final int streamId = this.streamId;
            final String streamExtension = this.streamExtension;
            final boolean paused = this.paused;
            // For example, with maxRetries 5: the sixth error in a row arrives with retryCount
            // already at 5, so playback is released and the status text is shown.
            if (retryCount >= maxRetries) { //retry max
                hideOverlay();
                showStatus(activity.getResources().getString(R.string.small_problem));
                release();
                retrying = false;
                return;
            } else { //start retry
                retrying = true;
                // The first retry fires 3 s after the error, and retryCount is increased only when
                // it fires. The toast therefore reads "(1/5)" on the first attempt and "(5/5)" on
                // the last. The retry has its own handler, so hiding the controls keeps it; release()
                // drops it, so a new stream is not replaced by the old one.
                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        retryCount++;
                        hideOverlay();
                        AppUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        play(url, streamId, streamExtension, paused);
                    }
                }, 3000);
            }
        } else if (state == stateLoading) {
            controls
                    .find(R.id.app_video_loading)
                    .show();
        } else if (state == statePlaying) { // reset retry count
            // A stream that reaches Playing has recovered, so later errors get the full number of
            // retries again.
            retryCount = 0;
            controls
                    .find(R.id.exo_play)
                    .hide();
            controls
                    .find(R.id.exo_pause)
                    .show();
            // When the stream was started in the paused mode, focus moves to the pause button so a
            // remote or D-pad can act on it.
            if (paused) {
                controls
                        .find(R.id.exo_pause)
                        .requestFocus();
            }
            controls.find(R.id.app_video_loading)
                    .hide();
        } else if (state == stateStopped) {
            // TimeChanged events arrive here, so every time update during playback also keeps the
            // retry count at zero.
            retryCount = 0;
            controls
                    .find(R.id.exo_play)
                    .hide();
            controls
                    .find(R.id.exo_pause)
                    .show();
            controls.find(R.id.app_video_loading)
                    .hide();
        } else if (state == statePaused) {
            controls
                    .find(R.id.exo_play)
                    .show();
            controls
                    .find(R.id.exo_pause)
                    .hide();
            if (paused) {
                controls
                        .find(R.id.exo_play)
                        .requestFocus();
            }
            // Entering the paused state brings the controls up with the normal auto-hide delay.
            showControls(controlsTimeoutMs);
        }
    }

    /**
     * Touches on the video box reach the gesture detector only while ll_layout_to_hide_1 is not
     * visible; otherwise the listener returns false. If the detector consumes the event, as a tap
     * does, the finger-up reset below is skipped.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouch() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                LinearLayout ll_layout_to_hide_1 = (LinearLayout) activity.findViewById(R.id.ll_layout_to_hide_1);
                if (ll_layout_to_hide_1.getVisibility() != View.VISIBLE) {
                    if (event != null) {
                        if (gestureDetector.onTouchEvent(event))
                            return true;
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // On finger up, the swipe's starting values are cleared and the
                                // volume and brightness boxes are scheduled to hide.
                                resetGestureAndHide();
                                break;
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Removing any pending message 4 first keeps only one hide pending, timed 500 ms from the
     * latest finger lift.
     */
    private void resetGestureAndHide() {
        originalVolume = -1;
        originalBrightness = -1f;
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the loading and status views and all controls. It runs before each retry and again
     * when retries run out.
     */
    private void hideOverlay() {
        controls.find(R.id.app_video_loading)
                .hide();
        controls.find(R.id.app_video_status)
                .hide();
        setTimeVisible(false);
        hideAllControls();
    }

    /**
     * Requires mediaPlayer to be non-null. It shows whichever of play or pause matches the
     * engine's real state and moves focus there for remote navigation.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            controls.find(R.id.exo_play)
                    .hide();
            controls.find(R.id.exo_pause)
                    .show()
                    .requestFocus();
        } else {
            controls.find(R.id.exo_pause)
                    .hide();
            controls.find(R.id.exo_play)
                    .show()
                    .requestFocus();
        }
    }

    // for play pause
    public Boolean isPaused() {
        // Returns the flag passed to play() or setPaused, not whether mediaPlayer is actually
        // playing.
        return paused;
    }

    /**
     * The three control bars are shown only when ll_layout_to_hide_1 is GONE; being INVISIBLE is
     * not enough. The channel list and category panel are shown in every case, and the list takes
     * focus.
     */
    public void showControls(int timeout) {


        LinearLayout llayoutToHideOne = (LinearLayout) activity.findViewById(R.id.ll_layout_to_hide_1);
        if (llayoutToHideOne.getVisibility() == View.GONE) {
            controls
                    .find(R.id.app_video_top_box)
                    .show();
            controls
                    .find(R.id.controls)
                    .show();
            controls.find(R.id.ll_seekbar_time)
                    .show();
        }
        if (!timeVisible) {
            setTimeVisible(true);
        }
        if (!fullscreenHidden) {
            controls
                    .find(R.id.app_video_fullscreen)
                    .show();
        }

        final ListView searchCategoryListView = (ListView) activity.findViewById(R.id.lv_ch);
        final LinearLayout categoryListView = (LinearLayout) activity.findViewById(R.id.ll_categories_view);


        searchCategoryListView.setVisibility(View.VISIBLE);
        searchCategoryListView.setFocusable(true);
        searchCategoryListView.requestFocus();

        categoryListView.setVisibility(View.VISIBLE);


        // All controls are hidden timeout ms after being last shown. The task is on uiHandler, so
        // hideAllControls or removeHideCallbacks cancels it.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                hideAllControls();
            }
        }, timeout);
        updatePlayPauseIcon();
    }

    /**
     * Sizes come from the window's decor view, which measures 0 by 0 before layout. Cases 1 and 2
     * return before the label is shown if no video track is known yet. Setting the scale to 0 lets
     * LibVLC fit the video to the window, and a fixed aspect string stretches it to that shape.
     */
    public void setAspectRatio(int type, boolean showAspectText) {
        int displayWidth = activity.getWindow().getDecorView().getWidth();
        int displayHeight = activity.getWindow().getDecorView().getHeight();
        LinearLayout aspect_ratio_ll = (LinearLayout) activity.findViewById(R.id.ll_aspect_ratio);

        TextView app_aspect_ratio_text = (TextView) activity.findViewById(R.id.app_aspect_ratio_text);

        switch (type) {
            case 0: //best fit
                app_aspect_ratio_text.setText("Best fit");
                this.mediaPlayer.setAspectRatio(null);
                this.mediaPlayer.setScale(0);
                break;
            case 1: //fill
                Media.VideoTrack videoTrackSize = this.mediaPlayer.getCurrentVideoTrack();
                if (videoTrackSize == null)
                    return;
                boolean videoSwapped = videoTrackSize.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrackSize.orientation == Media.VideoTrack.Orientation.RightTop;
                // a rotated video has its width and height exchanged
                int videoW = videoSwapped ? videoTrackSize.height : videoTrackSize.width;
                int videoH = videoSwapped ? videoTrackSize.width : videoTrackSize.height;
                // The sample aspect ratio widens or narrows the stored width with integer
                // division. For example, 720x576 with SAR 16:15 becomes 768 wide.
                if (videoTrackSize.sarNum != videoTrackSize.sarDen)
                    videoW = videoTrackSize.sarNum * videoW / videoTrackSize.sarDen;

                float scale;
                // Fill scales by the axis that makes the video cover the display. For example,
                // with a 1920x1080 display (1.78) and 768x576 video (1.33), the display is wider,
                // so scale = 1920/768 = 2.5 and the 1440-pixel height overflows the screen.
                if ((float) displayWidth / displayHeight >= (float) videoW / videoH)
                    scale = (float) displayWidth / videoW;
                else
                    scale = (float) displayHeight / videoH;

                app_aspect_ratio_text.setText("Fill");
                this.mediaPlayer.setScale(scale);
                this.mediaPlayer.setAspectRatio(null);
                break;
            case 2: //fit screen
                Media.VideoTrack videoTrackSize1 = this.mediaPlayer.getCurrentVideoTrack();
                if (videoTrackSize1 == null)
                    return;

                boolean videoSwapped1 = videoTrackSize1.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrackSize1.orientation == Media.VideoTrack.Orientation.RightTop;
                app_aspect_ratio_text.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // The display's own size is used as the aspect, for example "1920:1080", reversed
                // for rotated tracks, so the picture is stretched to fill the screen.
                mediaPlayer.setAspectRatio(videoSwapped1 ? displayHeight + ":" + displayWidth : displayWidth + ":" + displayHeight);
                break;
            case 3: //16:9
                app_aspect_ratio_text.setText("16:9");
                this.mediaPlayer.setAspectRatio("16:9");
                this.mediaPlayer.setScale(0);
                break;
            case 4: //4:3
                app_aspect_ratio_text.setText("4:3");
                this.mediaPlayer.setAspectRatio("4:3");
                this.mediaPlayer.setScale(0);
                break;
            case 5: //center
                app_aspect_ratio_text.setText("Centre");
                this.mediaPlayer.setAspectRatio(null);
                // Scale 1 draws the video at its native pixel size, centred, with no fitting.
                this.mediaPlayer.setScale(1);
                break;

        }
        // When asked, the label is shown and hidden after 3 s; aspect_ratio_ll is effectively
        // final, so the runnable can capture it.
        if (showAspectText) {
            aspect_ratio_ll.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                public void run() {
                    aspect_ratio_ll.setVisibility(View.GONE);

                }
            }, 3000L);
        }
    }

    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    public void setTitle(CharSequence title) {
        controls.find(R.id.app_video_title)
                .setText(title);
    }

    /**
     * Releases any previous engine first, so at most one LibVLC instance exists, and records the
     * stream fields before building anything so retries can reuse them. The options ask for RTSP
     * over TCP, HTTP reconnection and 2000 ms of network caching.
     */
    public void play(String url, int streamId, String streamExtension, boolean paused) {
        release();
        controls.find(R.id.sfView)
                .show();
        try {
            this.streamId = streamId;
            this.streamExtension = streamExtension;
            this.streamUrl = url;
            this.paused = paused;
            final ArrayList<String> args = new ArrayList<String>();
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");

            libVlc = new LibVLC(activity, args);
            screenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            // The subtitle surface is drawn above the video and set to a translucent format; the
            // later setFormat call replaces the earlier one.
            surfaceHolder = subtitlesView.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            subtitlesView.setZOrderMediaOverlay(true);
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            surfaceHolder.addCallback(surfaceCallback);

            // The views and window size are set and the callback added before attachViews(), which
            // connects them to the engine. The window size comes from the view's current size, and
            // surfaceCallback updates it when the subtitle surface changes.
            vout = mediaPlayer.getVLCVout();
            vout.setVideoView(videoView);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            vout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            android.util.Log.d("NSTVlcPlayer", "view height: " + videoView.getHeight() + " view width: " + videoView.getWidth());
            android.util.Log.d("NSTVlcPlayer", "display width: " + dm.widthPixels + " display height: " + dm.heightPixels);
            vout.setSubtitlesView(subtitlesView);
            vout.addCallback(this);
            vout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            android.util.Log.d("NSTVlcPlayer", "screen width: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouch();
            // An empty url builds the engine without playing anything. A null url throws here and
            // is caught below, ending in the error toast.
            if (!this.streamUrl.equals("")) {
                playStream(streamUrl, this.streamId, this.streamExtension);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            android.util.Log.d("NSTVlcPlayer", "Error creating player");
        }
        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        hideHandler.postDelayed(hideRunnable, 3000L);

    }

    /**
     * With force false, nothing happens if the controls are already marked hidden. The fullscreen
     * button is made INVISIBLE, not GONE, so it keeps its space in the layout. hideAllControls at
     * the end also cancels the pending auto-hide.
     */
    public void hideControls(boolean force) {

        if (!force && !controlsShown)
            return;
        setTimeVisible(false);
        controls.find(R.id.app_video_top_box)
                .hide();
        controls.find(R.id.controls)
                .hide();
        controls.find(R.id.app_video_fullscreen)
                .makeInvisible();
        controls.find(R.id.ll_seekbar_time)
                .hide();
        controlsShown = false;

        hideAllControls();
    }

    /**
     * Immersive sticky mode lets an edge swipe bring the system bars back briefly, after which
     * they hide again on their own.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
        );
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    /**
     * The current time, end time and seek bar are switched together and use GONE, so hidden ones
     * take no layout space.
     */
    public void setTimeVisible(boolean timeVisible) {
        controls.find(R.id.app_video_currentTime).setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        controls.find(R.id.app_video_endTime).setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        controls.find(R.id.app_video_seekBar).setVisibility(timeVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Besides hiding the bars, this cancels every pending uiHandler task, including the auto-hide
     * from showControls.
     */
    public void hideAllControls() {
        controls
                .find(R.id.app_video_top_box)
                .hide();
        controls
                .find(R.id.controls)
                .hide();
        controls.find(R.id.ll_seekbar_time)
                .hide();
        controlsShown = false;
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Requires a created mediaPlayer; trackid is an id from the audioTracks list.
     */
    public void setAudioTrack(int trackid) {
        this.mediaPlayer.setAudioTrack(trackid);
    }

    public void removeHideCallbacks() {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The subtitle surface is made visible before the track changes, so the new subtitles have
     * somewhere to draw.
     */
    public void setSubtitleTrack(int trackid) {
        subtitlesView.setVisibility(View.VISIBLE);
        this.mediaPlayer.setSpuTrack(trackid);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Moves through the six modes in order and wraps around: for example, from 5 it goes to 6,
     * becomes 0 and shows "Best fit". The value is saved before it is applied, so playStream()
     * uses it for later streams.
     */
    public void cycleAspectRatio() {
        aspectRatio++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatio == 6) {
            aspectRatio = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatio);
        loginPrefsEditor.apply();
        setAspectRatio(aspectRatio, true);
    }

    public void release() {
        // libVlc doubles as the "player exists" flag, so calling this a second time does nothing.
        // mediaPlayer is stopped, its views detached and it is released before the engine is.
        retryHandler.removeCallbacksAndMessages(null);
        if (libVlc != null) {
            this.mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;

        }
    }

    /**
     * Neither IVLCVout surface callback does any work.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * Registered on the subtitle surface in play(). When a player exists, it passes the new
     * surface size to the video output as the window size.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vout.setWindowSize(width, height);
                android.util.Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            android.util.Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            android.util.Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * Keeps one current view, which each find() replaces. Every method does nothing when the view
     * is null, as it is for an id the layout lacks, and returns this for chaining. setText acts
     * only on a TextView and setImageRes only on an ImageView. Because the selection is shared,
     * each find must come directly before the calls meant for it, and the calls must stay on one
     * thread.
     */
    class ControlsHelper {
        private final Activity activity;
        private View view;

        public ControlsHelper(Activity activity) {
            this.activity = activity;
        }

        public ControlsHelper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ControlsHelper find(int resid) {
            view = activity.findViewById(resid);
            return this;
        }

        public ControlsHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ControlsHelper requestFocus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ControlsHelper setImageRes(int res) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(res);
            }
            return this;
        }

        public ControlsHelper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ControlsHelper setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ControlsHelper makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Turns LibVLC events into state codes for handlePlayerState. EndReached is handled like an
     * error, so a stream that ends is retried like one that fails.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {

        private WeakReference<VlcPlayer> playerRef;

        PlayerEventListener(VlcPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    handlePlayerState(stateLoading);
                    break;
                case MediaPlayer.Event.Playing:
                    handlePlayerState(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // Track selection runs only on a fresh start, not on a retry or a resume from
                    // pause. For each list it picks the first entry whose id is not -1, then saves
                    // that id as a string in its own preferences file.
                    if (!retrying && mediaPlayer.getTime() == 0) {
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription trackDescription : audioTracks) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setAudioTrack(trackDescription.id);
                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioPrefsEditor = audioPrefs.edit();
                                    audioPrefsEditor.putString("currentAudioTrack", String.valueOf(trackDescription.id));
                                    audioPrefsEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (spuTracks != null) {
                            for (MediaPlayer.TrackDescription trackDescription : spuTracks) {
                                if (trackDescription.id != -1) {
                                    mediaPlayer.setSpuTrack(trackDescription.id);
                                    subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitlePrefsEditor = subtitlePrefs.edit();
                                    subtitlePrefsEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                    subtitlePrefsEditor.apply();
                                    break;
                                }
                            }
                        }
                        // The track lists are read again after selection and stored in the static
                        // fields for code outside this class to use.
                        VlcPlayer.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayer.spuTracks = mediaPlayer.getSpuTracks();
                    } else {
                        // after a retry, restore the saved audio and subtitle delays
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        // The delays are stored as strings and parsed as longs in the units
                        // setAudioDelay and setSpuDelay take, with "0" when nothing is saved. A
                        // non-numeric value would throw here. This branch also runs whenever
                        // Playing arrives with a non-zero playback time.
                        String currentAudioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(currentAudioTrackDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String currentSubtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(currentSubtitleTrackDelay));
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    handlePlayerState(stateError);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    handlePlayerState(stateStopped);
                    break;
            }

        }
    }

    /**
     * Holds per-gesture state: onDown marks a new gesture, and the first scroll of that gesture
     * fixes its axis and screen side for all later moves.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isHorizontalScroll;
        private boolean isVolumeGesture;
        private boolean downPending;

        /**
         * Same steps as the outer hideControls; the controlsShown flag is cleared inside
         * hideAllControls.
         */
        public void hideControls(boolean force) {
            if (!force && !controlsShown)
                return;
            setTimeVisible(false);
            controls.find(R.id.app_video_top_box)
                    .hide();
            controls.find(R.id.controls)
                    .hide();
            controls.find(R.id.app_video_fullscreen)
                    .makeInvisible();
            controls.find(R.id.ll_seekbar_time)
                    .hide();
            hideAllControls();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks the start of a new gesture, so the next onScroll picks its axis and side
            // again.
            downPending = true;
            return super.onDown(e);
        }

        /**
         * With the controls marked shown, a tap hides them. Otherwise, while ll_layout_to_hide_1
         * is not visible, a tap hides the bars if the top box is showing, or shows them with the
         * auto-hide delay. The locals here, including the one named controls, are the layout
         * views, not the ControlsHelper field.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsShown) {
                hideControls(false);

            } else {
                LinearLayout app_video_top_box = (LinearLayout) activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = (LinearLayout) activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = (LinearLayout) activity.findViewById(R.id.ll_seekbar_time);
                LinearLayout ll_layout_to_hide_1 = (LinearLayout) activity.findViewById(R.id.ll_layout_to_hide_1);
                if (ll_layout_to_hide_1.getVisibility() != View.VISIBLE) {

                    if (app_video_top_box.getVisibility() == View.VISIBLE) {
                        app_video_top_box.setVisibility(View.GONE);
                        controls.setVisibility(View.GONE);
                        ll_seekbar_time.setVisibility(View.GONE);

                    } else {
                        showControls(controlsTimeoutMs);
                    }
                }
            }
            // Returning true consumes the finger-up event, so the touch listener skips its own
            // finger-up reset after a tap.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed and do nothing.
            return true;
        }

        /**
         * e1 is the down event, so y is the total upward travel since the touch began, not the
         * step since the last move. For example, 270 px up on a 1080 px tall view gives percent
         * 0.25, added to that swipe's starting value. Horizontal swipes change nothing here.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) return false;
            float oldX = e1.getX();
            float y = e1.getY() - e2.getY();
            if (downPending) {
                // The axis comes from the first movement step only: a horizontal step at least as
                // large as the vertical one makes the whole gesture horizontal.
                isHorizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                isVolumeGesture = oldX > screenWidth * 0.5f;
                downPending = false;
            }
            if (!isHorizontalScroll) {
                float percent = y / videoView.getHeight();
                if (isVolumeGesture) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}
