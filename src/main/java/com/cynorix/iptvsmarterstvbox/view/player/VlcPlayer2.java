/*
 * Wraps a libVLC MediaPlayer for an Android activity: play builds a fresh LibVLC instance and
 * player, attaches the video and subtitle surfaces, and starts a URL formed from a base, a
 * position and an extension. Player events feed onStateChanged, which updates the on-screen
 * controls and, on an error or the end of the media, schedules delayed retries up to a limit
 * before giving up. Vertical swipes on the video box change volume on the right half and
 * brightness on the left, and taps show or hide the control layouts, which auto-hide after a
 * delay. Track ids, delays, seek time and the aspect ratio mode are kept in SharedPreferences, and
 * ViewHelper gives chainable show, hide and text calls on views looked up by resource id.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Registered on the video output in play and removed in releasePlayer; both IVLCVout callbacks
 * have empty bodies.
 */
public class VlcPlayer2 implements IVLCVout.Callback  {

    /**
     * Non-null only between play creating the library and releasePlayer freeing it, which uses it
     * as its guard; mediaPlayer is not cleared there.
     */
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;

    /**
     * These are static, so all instances share them. They are filled only on a Playing event that
     * is not a retry or a resume from pause.
     */
    public static  MediaPlayer.TrackDescription[] audioTracks;
    public static  MediaPlayer.TrackDescription[] spuTracks;

    /**
     * Video output of the current player, taken in play and resized by surfaceChanged.
     */
    public IVLCVout vout;

    private Handler delayHandler;
    private Runnable delayRunnable;

    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private int screenWidth;

    /**
     * One listener per instance, attached to every player that play creates.
     */
    public MediaPlayer.EventListener eventListener = new EventHandler(VlcPlayer2.this);

    private View videoBox;
    private SurfaceView videoView;

    /**
     * Controls
     */
    private SeekBar seekBar;
    /**
     * Held only for callers through setPlayingPosition and getPlayingPosition.
     */
    private int playingPosition = 0;
    public boolean autoStart = true;

    /**
     * While false, showControls also makes the time labels and seek bar visible.
     */
    private boolean seekBarEnabled = false;
    /**
     * While false, showControls also shows the fullscreen button.
     */
    private boolean fullscreenEnabled;

    private ViewHelper controls;
    /**
     * Checked by hideControls and single taps; both hide paths set it to false.
     */
    private boolean controlsShown;
    /**
     * Milliseconds the controls stay up after showControls before they hide themselves.
     */
    private int controlsDelay = 7000;

    private TextView infoView;

    /**
     * States
     */
    private int stateError = -1;
    /**
     * Codes passed to onStateChanged, which compares by value: stateError starts the retry path,
     * and statePlaying and stateStopped reset retryCount.
     */
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateEnded = 4;
    private int stateStopped = 5;

    /**
     * Last state given to onStateChanged.
     */
    private int currentState = stateIdle;
    /**
     * Counts retries since the last Playing or TimeChanged event; with maxRetries at 5, the sixth
     * error in a row gives up.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set while a retry is scheduled; a Playing event with it set skips the first-track selection
     * and applies saved delays instead.
     */
    public boolean isRetrying = false;
    public boolean resumed = false;

    /**
     * Variables
     */
    private String mediaUrl;
    private String mediaExtension;
    /**
     * Position number placed into the media URL by playSegment, not a seek offset in time.
     */
    private int startTime;
    /**
     * When true, state changes move focus to the play or pause button.
     */
    private boolean keepFocus;

    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    /**
     * Screen & holder
     */
    private SurfaceHolder subtitlesHolder;
    private SurfaceHolder screenHolder;
    private SurfaceView subtitlesView;

    private Handler hideControlsHandler;
    private Handler retryHandler = new Handler();
    private Activity activity;
    /**
     * Window brightness captured at the start of a swipe; -1 means not yet read for this gesture,
     * and onGestureEnd resets it.
     */
    private float brightnessLevel = -1;
    /**
     * Stream volume captured at the start of a swipe; -1 means not yet read for this gesture.
     */
    private int volumeBase = -1;
    private int maxVolume;

    /**
     * Only raised by PositionChanged events, for callers to read.
     */
    public boolean positionChanged = false;
    /**
     * Index 0 to 5 into the modes of applyAspectRatio; 3 (16:9) is also the default read from
     * preferences.
     */
    private int aspectMode = 3;
    /**
     * Carries only the runnable that hides the aspect ratio label box.
     */
    private Handler aspectHandler;

    /**
     * Bound to the main looper, so its messages touch views on the UI thread. What 2 hides the
     * controls if they are shown; what 4, sent by onGestureEnd, hides the volume, brightness and
     * fast-forward boxes.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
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
     * Only stores views and creates handlers; no player exists until play runs, so every method
     * that uses mediaPlayer needs play first.
     */
    public VlcPlayer2(Activity activity, SurfaceView videoView, SurfaceHolder holder, TextView infoView, SeekBar seekBar, SurfaceView subtitlesView) {
        this.videoView = videoView;
        this.screenHolder = holder;
        this.infoView = infoView;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesView = subtitlesView;
        hideControlsHandler = new Handler();
        aspectHandler = new Handler();
        controls = new ViewHelper(activity);
    }


    /**
     * Sets window brightness to the level at the swipe's start plus percent, the total vertical
     * drag as a fraction of the view height. Example: start 0.5 and a drag of 0.3 give 0.8, shown
     * as 80%; results are clamped to 0.01 to 1.0.
     */
    private void adjustBrightness(float percent) {
        // The first call of a gesture reads the window value; 0 or below, as when the window
        // follows the system setting, starts from 0.5.
        if (brightnessLevel < 0) {
            brightnessLevel = activity.getWindow().getAttributes().screenBrightness;
            if (brightnessLevel <= 0.00f) {
                brightnessLevel = 0.50f;
            } else if (brightnessLevel < 0.01f) {
                brightnessLevel = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightnessLevel + ",percent:" + percent);
        controls.findView(R.id.app_video_volume_box).hide();
        controls.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightnessLevel + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        controls.findView(R.id.app_video_brightness).setText((int) (lpa.screenBrightness * 100) + "%");
        // Writing the attributes back is what applies the new brightness.
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Hides the video surface and shows the status text; onStateChanged calls it once retries run
     * out.
     */
    public void showStatus(final String status) {
        controls.findView(R.id.sfView).hide();
        controls.findView(R.id.app_video_status).show();
        controls.findView(R.id.app_video_status_text).setText(status);

    }


    /**
     * Builds the URL by appending position, a dot and the extension to segmentUrl, so a base
     * ending in a slash with 42 and mp4 ends in /42.mp4. The saved aspect ratio is applied before
     * play; nothing happens if play has not created the library.
     */
    private void playSegment(String segmentUrl, int position, String extension) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(segmentUrl + position + "." + extension));

            mediaPlayer.setMedia(media);
            // setMedia keeps its own reference to the media, so the local one can be released at
            // once.
            media.release();
            loginPrefs = activity.getSharedPreferences(
                    "loginPrefs", Context.MODE_PRIVATE);

            // Falls back to mode 3 (16:9) when cycleAspectRatio has never saved a value.
            aspectMode = loginPrefs.getInt("aspect_ratio", 3);
            applyAspectRatio(aspectMode, false);

            mediaPlayer.play();
        }
    }


    /**
     * Adds percent times maxVolume to the volume captured at the gesture's start, clamped to 0 to
     * maxVolume. Example: max 15, start 5 and percent 0.4 give 11, shown as 73%; 0 shows off with
     * the muted icon.
     */
    private void adjustVolume(float percent) {
        if (volumeBase == -1) {
            volumeBase = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeBase < 0) {
                volumeBase = 0;
            }
        }
        // The playback controls are forced hidden while the volume box shows.
        hideControls(true);
        int curVolume = (int) (percent * maxVolume) + volumeBase;
        if (curVolume > maxVolume) {
            curVolume = maxVolume;
        } else if (curVolume < 0) {
            curVolume = 0;
        }
        // Flag 0 changes the volume without bringing up the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
        int volumePercent = (int) (curVolume * 1.0 / maxVolume * 100);
        String volume = volumePercent + "%";
        if (volumePercent == 0) {
            volume = "off";
        }
        controls.findView(R.id.app_video_volume_icon)
                .setImage(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp :
                        R.drawable.ic_volume_up_white_36dp);
        controls.findView(R.id.app_video_brightness_box).hide();
        controls.findView(R.id.app_video_volume_box).show();
        controls.findView(R.id.app_video_volume).setText(volume).show();
    }
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }



    /**
     * Chainable wrapper: findView stores the looked-up view as target and every other call acts on
     * that last target, so a chain must start with findView. When the id is not found, target is
     * null and the calls do nothing.
     */
    class ViewHelper {
        private final Activity activity;
        private View target;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (target != null) {
                target.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewHelper findView(int resourceId) {
            target = activity.findViewById(resourceId);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            // Views that are not TextViews ignore the text.
            if (target != null && target instanceof TextView) {
                ((TextView) target).setText(text);
            }
            return this;
        }

        public ViewHelper requestFocus() {
            if (target != null) {
                target.requestFocus();
            }
            return this;
        }

        public ViewHelper setImage(int imageRes) {
            // instanceof is false for null, so no separate null check is needed.
            if (target instanceof ImageView) {
                ((ImageView) target).setImageResource(imageRes);
            }
            return this;
        }

        public ViewHelper hide() {
            if (target != null) {
                target.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (target != null) {
                target.setVisibility(visibility);
            }
            return this;
        }

        /**
         * INVISIBLE keeps the view's layout space, unlike hide, which uses GONE.
         */
        public ViewHelper makeInvisible() {
            if (target != null) {
                target.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Maps libVLC player events to onStateChanged calls and, on Playing, either picks the first
     * tracks or reapplies saved delays; libVLC calls it through onEvent.
     */
    private class EventHandler implements MediaPlayer.EventListener {

        private WeakReference<VlcPlayer2> playerVlc;

        EventHandler(VlcPlayer2 playerVlc) {
            this.playerVlc = new WeakReference<>(playerVlc);
        }

        public void handleEvent(MediaPlayer.Event event) {

            switch (event.type) {


                // End of media takes the same path as an error, so media that ends goes through
                // the retry path like a failed one.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;

                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);
                    // Video is re-enabled and the title display set on every Playing event,
                    // including after a pause or retry.
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);


                    // A first start is a Playing event with no retry pending and time 0; only then
                    // are the first real audio and subtitle tracks chosen, saved and copied to the
                    // static arrays.
                    if(!isRetrying && mediaPlayer.getTime() == 0) {
                        MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTrackList = mediaPlayer.getSpuTracks();

                        if(audioTrackList != null){
                            for (MediaPlayer.TrackDescription track : audioTrackList) {
                                // Entries with id -1 are skipped; the first other track is
                                // selected and its id saved as a string under currentAudioTrack.
                                if(track.id  != -1 ) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack",
                                            Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        // Same rule for subtitles, with the id saved under currentSubtitleTrack.
                        if(spuTrackList != null){
                            for (MediaPlayer.TrackDescription spuTrack : spuTrackList) {
                                if(spuTrack.id  != -1 ) {
                                    mediaPlayer.setSpuTrack(spuTrack.id);
                                    subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack",
                                            Context.MODE_PRIVATE);
                                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(spuTrack.id));
                                    subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        audioTracks = mediaPlayer.getAudioTracks();
                        spuTracks = mediaPlayer.getSpuTracks();
                    }else{
                        // On a retry or any start past time 0, the saved audio and subtitle delays
                        // are reapplied, each defaulting to 0 when never saved.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay",
                                Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay",
                                Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    }

                    break;

                case MediaPlayer.Event.TimeChanged:
                    // Every time update goes through the stopped branch, which resets retryCount
                    // and shows the pause button, so steady playback keeps the retry budget full.
                    onStateChanged(stateStopped);
                    break;

                case MediaPlayer.Event.PositionChanged:
                    // Only raises the flag; it is not cleared here.
                    positionChanged = true;
                    break;

                case MediaPlayer.Event.Buffering:
                    // Shows the loading indicator, which stays until a Playing, TimeChanged or
                    // reset path hides it.
                    onStateChanged(stateLoading);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }
    }

    /**
     * Records the state and updates the controls; only the error state goes beyond the views, by
     * scheduling a retry or abandoning playback.
     */
    private void onStateChanged(int state) {
        currentState = state;
        if (state == stateError) {
            // The stream parameters are copied into finals so the delayed runnable can pass them
            // to play, which stores them again.
            final String mediaUrl = this.mediaUrl;
            final int startTime = this.startTime;
            final String mediaExtension = this.mediaExtension;
            final boolean keepFocus = this.keepFocus;
            // Example, with every retry failing in turn: errors one to five each schedule a retry
            // shown as 1/5 to 5/5; a sixth error before any Playing or TimeChanged event shows the
            // problem status and frees the player.
            if (retryCount >= maxRetries) {
                resetLoadingState();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                this.isRetrying = false;
            } else {
                this.isRetrying = true;
                // The retry has its own handler, so hiding the controls keeps it; releasePlayer
                // drops it, so a newly chosen stream is not replaced by the failed one.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Counted when the retry runs, not when it is scheduled, so the toast
                        // shows this attempt's number.
                        retryCount++;
                        resetLoadingState();
                        // Read from the failed player before play releases it, and saved as a
                        // string under currentSeekTime.
                        long millis = mediaPlayer.getTime();

                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(millis));
                        seekTimeEditor.apply();


                        AppUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                        // play releases the failed player first, then builds a new one for the
                        // same URL.
                        play(mediaUrl, startTime, mediaExtension, keepFocus);
                    }
                }, 3000);
            }
        } else if (state == stateLoading) {
            controls.findView(R.id.app_video_loading).show();
        } else if (state == statePlaying) {
            // A successful start restores the full retry budget.
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();

            if (keepFocus) {
                controls.findView(R.id.exo_pause).requestFocus();
            }
            controls.findView(R.id.app_video_loading).hide();
        } else if (state == stateStopped) {
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.app_video_loading).hide();
        } else if (state == statePaused) {
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_pause).hide();
            if (keepFocus) {
                controls.findView(R.id.exo_play).requestFocus();
            }
            // A pause also brings up the controls for controlsDelay milliseconds.
            showControls(controlsDelay);
        }
    }

    /**
     * Sends every touch on the video box to the gesture detector; play calls it after creating the
     * detector, replacing any earlier listener.
     */
    private void initTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    // Events the detector reports as handled stop here, so ACTION_UP reaches
                    // onGestureEnd only when the detector did not handle it.
                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    // Handle touch end actions.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onGestureEnd();
                            break;
                    }
                }
                // Returning false lets the view's own touch handling run as well.
                return false;
            }
        });
    }



    /**
     * Turns vertical swipes into volume or brightness changes and single taps into showing or
     * hiding controls. scrolling marks the first scroll after a down event, when direction and
     * side are fixed for the rest of the gesture.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean scrolling;
        private boolean rightSide;
        private boolean horizontalScroll;

        /**
         * Shadows the outer hideControls inside this class; controlsShown is cleared through
         * hideControlsNow.
         */
        public void hideControls(boolean now) {
            if (now || controlsShown) {
                setTimeVisible(false);
                controls.findView(R.id.app_video_top_box).hide();
                controls.findView(R.id.controls).hide();
                controls.findView(R.id.app_video_fullscreen).makeInvisible();
                controls.findView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        /**
         * Double taps are consumed with no action.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Arms the first-scroll check for the new gesture.
            scrolling = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean ret = false;
            if (e1 != null && e2 != null) {
                float oldX = e1.getX();
                // Positive when the finger is above where it went down; the total displacement,
                // not the per-event delta, drives the change.
                float y = e1.getY() - e2.getY();
                if (scrolling) {
                    // Direction is fixed from the first scroll's deltas; equal deltas count as
                    // horizontal, and horizontal swipes change nothing.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    // Right of the screen's middle, using the width read in play, means volume;
                    // otherwise brightness.
                    rightSide = oldX > screenWidth * 0.5f;
                    scrolling = false;
                }

                if (!horizontalScroll) {
                    // Example: an upward drag of 270 px on a 1080 px tall view gives 0.25, a
                    // quarter of the full range.
                    float percent = y / videoView.getHeight();
                    if (rightSide) {
                        adjustVolume(percent);

                    } else {
                        adjustBrightness(percent);
                    }
                }

                ret = super.onScroll(e1, e2, distanceX, distanceY);
            }
            return ret;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // When controlsShown is false, the top box's actual visibility decides whether the tap
            // hides the three layouts or calls showControls.
            if (controlsShown) {
                hideControls(false);
            } else {
                LinearLayout topBox = (LinearLayout) activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsLayout = (LinearLayout) activity.findViewById(R.id.controls);
                LinearLayout seekBarTimeLayout = (LinearLayout) activity.findViewById(R.id.ll_seekbar_time);

                if (topBox.getVisibility() == View.VISIBLE) {
                    topBox.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.GONE);
                    seekBarTimeLayout.setVisibility(View.GONE);
                } else {
                    showControls(controlsDelay);
                }

            }
            // The tap is always reported as handled.
            return true;
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars; a swipe shows them only briefly
     * before they hide again.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Clearing both bases makes the next swipe read the current volume and brightness again
     * instead of adding to stale values.
     */
    private void onGestureEnd() {
        volumeBase = -1;
        brightnessLevel = -1f;

        // Hide the volume and brightness boxes shortly after the gesture ends.
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the loading and status views and hides the time views and controls before a retry or
     * a give-up.
     */
    private void resetLoadingState() {
        controls.findView(R.id.app_video_loading).hide();
        controls.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsNow();
    }

    /**
     * Shows the pause button while playing and the play button otherwise, and gives the shown one
     * focus for key or remote navigation.
     */
    private void updatePlayPauseIcon() {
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


    /**
     * Shows the top box, controls and seek bar row, then schedules the hide after delayMillis.
     */
    public void showControls(int delayMillis) {
        controls.findView(R.id.app_video_top_box).show();
        controls.findView(R.id.controls).show();

        controls.findView(R.id.ll_seekbar_time).show();


        if (!seekBarEnabled) {
            setTimeVisible(true);
        }

        if (!fullscreenEnabled) {
            controls.findView(R.id.app_video_fullscreen).show();
        }
        // The controls hide delayMillis after being last shown. hideControlsNow removes this
        // runnable when the controls are hidden sooner.
        hideControlsHandler.removeCallbacksAndMessages(null);
        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, delayMillis);

        // Calls into mediaPlayer, so showControls needs play to have run.
        updatePlayPauseIcon();
    }

    /**
     * Maps mode 0 to 5 to libVLC scale and aspect ratio settings and sets the label; display shows
     * the label box for 3 seconds. Any other mode changes nothing but still shows the box when
     * display is set.
     */
    public void applyAspectRatio(int mode, boolean display) {
        // Decor view size stands in for the screen size in modes 1 and 2.
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();

        LinearLayout ll_aspect_ratio = (LinearLayout) activity.findViewById(R.id.ll_aspect_ratio);
        final TextView aspectRatioText = (TextView) activity.findViewById(R.id.app_aspect_ratio_text);

        switch (mode) {
            case 0: // Best Fit
                aspectRatioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                // Scale 0 lets libVLC fit the video to the window.
                mediaPlayer.setScale(0);

                break;
            case 1: // Crop
                // Crop scales so the video covers the screen. Example: 640x480 on 1920x1080 gives
                // scaleX 3.0 and scaleY 2.25; the screen is wider than 4:3, so 3.0 fills the width
                // and the top and bottom are cut.
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null) {
                    // Rotated video swaps width and height before the ratios are compared.
                    boolean verticalVideo = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoWidth = videoTrack.width;
                    int videoHeight = videoTrack.height;
                    if (verticalVideo) {
                        int temp = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = temp;
                    }
                    // Non-square pixels widen the width by the sample aspect ratio: 720 with 16/15
                    // becomes 768.
                    if (videoTrack.sarNum != videoTrack.sarDen) {
                        videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;
                    }

                    float scaleX = screenWidth / (float) videoWidth;
                    float scaleY = screenHeight / (float) videoHeight;
                    float scale;
                    if (((float) screenWidth / (float) screenHeight) >=
                            ((float) videoWidth / (float) videoHeight))
                        scale = scaleX;
                    else
                        scale = scaleY;
                    aspectRatioText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                    break;
                }
                // Without a video track the method returns here, so the label and box stay as they
                // were.
                return;
            case 2: // Stretch
                videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null) {
                    boolean verticalVideo = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forces the screen's own ratio, such as 1920:1080, swapped for rotated video,
                    // so the picture stretches to fill the screen.
                    String aspectRatio = verticalVideo ? screenHeight + ":" + screenWidth : screenWidth + ":" + screenHeight;
                    mediaPlayer.setAspectRatio(aspectRatio);
                    break;
                }
                return;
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

            case 5: // None
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size.
                mediaPlayer.setScale(1);
                break;

        }
        if (display){
            ll_aspect_ratio.setVisibility(View.VISIBLE);
            // Restarts the 3 second timer when the mode changes again while the box is up.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ll_aspect_ratio.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }


    public void setKeepFocus(Boolean keepFocus) {
        this.keepFocus = keepFocus;
    }

    public void setTitle(CharSequence title) {
        controls.findView(R.id.app_video_title).setText(title);
    }
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginEditor;

    /**
     * Starts clean each time: releasePlayer frees any previous player and cancels pending retries,
     * then a new library, player, surfaces, audio and gesture setup are built. An empty URL sets
     * everything up but plays nothing; any exception is caught and reported with a toast.
     */
    public void play(String mediaUrl, int startTime, String mediaExtension, boolean keepFocus) {
        releasePlayer();
        controls.findView(R.id.sfView).show();
        try {
            this.startTime = startTime;
            this.mediaExtension = mediaExtension;
            this.mediaUrl = mediaUrl;
            this.keepFocus = keepFocus;

            ArrayList<String> options = new ArrayList<>();
            // RTSP over TCP, HTTP reconnect and a 2000 ms network cache are passed to the new
            // library instance.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");



            libVlc = new LibVLC(activity, options);
            // Keeps the screen on while the video surface is shown.
            screenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);

            // The same listener object is attached to every new player.
            mediaPlayer.setEventListener(eventListener);


            subtitlesHolder = subtitlesView.getHolder();
            subtitlesHolder.setFormat(PixelFormat.RGBA_8888);
            // Places the subtitle surface above the video surface so subtitles draw over the
            // picture.
            subtitlesView.setZOrderMediaOverlay(true);
            subtitlesHolder.setFormat(PixelFormat.TRANSLUCENT);
            // surfaceChanged on this holder keeps the video output size in step with the subtitle
            // surface.
            subtitlesHolder.addCallback(surfaceCallback);

            vout = mediaPlayer.getVLCVout();
            vout.setVideoView(videoView);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Uses the view's current size, which is 0 if it has not been laid out yet.
            vout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayerVod", "view height: "+ videoView.getHeight()+" view width: "+videoView.getWidth());
            Log.d("NSTVlcPlayerVod", "display width: "+ displayMetrics.widthPixels+" display height: "+displayMetrics.heightPixels);

            vout.setSubtitlesView(subtitlesView);
            vout.addCallback(this);
            // Views must be set before attachViews, which binds them to the output.
            vout.attachViews();

            // Used by GestureListener to split the screen into brightness and volume halves.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "screen width: "+ screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // Upper bound for adjustVolume and its percent display.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            gestureDetector = new GestureDetector(activity, new GestureListener());
            initTouchListener();

            // A null URL makes equals throw, which ends in the error toast; only a non-empty URL
            // is played.
            if(!mediaUrl.equals(""))
                playSegment(mediaUrl, startTime, mediaExtension);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();

            Log.d("NSTVlcPlayerVod", "Error creating player");
        }
        delayHandler = new Handler();

        // Create a new instance of Runnable.
        delayRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        delayHandler.postDelayed(delayRunnable, 3000);
    }
    /**
     * Makes the subtitle surface visible before switching the track; needs a player from play.
     */
    public void setSubtitleTrack(int trackId) {
        subtitlesView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackId);
    }
    /**
     * Acts only when forced by now or when controlsShown is set; the fullscreen button is made
     * invisible rather than gone.
     */
    public void hideControls(boolean now) {
        if (now || controlsShown) {
            setTimeVisible(false);
            controls.findView(R.id.app_video_top_box).hide();
            controls.findView(R.id.controls).hide();

            controls.findView(R.id.app_video_fullscreen).makeInvisible();


            controls.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideControlsNow();
        }
    }

    /**
     * Also cancels the pending auto-hide from showControls, so a later show starts a fresh delay.
     */
    public void hideControlsNow() {
        controls.findView(R.id.app_video_top_box).hide();
        controls.findView(R.id.controls).hide();
        controls.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    /**
     * Shows or hides the current time, end time and seek bar together.
     */
    public void setTimeVisible(boolean visible) {
        controls.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }



    public void setAudioTrack(int trackId) {
        mediaPlayer.setAudioTrack(trackId);
    }


    /**
     * Steps through modes 0 to 5 and wraps: 5 goes to 6, which becomes 0. The mode is saved under
     * aspect_ratio in loginPrefs, which playSegment reads on the next play, then applied with the
     * label box shown.
     */
    public void cycleAspectRatio() {
        aspectMode = aspectMode + 1;
        loginPrefs = activity.getSharedPreferences(
                "loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        if(aspectMode == 6){
            aspectMode = 0;
        }
        loginEditor.putInt("aspect_ratio", aspectMode);
        loginEditor.apply();

        applyAspectRatio(aspectMode, true);
    }

    public void releasePlayer() {
        // The guard is on libVlc, which is set to null at the end, so a second call does nothing.
        // The player is stopped, the views detached and the player released before the library.
        retryHandler.removeCallbacksAndMessages(null);
        if (libVlc != null) {
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    /**
     * Registered on the subtitle surface in play; resizes the current video output when that
     * surface changes size, while create and destroy only log.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);

            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

}
