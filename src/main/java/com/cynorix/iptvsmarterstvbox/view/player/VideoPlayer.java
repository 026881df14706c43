/*
 * Plays one stream through LibVLC into a video SurfaceView, with a transparent subtitle
 * SurfaceView layered above it, and keeps the on-screen controls in step with playback.
 * startPlayback releases any earlier player and builds a new LibVLC instance and MediaPlayer. It
 * then attaches the surfaces, plays the address formed from base URL, index and extension, and
 * starts a once-a-second task that moves the seek bar and the time text. LibVLC events reach
 * onStateChanged through PlayerEventHandler, which switches the play, pause and loading views; on
 * an error it saves the position and calls startPlayback again after 3 s, up to maxRetries times
 * while nothing plays in between. Touches on the video box go through GestureHandler for volume
 * and brightness swipes and for taps that toggle the controls. The aspect mode, track ids, delays
 * and seek position are kept in SharedPreferences, and release stops the timers and frees the
 * native objects.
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

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;

/**
 * Registered as an IVLCVout callback in startPlayback and removed again in release; both of its
 * callback methods are empty.
 */
public class VideoPlayer implements IVLCVout.Callback {


    /**
     * Holder of the subtitle surface, fetched in startPlayback, which sets its pixel format and
     * adds surfaceCallback to it.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Supplied by the caller and used only to keep the screen on once a player is built.
     */
    private SurfaceHolder screenHolder;

    private SurfaceView videoSurface;

   
    //Textview to display current time and total duration
    private TextView timeText;

    
    //SeekBar to display video progress
    public SeekBar seekBar;

    

    private Activity activity;

    

    /**
     * Handed to LibVLC as the subtitle view and drawn above the video surface; setSubtitleTrack
     * makes it visible.
     */
    private SurfaceView subtitleSurface;

    /**
     * Replaced by each startPlayback; setAudioTrack, setSubtitleTrack, setAspectRatio and
     * updatePlayPauseButton dereference it, so they need startPlayback to have run first.
     */
    public MediaPlayer mediaPlayer = null;
    public LibVLC libVlc;

    /**
     * Static, so every VideoPlayer shares these arrays; they hold null until a fresh start reaches
     * the Playing event.
     */
    public static MediaPlayer.TrackDescription audioTrackList[];
    public static MediaPlayer.TrackDescription subtitleTrackList[];

    /**
     * Created with the instance and set on every MediaPlayer that startPlayback builds.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);
    private int lastState = 0;

    private String mediaUrl;

    private int mediaIndex;

    private String fileExtension;

    private boolean startPaused;

    private String durationMinutes;

    public boolean autoPlay = true;

    private boolean timeVisible = false;
    /**
     * Milliseconds that the controls stay up after a tap or a pause shows them.
     */
    private int autoHideDelay = 7000;
    /**
     * State codes passed to onStateChanged; error, loading, playing, stopped and paused each get
     * their own handling, and any other code only updates state.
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
     * Number of restarts since the last Playing or TimeChanged event, both of which set it back to
     * 0.
     */
    public int retryCount = 0;
    /**
     * The limit retryCount is compared with when an error arrives.
     */
    private int maxRetries = 5;
    /**
     * Set when an error schedules a restart and cleared when retries run out; while it is set, the
     * Playing event reapplies the saved delays and the progress task restores the saved position.
     */
    public boolean restoring = false;
    /**
     * When a caller sets it, the next progress tick during playback seeks to the stored
     * currentSeekTime and then clears it.
     */
    public boolean seekPending = false;
    /**
     * Guards the one-time position restore after a restart; it is cleared each time a retry is
     * scheduled.
     */
    public boolean seekApplied = false;


    /**
     * -1 means no baseline has been taken yet; the first brightness step of a swipe stores the
     * window brightness here and onTouchEnded resets it.
     */
    private  float originalBrightness = -1;
    private AudioManager audioManager;
    /**
     * Same sentinel scheme as originalBrightness, for the STREAM_MUSIC volume at the start of a
     * swipe.
     */
    private int originalVolume = -1;
    /**
     * Highest STREAM_MUSIC index, read in startPlayback; adjustVolume scales swipe fractions by
     * it.
     */
    private int maxVolume;
    /**
     * Display width in pixels, set in startPlayback; a swipe that starts right of its middle
     * controls the volume.
     */
    private int screenWidth;
    private Handler progressHandler;
    private Runnable progressTask;

    /**
     * Becomes true on any PositionChanged event; nothing in this class clears it.
     */
    public boolean voutReady = false;
    /**
     * Becomes true once a non-empty, non-zero duration has been put on the seek bar; startPlayback
     * does not clear it.
     */
    public boolean durationApplied = false;
    /**
     * Duration in seconds derived from durationMinutes, e.g. "90" gives 5400; it stays 0 until
     * applied.
     */
    private int durationSeconds = 0;
    private Handler aspectHandler;
    private GestureDetector gestureDetector;

    private View videoBox;
    private SharedPreferences  seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;

    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;

    private SharedPreferences subtitleDelayPrefs;

    private SharedPreferences audioDelayPrefs;

    /**
     * Mode index for setAspectRatio, 0 to 5; 3 selects 16:9 and is also the default read from
     * preferences.
     */
    private int aspectMode = 3;

    public IVLCVout vlcVout;
    /**
     * Read by the tap and hide logic; the hide methods set it to false.
     */
    private boolean controlsShown;
    /**
     * While this is false, showControls also shows the fullscreen button.
     */
    private boolean fullscreenShown;

    private Handler hideControlsHandler;
    private Handler retryHandler = new Handler();

    /**
     * Fluent helper that every visibility and text change below goes through.
     */
    private ControlsHelper controls;


    /**
     * Stores the views only; no LibVLC object exists until startPlayback.
     */
    public VideoPlayer(
            Activity activity ,
            SurfaceView videoSurface,
            SurfaceHolder screenHolder,
            TextView timeText,
            SeekBar seekBar ,
            SurfaceView subtitleSurface
    ) {
        this.videoSurface = videoSurface;
        this.screenHolder = screenHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        // new Handler() binds to the looper of the constructing thread, here and for retryHandler,
        // so the player has to be built on a thread with a looper, normally the main thread.
        this.hideControlsHandler = new Handler();
        this.aspectHandler = new Handler();
        this.controls=new ControlsHelper(activity);


    }

    /**
     * Set on each MediaPlayer as eventListener; LibVLC calls onEvent for every player event, and
     * handleEvent turns event types into onStateChanged codes.
     */
    private class PlayerEventHandler implements MediaPlayer.EventListener {

        private WeakReference<VideoPlayer> weakPlayer;

        PlayerEventHandler(VideoPlayer player) {
            weakPlayer = new WeakReference<>(player);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }

        /**
         * Acts on the enclosing player through VideoPlayer.this.
         */
        public void handleEvent(MediaPlayer.Event event) {
            VideoPlayer vp = VideoPlayer.this;
            switch (event.type) {

                // Each buffering event shows the loading spinner; a Playing or TimeChanged event
                // hides it again.
                case MediaPlayer.Event.Buffering:

                    vp.onStateChanged(vp.stateLoading);
                    break;


                // The end of the programme ends playback; it is not retried as an error.
                case MediaPlayer.Event.EndReached:
                    vp.onStateChanged(vp.stateEnded);
                    break;

                // Starts the retry or give-up logic in onStateChanged.
                case MediaPlayer.Event.EncounteredError:
                    vp.onStateChanged(vp.stateError);
                    break;

                case MediaPlayer.Event.Playing:
                    vp.onStateChanged(vp.statePlaying);

                    // Position when Playing fires: 0 on a fresh start and non-zero on a resume,
                    // which decides below whether tracks are picked.
                    long time = vp.mediaPlayer.getTime();
                    vp.mediaPlayer.setVideoTrackEnabled(true);
                    vp.mediaPlayer.setVideoTitleDisplay(1, 0);

                    // After a restart the saved audio and subtitle delays are reapplied, with a
                    // missing key read as "0"; the values are parsed as long, so they have to be
                    // stored as plain integer strings.
                    if (vp.restoring) {
                        vp.audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String currentAudioTrackDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");

                        vp.mediaPlayer.setAudioDelay(Long.parseLong(currentAudioTrackDelay));

                        vp.subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String currentSubtitleTrackDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        vp.mediaPlayer.setSpuDelay(Long.parseLong(currentSubtitleTrackDelay));


                    } else if (time == 0) {
                        // On a fresh start, not a resume from pause, the first audio track and the
                        // first subtitle track with an id other than -1 (LibVLC's "disabled"
                        // entry) are selected and their ids saved as strings.
                        MediaPlayer.TrackDescription[] audioTracks = vp.mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subtitleTracks = vp.mediaPlayer.getSpuTracks();

// Pick & persist the first real audio and subtitle tracks
                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription a : audioTracks) {
                                if (a.id != -1) {
                                    vp.mediaPlayer.setAudioTrack(a.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(a.id));
                                    audioTrackEditor.apply();
                                    break;  // first real track only
                                }
                            }
                        }
                        if (subtitleTracks != null) {
                            for (MediaPlayer.TrackDescription s : subtitleTracks) {
                                if (s.id != -1) {
                                    vp.mediaPlayer.setSpuTrack(s.id);
                                    subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(s.id));
                                    subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }
// Keep the track lists for the track selection menus
                        audioTrackList = vp.mediaPlayer.getAudioTracks();
                        subtitleTrackList = vp.mediaPlayer.getSpuTracks();

                    }

                    break;

                // Fires repeatedly while time advances; mapping it to stateStopped keeps the pause
                // button shown, hides the spinner and resets retryCount on every tick.
                case MediaPlayer.Event.TimeChanged:
                    vp.onStateChanged(vp.stateStopped);

                    break;




                case MediaPlayer.Event.PositionChanged:
                    vp.voutReady = true;

                    break;




            }
        }
    }

    //Handles swipe gestures for volume and brightness and taps that toggle the controls
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean touchStarted;   // touch just began
        /**
         * Fixed for the whole gesture by its first scroll step.
         */
        private boolean horizontalGesture;
        /**
         * True when the gesture began on the right half of the screen.
         */
        private boolean rightSide;


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consuming a double tap makes the touch listener return early; nothing else changes.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture, so the next onScroll decides the axis and the side afresh.
            touchStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean toReturn;
            if(e1 == null || e2 == null){
                // Scroll events missing a MotionEvent are not consumed.
                toReturn = false;
            } else {
                float oldX = e1.getX();
                // Total vertical travel from the touch-down point, positive when the finger moved
                // up; because it is measured from e1, each step passes the whole offset and not an
                // increment.
                float y = e1.getY()-e2.getY();

                if(touchStarted){
                    touchStarted = false;
                    // The axis is fixed by the first scroll step of a gesture and then kept.
                    // Volume or brightness only changes when that first step moved more vertically
                    // than horizontally.
                    horizontalGesture = Math.abs(distanceX) >= Math.abs(distanceY);
                    // Example: with screenWidth 1920, a touch starting at x 1200 is past 960, so
                    // the gesture adjusts volume.
                    rightSide = oldX > screenWidth * 0.5;
                }

                if (!horizontalGesture){
                    y /= videoSurface.getHeight(); // y = ±1.0 if swiped from upper to lower edge

                    // Example: a 540 px upward drag on a 1080 px surface passes 0.5, added to the
                    // value taken at the start of the gesture.
                    if(rightSide) adjustVolume(y);
                    else adjustBrightness(y);
                }

                // The SimpleOnGestureListener default returns false, so scrolls are not reported
                // as consumed.
                toReturn = super.onScroll(e1, e2, distanceX, distanceY);
            }
            return toReturn;
        }

        /**
         * Hides the top box, controls, fullscreen button and seek/time row and cancels the pending
         * auto-hide; with now false it acts only when controlsShown is set.
         */
        public void hideControlsIfShown(boolean now)
        {
            if(controlsShown || now)
            {
                setTimeVisible(false);
                controls.findView(R.id.app_video_top_box).hide();
                controls.findView(R.id.controls).hide();
                controls.findView(R.id.app_video_fullscreen).setInvisible();
                controls.findView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // controlsShown is checked first; otherwise the real visibility of the top box decides
            // whether the tap hides the layouts or shows the controls for autoHideDelay ms.
            if(controlsShown)
            {
                hideControlsIfShown(false);
            }
            else
            {
                LinearLayout topBox=(LinearLayout)activity.findViewById(R.id.app_video_top_box);

                LinearLayout controlsLayout=(LinearLayout) activity.findViewById(R.id.controls);
                LinearLayout seekBarTimeLayout=(LinearLayout)activity.findViewById(R.id.ll_seekbar_time);

                if(topBox.getVisibility()==View.VISIBLE)
                {
                    // This branch hides the three layouts directly, leaving the time views and any
                    // pending auto-hide as they are.
                    topBox.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.GONE);
                    seekBarTimeLayout.setVisibility(View.GONE);
                }
               else {
                   showControls(autoHideDelay);
               }
            }

            // Every single tap is reported as consumed, so the touch listener does not call
            // onTouchEnded for it.
            return true;
        }

    }




    /**
     * Applies one of six display modes to the current MediaPlayer through setAspectRatio and
     * setScale, with the decor view size as the screen size; a mode outside 0 to 5 changes nothing
     * on the player, but the label overlay below is still shown when showText is set.
     */
    public void setAspectRatio(int mode, boolean showText)
    {

        // Both sizes read 0 before the window has been laid out, so Fill and Fit Screen need a
        // laid-out window to give sensible values.
        int dw = activity.getWindow().getDecorView().getWidth();
        int dh = activity.getWindow().getDecorView().getHeight();
        LinearLayout aspectRatioLayout=(LinearLayout)activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioText=activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode)
        {
            case 0: // best fit no stretch
                aspectRatioText.setText("Best fit");
                // A null ratio with scale 0 lets LibVLC fit the whole picture in the view at its
                // own shape.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1: // Fill
                Media.VideoTrack fillTrack = mediaPlayer.getCurrentVideoTrack();
                if (fillTrack != null)
                {
                    // Rotated sources report width and height swapped relative to what is shown,
                    // so they are exchanged first.
                    boolean videoSwapped = fillTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || fillTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                    int videoWidth  = videoSwapped ? fillTrack.height : fillTrack.width;
                    int videoHeight = videoSwapped ? fillTrack.width  : fillTrack.height;

                    // Apply any SAR (Sample Aspect Ratio) if needed
                    if (fillTrack.sarNum != fillTrack.sarDen)
                        videoWidth = videoWidth * fillTrack.sarNum / fillTrack.sarDen;

                    float videoAR = (float) videoWidth / (float) videoHeight;
                    float screenAR = (float) dw / (float) dh;

                    float scale;

                    // If screen aspect ratio >= video aspect ratio, scale by width, else by height
                    if (screenAR >= videoAR)
                        scale = (float) dw / (float) videoWidth;
                    else
                        scale = (float) dh / (float) videoHeight;

                    aspectRatioText.setText("Fill");
                    mediaPlayer.setScale(scale);

                    mediaPlayer.setAspectRatio(null); // no fixed aspect ratio, let it scale


                } else {
                    // Without a current video track, e.g. before the first frame, the method
                    // returns here and leaves the label and overlay untouched.
                    return;
                }
                break;

            case 2: // Fit Screen
                Media.VideoTrack fitTrack = mediaPlayer.getCurrentVideoTrack();
                if (fitTrack != null)
                {
                    boolean videoSwapped = fitTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || fitTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forces the window's own ratio, e.g. "2400:1080", so the picture is stretched
                    // to fill it; for rotated video the ratio is flipped.
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + dw + ":" + dh
                            : "" + dh + ":" + dw);
                } else {
                    return;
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
            case 5: // original
                // Centre shows the video at its native size without fitting, so it can be smaller
                // or larger than the view.
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1f); // 1.0 = 100%
                break;
        }

        if (showText){
            aspectRatioLayout.setVisibility(View.VISIBLE);
            // Clearing first means repeated changes restart the 3-second timer, so an older hide
            // cannot cut a new label short.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }



    }


    /**
     * hide the controls and the gesture overlays (helper)
     */

    private Handler overlayHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // what 2 hides the controls if they are shown; what 4 hides the swipe overlays and is
            // posted by onTouchEnded 500 ms after a finger lifts; any other code is ignored.
            switch (msg.what)
            {
                case 2:
                    hideControls(false);
                    return;
                case 4:
                    controls.findView(R.id.app_video_volume_box).hide();
                    controls.findView(R.id.app_video_brightness_box).hide();
                    controls.findView(R.id.app_video_fastForward_box).hide();
                    return;

            }

        }
    };



    /**
     * whether the play/pause button takes focus on state changes
     */
    public void setStartPaused(Boolean start) {
        // The argument is unboxed, so null throws a NullPointerException; startPlayback overwrites
        // this value with its own argument.
        startPaused = start;
    }

    /**
     * set the title shown above the video
     */
    public void setTitle(CharSequence title) {
        // Does nothing when the layout has no title view, since ControlsHelper skips a missing
        // view.
        controls.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Added to the subtitle surface's holder; only surfaceChanged acts, passing the new size to
     * LibVLC so the output follows resizes such as rotation.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);

                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };


    /**
     * Builds the address by plain concatenation, e.g. a base ending in "/" with index 42 and
     * extension "mkv" ends in "/42.mkv", so the base has to carry its own separator; it returns
     * quietly when LibVLC was not created.
     */
    private void playMedia(String media_url, int mediaIndex, String mediaExtension) {
        if (libVlc == null) {
            return;
        }

        Media media = new Media(libVlc, Uri.parse(media_url + mediaIndex + "." + mediaExtension));
        mediaPlayer.setMedia(media);
        // setMedia keeps its own reference, so the local one is released straight away.
        media.release();

        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The saved aspect mode is applied before play; Fill and Fit Screen return without effect
        // here if getCurrentVideoTrack has no track yet.
        aspectMode = loginPrefs.getInt("aspect_ratio",3);
        setAspectRatio(aspectMode,false);
        mediaPlayer.play();


    }

    /**
     * callback to tell when a surface is about to be destroyed
     */
    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }

    /**
     * callback to tell when surfaces have been created
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    /**
     * Wraps one looked-up view: findView sets currentView and the other methods act on it, each
     * doing nothing when the id was not found, so a chain should begin with findView or it acts on
     * whichever view was found last.
     */
    class ControlsHelper{

        private View currentView;
        private final Activity activity;
        public ControlsHelper(Activity activity) {
            this.activity=activity;
        }

        public ControlsHelper show()
        {
            if(currentView!=null) currentView.setVisibility(View.VISIBLE);
            return this;
        }

        public ControlsHelper findView(int id)
        {
            currentView=activity.findViewById(id);
            return this;
        }

        public ControlsHelper setText(CharSequence s)
        {
            if(currentView!=null && currentView instanceof TextView) ((TextView) currentView).setText(s);
            return this;
        }

        public ControlsHelper focus()
        {
            if(currentView!=null)
                currentView.requestFocus();
            return this;
        }

        public ControlsHelper setImage(int id)
        {
            // instanceof is false for null, so a missing view is skipped here too.
            if(currentView instanceof ImageView) ((ImageView)currentView).setImageResource(id);
            return this;
        }


        public ControlsHelper hide()
        {
            if(currentView!=null) currentView.setVisibility(View.GONE);
            return this;
        }
        public ControlsHelper setVisibility(int visibility)
        {
            if(currentView!=null) currentView.setVisibility(visibility);
            return this;
        }

        public ControlsHelper setInvisible() {
            if(currentView!=null) currentView.setVisibility(View.INVISIBLE);
            return this;
        }
    }

    /**
     * Sets STREAM_MUSIC to the volume at gesture start plus delta times maxVolume, clamped to
     * 0..maxVolume. Example: maxVolume 15, start 5, delta 0.4 gives 5 + 6 = 11, shown as 73%; a
     * result of 0 shows "off" with the muted icon.
     */
    private void adjustVolume(float delta) {
        if (originalVolume == -1) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (originalVolume < 0) originalVolume = 0;
        }
        // Every volume step hides the controls, forced even when controlsShown is false.
        hideControls(true);
        int delt = (int)(delta * maxVolume);
        int v = delt + originalVolume;
        if (v > maxVolume) v = maxVolume;
        else if (v < 0) v = 0;
        // Flag 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
        int value = (int) (1.0 * v / maxVolume * 100);
        String percent = value + "%";
        if (value == 0) percent = "off";
        controls.findView(R.id.app_video_volume_icon)
                .setImage(value == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        controls.findView(R.id.app_video_brightness_box).hide();
        controls.findView(R.id.app_video_volume_box).show();
        controls.findView(R.id.app_video_volume).setText(percent).show();
    }

    /**
     * Sets the window's screenBrightness, a 0..1 override for this window only, to the value at
     * gesture start plus delta, clamped to 0.01..1.0; a stored value of 0 or below, which means
     * the window follows the system setting, gives a baseline of 0.5. Example: 0.5 + 0.3 gives
     * 0.8, shown as 80%.
     */
    private void adjustBrightness(float delta) {
        if (originalBrightness < 0) {
            originalBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (originalBrightness <= 0.00f) originalBrightness = 0.50f;
            if (originalBrightness < 0.01f) originalBrightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + originalBrightness + ",percent:" + delta);
        controls.findView(R.id.app_video_volume_box).hide();
        controls.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = originalBrightness + delta;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        controls.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Hides sfView and shows the status box with the text; resetUi hides the status box again.
     */
    public void showMessage(String message) {
        controls.findView(R.id.sfView).hide();
        controls.findView(R.id.app_video_status).show();
        controls.findView(R.id.app_video_status_text).setText(message);
    }

    private void onStateChanged(int nextState) {
        state = nextState;

        if (nextState == stateError) {

            // The current target is copied so the delayed restart uses the values in force when
            // the error arrived.
            String url = mediaUrl;
            int index = mediaIndex;
            String ext = fileExtension;
            boolean start = startPaused;
            // Example: with maxRetries 5, the sixth error in a row arrives with retryCount 5, so
            // playback is released and the message stays on screen.
            if(retryCount >= maxRetries) {
                resetUi();
                showMessage(activity.getResources().getString(R.string.small_problem));
                // release clears the retry handler and the progress task; restoring is cleared, so
                // later Playing events do not reapply delays.
                this.release();
                this.restoring = false;

            } else {
                // Retry path. The restart waits 3 s on its own handler, so hiding the controls
                // keeps it; release() drops it.
                this.restoring = true;
                this.seekApplied = false;
                retryHandler.postDelayed(new Runnable()
                {
                    @Override public void run()
                    {

                        // The count goes up when the restart runs, not when it is scheduled.
                        retryCount++;
                        resetUi();
                        // Position of the failed player, read before startPlayback releases it;
                        // the progress task seeks back to it once the new player plays.
                        long seekTime = mediaPlayer.getTime();

                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(seekTime));
                        seekTimeEditor.apply();
                        // The toast appends the attempt, e.g. "(2/5)".
                        AppUtils.showToast(activity,activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");

                        startPlayback(url, index, ext, start, durationMinutes);
                    }
                }, 3000);
            }
        } else if (nextState == stateLoading) {
            // on loading display the loading indicator
            controls.findView(R.id.app_video_loading).show();
        } else if (nextState == statePlaying) {
            // on playing display pause button
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            // With startPaused set, focus moves to the pause button; the paused branch does the
            // same for play.
            if(startPaused) controls.findView(R.id.exo_pause).focus();

            controls.findView(R.id.app_video_loading).hide();
        } else if (nextState == stateStopped) {
            // display pause button
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();

            controls.findView(R.id.app_video_loading).hide();

        } else if (nextState == statePaused) {
            // on pausing display play button
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_pause).hide();
            if(startPaused) controls.findView(R.id.exo_play).focus();

            // Pausing also brings the controls up for autoHideDelay ms.
            showControls(autoHideDelay);
        }

    }

    /**
     * Sends every touch on the video box to the gesture detector first; events it does not consume
     * fall through, and a finger lift then runs onTouchEnded.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener()

        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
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
                // Returning false lets the view's own touch handling run; because the box is
                // clickable, that keeps it receiving the rest of the touch sequence.
                return false;
            }
        });
    }


    /**
     * Drops the volume and brightness baselines so the next swipe reads fresh values, and replaces
     * any pending overlay hide with one 500 ms later.
     */
    private void onTouchEnded() {
        originalVolume = -1;
        originalBrightness = -1f;
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the loading and status views and hides the controls and time views at once.
     */
    private void resetUi() {
        controls.findView(R.id.app_video_loading).hide();
        controls.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsNow();
    }
    /**
     * Full start or restart: releases any earlier player and its timers, records the target for
     * retries, creates LibVLC and a MediaPlayer, wires the surfaces, callbacks and touch handling,
     * and plays when media_url is non-empty. It then starts the progress task and the seek bar
     * listener; an exception during setup is caught and shown as a toast, and the progress task
     * still starts.
     */
    public void startPlayback(String media_url, int mediaIndex, String mediaExtension, boolean startPaused, String durationMinutes)
    {

        this.release();
        controls.findView(R.id.sfView).show();
        try {
            this.mediaIndex = mediaIndex;
            this.fileExtension = mediaExtension;
            this.mediaUrl = media_url;
            this.startPaused = startPaused;
            this.durationMinutes = durationMinutes;

            ArrayList<String> options = new ArrayList<>();
            // --rtsp-tcp carries RTSP over TCP, --http-reconnect lets HTTP streams reconnect, and
            // --network-caching buffers 2000 ms.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");


            libVlc = new LibVLC(activity, options);
            screenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);


            this.surfaceHolder = subtitleSurface.getHolder();
            this.surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            // Places the subtitle surface above the video surface in the same window.
            subtitleSurface.setZOrderMediaOverlay(true);
            // Of the two format calls this later one is in force, so areas without subtitles show
            // the video beneath.
            this.surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            surfaceHolder.addCallback(surfaceCallback);
            vlcVout = this.mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // These sizes are 0 before layout; surfaceChanged on the subtitle surface later passes
            // the real size.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());

            Log.d("NSTVlcPlayerVod", "view height: " + videoSurface.getHeight() + " view width: " + videoSurface.getWidth());

            Log.d("NSTVlcPlayerVod", "display width: " + displayMetrics.widthPixels + " display height: " + displayMetrics.heightPixels);

            vlcVout.setSubtitlesView(subtitleSurface);


            vlcVout.addCallback(this);
            // Views are attached only after both surfaces and the window size are set.
            vlcVout.attachViews();


            this.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "screen width: " + screenWidth);



            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new  GestureHandler());

            setupTouchListener();
            // An empty URL builds the player without playing anything.
            if (!media_url.equals("")) {
                playMedia(media_url, mediaIndex, mediaExtension);
                // The maximum stays 0 until the progress task applies the duration.
                this.seekBar.setMax(0);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");

        }



        // A new handler is made for each start; release at the top removed the previous task, so
        // only one progress loop runs.
        progressHandler = new Handler();
        progressTask = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // After a retry, playback restarts from zero, so the saved position is applied
                    // once a retry, only while restoring and only while getTime() still reads 0. A
                    // stored "0" means no seek, but seekApplied is set either way, so this never
                    // runs twice for one start.
                    if (!seekApplied && mediaPlayer.getTime() == 0 && restoring) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime",  Context.MODE_PRIVATE);
                        String seekTime = seekTimePrefs.getString("currentSeekTime", "0");
                        if (!seekTime.equals("0")){
                            mediaPlayer.setTime(Long.parseLong(seekTime));
                        }
                        seekApplied = true;
                    }



                    // Example: durationMinutes "90" gives 5400 s as the seek bar maximum; "" and
                    // "0" leave the maximum alone and are checked again on each tick.
                    if (!durationApplied) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        if (!VideoPlayer.this.durationMinutes.equals("") && !VideoPlayer.this.durationMinutes.equals("0")) {
                          durationSeconds =  Integer.parseInt(VideoPlayer.this.durationMinutes) * 60;
                            if (durationSeconds != 0) {
                                seekBar.setMax(durationSeconds);
                            }
                            durationApplied = true;
                        }
                    }

                    if(seekPending) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime",  Context.MODE_PRIVATE);
                        String seekTime = seekTimePrefs.getString("currentSeekTime", "0");
                        if (!seekTime.equals("0")){
                            mediaPlayer.setTime(Long.parseLong(seekTime));
                        }
                        seekPending = false;
                    }

                    // Example: 125000 ms with durationSeconds 5400 gives "02:05 / 90:00" and
                    // progress 125, since the seek bar counts seconds; minutes above 99 just print
                    // more digits.
                    long currentTime = mediaPlayer.getTime();
                    long totalDuration = durationSeconds * 1000;

                    int currentMin = (int) (currentTime / 60000);
                    int currentSec = (int) ((currentTime / 1000) % 60);

                    int totalMin = (int) (totalDuration / 60000);
                   int totalSec = (int) ((totalDuration / 1000) % 60);




                    String text = String.format("%02d:%02d / %02d:%02d",
                            currentMin, currentSec, totalMin, totalSec);
                    seekBar.setProgress((currentMin * 60) + currentSec);
                    timeText.setText(text);

                }
                // The task posts itself again every second whether or not anything is playing,
                // until release() removes it.
                progressHandler.postDelayed(progressTask, 1000);
            }
        };
        // The first tick runs now on the calling thread; later ticks come from progressHandler.
        progressTask.run();


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar back to a fraction: progress 2700 of max 5400 seeks to position
                // 0.5. Only user moves act, and 0 is ignored, so dragging to the very start does
                // nothing.
                if (progress != 0 && fromUser) {

                    float percent = (float) progress / seekBar.getMax();// Calculate percentage
                    mediaPlayer.setPosition(percent);    // Seek by position
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        hideHandler = new Handler();
        hideTask = new Runnable() {
            @Override
            public void run() {

            }
        };

        hideHandler.postDelayed(hideTask, 3000);

    }
    private Handler hideHandler;
    private Runnable hideTask;

    /**
     * Same hiding as hideControlsIfShown; force hides even when controlsShown is false, as
     * adjustVolume does.
     */
    public void hideControls(boolean force)
    {
        if(force || controlsShown)
        {
            setTimeVisible(false);
            controls.findView(R.id.app_video_top_box).hide();
            controls.findView(R.id.controls).hide();
            controls.findView(R.id.app_video_fullscreen).setInvisible();
            controls.findView(R.id.ll_seekbar_time).hide();
            controlsShown=false;
            hideControlsNow();
        }

    }

    /**
     * Hides the three layouts but leaves the fullscreen button and the time views as they are.
     */
    public void hideControlsNow() {
        controls.findView(R.id.app_video_top_box).hide();
        controls.findView(R.id.controls).hide();
        controls.findView(R.id.ll_seekbar_time).hide();
        controlsShown=false;
        // This clears every pending runnable on hideControlsHandler, the hides posted by
        // showControls.
        hideControlsHandler.removeCallbacksAndMessages(null);
    }



    /**
     * Needs a MediaPlayer from startPlayback; ids are those listed in audioTrackList.
     */
    public void setAudioTrack(int id)
    {

        mediaPlayer.setAudioTrack(id);
    }

    /**
     * Shows or hides the current time, end time and seek bar views together.
     */
    public void setTimeVisible(boolean visible) {
        controls.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the layouts, the time views and, unless fullscreenShown is set, the fullscreen button,
     * then syncs the play/pause button; controlsShown is not changed here.
     */
    public void showControls(int timeToShow)
    {
        controls.findView(R.id.app_video_top_box).show();
        controls.findView(R.id.controls).show();
        controls.findView(R.id.ll_seekbar_time).show();

        if(!timeVisible)
        {
            setTimeVisible(true);
        }
        if(!fullscreenShown)
        {
            controls.findView(R.id.app_video_fullscreen).show();
        }
        // Each call replaces a pending hide with one timeToShow ms later.
        hideControlsHandler.removeCallbacksAndMessages(null);
        hideControlsHandler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, timeToShow);
        updatePlayPauseButton();

    }

    /**
     * Shows pause while playing and play otherwise and moves focus to the visible one; it
     * dereferences mediaPlayer, so showControls needs startPlayback to have run.
     */
    private void updatePlayPauseButton() {
        if(mediaPlayer.isPlaying()) {
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.exo_pause).focus();
        }
        else {
            controls.findView(R.id.exo_pause).hide();
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_play).focus();
        }
    }

    /**
     * IMMERSIVE_STICKY lets an edge swipe bring the bars back briefly before they hide again, and
     * the LAYOUT flags keep the content from shifting when they do.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() { //Hide System UI
        // Hide the nav bar and status bar
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }



    /***************************************Cycle Asp Ratio Method****************************/
    public void cycleAspectRatio() {
        // Example: mode 5 becomes 6 and wraps to 0 (Best fit), which is saved as aspect_ratio in
        // loginPrefs for the next playMedia and applied with the 3-second label; the mode is saved
        // even if Fill or Fit Screen returns early for lack of a track.
        aspectMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectMode == 6) aspectMode = 0;
        loginPrefsEditor.putInt("aspect_ratio", aspectMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectMode, true);
    }

    /***************************************Set Subtitle Track****************************/

    public void setSubtitleTrack(int id) {
        // Making the subtitle surface visible first lets the chosen track draw.
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(id);
    }

    /***************************************Release Resource (VLC Player)****************************/
    public void release() {
        // This does nothing when no LibVLC instance exists, so calling it more than once, or
        // before startPlayback, does no harm. A pending retry and the progress task stop here.
        retryHandler.removeCallbacksAndMessages(null);
        // progressHandler is null before the first startPlayback.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (this.libVlc != null) {
            // Playback stops and the views are detached first, then the player is released before
            // the LibVLC instance it was created from.
            this.mediaPlayer.stop();
            IVLCVout vout = this.mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            this.mediaPlayer.release();
            this.libVlc.release();
            // playMedia checks this field and does nothing while it is null.
            this.libVlc = null;

        }


    }









}
