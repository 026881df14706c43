/*
 * Plays a timeshift (catch-up) recording from the saved server in a full-screen player. onCreate
 * reads login and format preferences and intent extras, builds the timeshift URL, binds the layout
 * views and wraps the surface and seek bar in a VideoPlayer. onResume starts that player, and
 * onStop saves the position and releases it. Touch clicks and remote keys both go through the same
 * cancel-hide, show-controls, schedule-hide sequence on controlsHandler, and forward/rewind
 * presses share seekOffsetMs between seekHandler and seekResetHandler. A popup built from the
 * player's track lists lets the user pick audio and subtitle tracks and shift their delays, saving
 * each choice to its own preferences file.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.view.player.VideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * onClick is the callback that routes user input here; the navigation, surface and file-chooser
 * callbacks return false or have no playback effect.
 */
public class NSTVLCPlayerArchiveActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback,
        View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    /**
     * Set to the activity itself in onCreate, so getSharedPreferences on it and on this open the
     * same files; it is also the context given to the popup and the file chooser.
     */
    public Context appContext;

    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsAlt;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingVideoPositionPrefsAlt;
    private SimpleDateFormat timeFormat;
    /**
     * Static, so all instances share it; each onCreate reassigns it before building timeFormat.
     */
    private static SharedPreferences timeFormatPrefs;
    LiveStreamDbHelper liveStreamDbHelper;
    private CatchupDbHelper catchupDbHelper;
    Handler handler;
    Handler controlsHandler;
    Handler seekResetHandler;
    Handler seekHandler;
    RecyclerView recyclerView;
    ProgressBar loaderProgressBar;
    ProgressBar progressBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    private PopupWindow trackPopup;

    LinearLayout appVideoStatusLayout;
    TextView appVideoStatusText;
    public LinearLayout seekBarTimeLayout;
    public RelativeLayout middleLayout;
    public boolean autoPlay = true;
    public long controlsDelayMs = 2500;
    public boolean enableAudio = true;
    /**
     * Passed both to VideoPlayer.startPlayback in onResume and to setStartPaused in
     * startPlayback().
     */
    public boolean useHardwareDecode = true;
    public boolean isLive = false;
    public boolean showOverlay = true;
    /**
     * Filled from the STREAM_STOP_TIME extra in onCreate; it is used in the URL path and is also
     * passed to startPlayback. A missing extra replaces the empty default with null.
     */
    private String streamStopTime = "";

    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    SurfaceView subtitlesSurface;
    TextView displayText;
    SeekBar vlcSeekBar;
    VideoPlayer vlcPlayer;
    /**
     * Copied from the OPENED_STREAM_ID extra (0 when absent) and passed to startPlayback on every
     * resume.
     */
    public int openedStreamId;
    /**
     * Built once in onCreate and reused by every onResume, so a restart after onStop reopens the
     * same timeshift URL.
     */
    public String streamUrl;

    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;

    boolean isPaused = false;
    /**
     * Pending forward/rewind offset in milliseconds, built up across quick presses and set back to
     * 0 once the seek is applied.
     */
    private int seekOffsetMs = 0;
    /**
     * Taken from the VIDEO_NUM extra (0 when absent) and shown before the title in the start
     * message.
     */
    private int videoNum = 0;

    /**
     * Read from the allowedFormat preferences and handed to VideoPlayer.startPlayback.
     */
    private String allowedFormat = "";
    private SharedPreferences.Editor seekTimeEditor;
    private SharedPreferences seekTimePrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        appContext = NSTVLCPlayerArchiveActivity.this;


        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Opens the same "loginPrefs" file as the line above, through appContext, which is this
        // activity.
        loginPrefsAlt = appContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = appContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();

        playingVideoPositionPrefsAlt = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingVideoPositionPrefsAlt.edit();

        // Missing credentials or server values default to empty strings, which leave empty
        // segments in the URL built below.
        final String savedUsername = loginPrefs.getString("username", "");
        final String savedPassword = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        final String savedURL = loginPrefs.getString("serverUrl", "");
        final String savedPort = loginPrefs.getString("serverPort", "");

        final int streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);


        String streamName = getIntent().getStringExtra("VIDEO_TITLE");
        String streamStartTime = getIntent().getStringExtra("STREAM_START_TIME");
        streamStopTime = getIntent().getStringExtra("STREAM_STOP_TIME");

        streamUrl = "http://" + savedURL + ":" + savedPort + "/timeshift/" + savedUsername + "/" + savedPassword + "/" + streamStopTime + "/" + streamStartTime + "/";


        liveStreamDbHelper = new LiveStreamDbHelper(this);
        catchupDbHelper = new CatchupDbHelper(appContext);

        // Each Handler binds to the main looper here. Using four separate handlers lets
        // removeCallbacksAndMessages(null) on one cancel only that kind of pending job: auto-hide,
        // seek apply, or overlay reset.
        handler = new Handler();
        controlsHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekBarTimeLayout = (LinearLayout) findViewById(R.id.ll_seekbar_time);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        loaderProgressBar = (ProgressBar) findViewById(R.id.pb_loader);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        noStreamText = (TextView) findViewById(R.id.tv_noStream);

        noRecordText = (TextView) findViewById(R.id.tv_no_record_found);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_toolbar);

        settingsLayout = (RelativeLayout) findViewById(R.id.rl_settings);
        skyLayout = (RelativeLayout) findViewById(R.id.rl_nst_player_sky_layout);
        vlcSeekBar = (SeekBar) findViewById(R.id.vlcSeekbar);

        surfaceView = (SurfaceView) findViewById(R.id.sfView);
        appVideoStatusLayout = (LinearLayout) findViewById(R.id.app_video_status);
        appVideoStatusText = (TextView) findViewById(R.id.app_video_status_text);
        subtitlesSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        seekOverlayLayout = (LinearLayout) findViewById(R.id.ll_seek_overlay);
        seekOverlayText = (TextView) findViewById(R.id.tv_seek_overlay);
        surfaceHolder = surfaceView.getHolder();

        // The player receives the surface, holder, message text, seek bar and subtitle surface. It
        // is only created here; playback begins in onResume.
        vlcPlayer = new VideoPlayer(this, surfaceView, surfaceHolder, displayText, vlcSeekBar, subtitlesSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();

        // The pattern comes from the timeFormat preferences; SimpleDateFormat throws
        // IllegalArgumentException if the stored pattern is malformed.
        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        final String timeFormatPattern = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatPattern);


        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        // Each control is wired only when the layout contains its id; otherwise the field stays
        // null.
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        // openedStreamId is assigned before onResume, which is the first place it is read.
        middleLayout = (RelativeLayout) findViewById(R.id.middle);
        openedStreamId = streamId;
        // Shows the number and title joined by a dash, e.g. videoNum 3 and title "News" give "3 -
        // News".
        vlcPlayer.showMessage(videoNum + " - " + streamName);

        // Resets the stored seek time to "0" on every open, so the saved position only reflects
        // this session once onStop writes the real time.
        seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }
    /**
     * Shows the three overlay groups: top box, control row and seek-bar time row. onBackPressed
     * and the OK key check the top box alone to decide whether the overlay is up.
     */
    public void showPlayerControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Queues a hide 7000 ms from now. Callers always cancel first, then show, then schedule, so at
     * most one hide is pending and every interaction restarts the window. Example: presses at 0 s
     * and 5 s hide the overlay at 12 s.
     */
    private void scheduleControlsHide() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelControlsHide() {
        // Passing null clears every runnable on controlsHandler; only hide jobs are posted to it.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps exactly one of play and pause visible. The focus calls after these helpers target the
     * button that was just made visible.
     */
    private void showPlayingState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPausedState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Enlarges a view by 7% over 150 ms when it gains focus and restores it on loss, so the D-pad
     * position shows on the track radio buttons it is attached to.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View focusedView;

        public FocusScaleListener(View focusedView) {
            this.focusedView = focusedView;
        }

        /**
         * scaleX and scaleY are animated by separate animators with the same duration, so they
         * grow in step.
         */
        private void animateScaleX(float scale) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(this.focusedView, "scaleX", scale);
            animation.setDuration(150);
            animation.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(this.focusedView, "scaleY", scale);
            animation.setDuration(150);
            animation.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", focusedView.getTag() + "");

                    animateScaleX(1.07f);
                    animateScaleY(1.07f);

            } else {
                animateScaleX(1.00f);
                animateScaleY(1.00f);
            }
        }
    }

    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        // The popup is built only while media is playing; when paused, the subtitle button just
        // refreshes the controls.
        if (vlcPlayer == null || vlcPlayer.mediaPlayer == null || !vlcPlayer.mediaPlayer.isPlaying()) {
            return;
        }
        RadioGroup subtitlePopUpRadioGroup = (RadioGroup) findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View popUpView = layoutInflater.inflate(R.layout.subtitle_layout, subtitlePopUpRadioGroup);
        // A focusable, full-screen popup, so D-pad keys go to its radio buttons rather than to the
        // player controls behind it.
        trackPopup = new PopupWindow(context);
        trackPopup.setContentView(popUpView);
        trackPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        trackPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        trackPopup.setFocusable(true);
        // After the popup closes, hideSystemUi runs again so the player returns to its full-screen
        // state.
        trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) {
                    vlcPlayer.hideSystemUi();
                }
            }
        });
        RelativeLayout subtitleLayout = (RelativeLayout) popUpView.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleRadioGroup = (RadioGroup) popUpView.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioGroup = (RadioGroup) popUpView.findViewById(R.id.audio_radio_group);
        noAudioTrackText = (TextView) popUpView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = (TextView) popUpView.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = popUpView.findViewById(R.id.audio_delay_plus);
        audioDelayText = (TextView) popUpView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = popUpView.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = popUpView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = (TextView) popUpView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = popUpView.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = (Button) popUpView.findViewById(R.id.bt_browse_subtitle);
        // The last chosen track ids are stored as strings and used below to pre-check the matching
        // radio button.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        final String currentSubTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        final String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");
        boolean subtitleTracksAvailable = false;
        boolean audioTracksAvailable = false;
        // Each track becomes a radio button whose view id is the track id, so the checked-change
        // callback receives the track id directly. Example: a track with id 2 yields button id 2,
        // and checking it calls setSubtitleTrack(2).
        if (vlcPlayer != null && vlcPlayer.subtitleTrackList != null && vlcPlayer.subtitleTrackList.length > 0) {
            for (int i = 0; i < vlcPlayer.subtitleTrackList.length; i++) {
                subtitleTracksAvailable = true;
                RadioButton subtitleRadioButton = new RadioButton(context);
                subtitleRadioButton.setText(vlcPlayer.subtitleTrackList[i].name);
                // Track id -1 ("disabled") is mapped to a placeholder view id
                if (vlcPlayer.subtitleTrackList[i].id == -1) {
                    subtitleRadioButton.setId(111111);
                } else {
                    subtitleRadioButton.setId(vlcPlayer.subtitleTrackList[i].id);
                }
                subtitleRadioButton.setTextSize(18);
                subtitleRadioButton.setTextColor(getResources().getColor(R.color.black));
                subtitleRadioButton.setPadding(20, 10, 0, 0);
                subtitleRadioButton.setOnFocusChangeListener(new NSTVLCPlayerArchiveActivity.FocusScaleListener(subtitleRadioButton));
                // Compares the stored string with the id as text, e.g. a stored "-1" checks the
                // disabled entry.
                if (currentSubTrack != null && currentSubTrack.equals(String.valueOf(vlcPlayer.subtitleTrackList[i].id))) {
                    subtitleRadioButton.setChecked(true);
                }
                // Buttons are added and pre-checked before the group's listener is attached
                // further down, so restoring the check does not switch tracks or close the popup.
                subtitleRadioGroup.addView(subtitleRadioButton);
            }
        }
        if (vlcPlayer != null && vlcPlayer.audioTrackList != null && vlcPlayer.audioTrackList.length > 0) {
            for (int i = 0; i < vlcPlayer.audioTrackList.length; i++) {
                audioTracksAvailable = true;
                RadioButton audioRadioButton = new RadioButton(context);
                audioRadioButton.setText(vlcPlayer.audioTrackList[i].name);
                // Track id -1 ("disabled") is mapped to a placeholder view id
                if (vlcPlayer.audioTrackList[i].id == -1) {
                    // The audio placeholder id differs from the subtitle one (1111111 versus
                    // 111111); the audio listener tests for this exact value.
                    audioRadioButton.setId(1111111);
                } else {
                    audioRadioButton.setId(vlcPlayer.audioTrackList[i].id);
                }
                audioRadioButton.setTextColor(getResources().getColor(R.color.black));
                audioRadioButton.setTextSize(18);
                audioRadioButton.setOnFocusChangeListener(new NSTVLCPlayerArchiveActivity.FocusScaleListener(audioRadioButton));
                if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(vlcPlayer.audioTrackList[i].id))) {
                    audioRadioButton.setChecked(true);
                }
                audioRadioGroup.addView(audioRadioButton);
            }
        }
        // Each "no track" text is shown only when its player list was null or empty, and hidden
        // otherwise.
        if (!subtitleTracksAvailable) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }
        if (!audioTracksAvailable) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }
        // Fills both delay labels from the player's current delays; as a side effect this also
        // writes them to preferences.
        updateDelayLabel("audio");
        updateDelayLabel("subtitle");
        // Each press shifts the delay by 50000 µs, which is 50 ms. Example: from 0, two plus
        // presses give 100000 µs and the label reads "100 ms".
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { adjustAudioDelay(50000); }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { adjustAudioDelay(-50000); }
        });
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { adjustSubtitleDelay(50000); }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { adjustSubtitleDelay(-50000); }
        });
        // Saves the chosen id and applies it, turning the placeholder back into -1. The popup
        // closes 500 ms later, so the new check stays visible until then.
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (id == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    vlcPlayer.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(id));
                    vlcPlayer.setSubtitleTrack(id);
                }
                subtitleTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackPopup.dismiss();
                    }
                }, 500);
            }
        });
        // Same flow as the subtitle group, with 1111111 as the disabled placeholder mapped to
        // track -1.
        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                audioTrackEditor = audioTrackPrefs.edit();
                if (id == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    vlcPlayer.setAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(id));
                    vlcPlayer.setAudioTrack(id);
                }
                audioTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackPopup.dismiss();
                    }
                }, 500);
            }
        });
        // A tap on the popup's outer layout closes it without changing any track.
        subtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackPopup.dismiss();
            }
        });
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { openFileChooser(); }
        });
        trackPopup.setBackgroundDrawable(new BitmapDrawable());
        // Gravity value 1 is CENTER_HORIZONTAL; with MATCH_PARENT width and height, the popup
        // covers the screen.
        trackPopup.showAtLocation(popUpView, 1, 0, 0);
    }

    // Delays are kept in microseconds; the label shows them in milliseconds
    private void updateDelayLabel(String delayType) {
        if (delayType.equals("audio")) {
            // Integer division truncates toward zero: 150000 µs reads "150 ms", -75000 reads "-75
            // ms" and 1500 reads "1 ms". The raw microsecond value is saved each time, so the
            // stored delay always matches the label.
            String currentAudioDelay = "" + (vlcPlayer.mediaPlayer.getAudioDelay() / 1000);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            String strCurrentAudioDelay = currentAudioDelay + " ms";
            audioDelayText.setText(strCurrentAudioDelay);
        } else if (delayType.equals("subtitle")) {
            String currentSubtitleDelay = "" + (vlcPlayer.mediaPlayer.getSpuDelay() / 1000);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            String strCurrentSubtitleDelay = currentSubtitleDelay + " ms";
            subtitleDelayText.setText(strCurrentSubtitleDelay);
        } else {
            // Any other type resets both labels to "0 ms" without changing the player's delays or
            // the stored values.
            String defaultDelay = "" + "0 ms";
            subtitleDelayText.setText(defaultDelay);
            audioDelayText.setText(defaultDelay);
        }
    }

    /**
     * Adds the delta to the player's current audio delay with no bounds, then refreshes and saves
     * the label. Example: 100000 plus -50000 gives 50000, shown as "50 ms".
     */
    public void adjustAudioDelay(long deltaMicro) {
        long newDelay = vlcPlayer.mediaPlayer.getAudioDelay() + deltaMicro;
        vlcPlayer.mediaPlayer.setAudioDelay(newDelay);
        updateDelayLabel("audio");
    }

    /**
     * Same as the audio version, but applies to the subtitle (SPU) delay.
     */
    public void adjustSubtitleDelay(long deltaMicro) {
        long newDelay = vlcPlayer.mediaPlayer.getSpuDelay() + deltaMicro;
        vlcPlayer.mediaPlayer.setSpuDelay(newDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * The chooser opens only when permission is already granted. A press that triggers the
     * permission request returns without opening it, so the user has to press browse again.
     */
    public void openFileChooser() {
        if (checkStoragePermission()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(appContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * Runtime permissions exist from API 23 (M); below that, the permission is treated as granted.
     * When it is denied, a request is made with code 1 and false is returned right away.
     */
    public boolean checkStoragePermission() {
        boolean hasPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                hasPermission = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.v("TAG", "Permission is granted");
            hasPermission = true;
        }
        return hasPermission;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onClick(View v) {
        // Play, pause, forward, rewind, subtitle and aspect ratio share one rule: when the
        // controls are hidden, the first press only reveals them, and the action runs only when
        // pressed while the controls are visible. Prev and next never do more than reveal the
        // controls.
        switch (v.getId()) {
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    // Starts playback and moves focus to pause, which showPlayingState has just
                    // made visible, so a second OK press pauses.
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPlayingState();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPausedState();
                        playButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_prev:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                break;
            case R.id.exo_next:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    // Seeking happens only while playing; when paused, a press just keeps the
                    // controls visible.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        // Accumulate repeated presses and seek once after a short pause
                        seekHandler.removeCallbacksAndMessages(null);
                        // Each press adds 10 s, shown as a signed label, e.g. two presses give
                        // "+20s". Negative totals carry their own minus sign, and zero reads "0s".
                        seekOffsetMs += 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Seek-bar progress is treated as seconds. Example: progress 120,
                                // max 3600 and an offset of 20000 ms give 140/3600 ≈ 0.039 as the
                                // new position. A result of 0 or below seeks to 0.0.
                                int newProgress = vlcPlayer.seekBar.getProgress() + (seekOffsetMs / 1000);
                                if (newProgress > 0) {
                                    vlcPlayer.mediaPlayer.setPosition((float) newProgress / vlcPlayer.seekBar.getMax());
                                } else {
                                    vlcPlayer.mediaPlayer.setPosition(0.0f);
                                }
                                // The offset is cleared as soon as the seek is applied; the
                                // overlay stays for 3 s unless another press restarts the 1 s wait
                                // first.
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        // Accumulate repeated presses and seek once after a short pause
                        seekHandler.removeCallbacksAndMessages(null);
                        // Subtracts 10 s per press. Example: progress 5 with one press gives -5,
                        // which falls into the branch that seeks to position 0.0.
                        seekOffsetMs -= 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int newProgress = vlcPlayer.seekBar.getProgress() + (seekOffsetMs / 1000);
                                if (newProgress > 0) {
                                    vlcPlayer.mediaPlayer.setPosition((float) newProgress / vlcPlayer.seekBar.getMax());
                                } else {
                                    vlcPlayer.mediaPlayer.setPosition(0.0f);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    // The popup builds itself only while playing; see showTrackPopup.
                    showTrackPopup(appContext);
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        // Cycles the aspect ratio only while playing; a press while paused just
                        // restarts the hide timer.
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flips a view between VISIBLE and GONE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        // Playback restarts on every resume, and onStop releases the player, so returning from the
        // background reopens the stream from the start of the URL.
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
            vlcPlayer.startPlayback(streamUrl, openedStreamId, allowedFormat, useHardwareDecode, streamStopTime);
            // Sets the player's seek, duration, retry and restore fields after startPlayback, so
            // each resume begins with a zero retry count and these flags reset.
            vlcPlayer.seekPending = true;
            vlcPlayer.durationApplied = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.restoring = false;
            // Hides the overlay first; startPlayback then shows it again with a fresh 7 s timer
            // and focus on the right button.
            hideControls();
            startPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (vlcPlayer != null) {
            // Saves the playback time in milliseconds as a string under currentSeekTime, then
            // releases the player. The mediaPlayer is read before release for this reason.
            long currentSeekTime = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentSeekTime));
            seekTimeEditor.apply();
            vlcPlayer.release();
        }
        super.onStop();
    }

    /**
     * Makes the surface fill its parent, hides the settings panel, applies setStartPaused with the
     * hardware-decode flag and shows the controls. Focus goes to pause when media is playing and
     * to play otherwise, so OK triggers the opposite action.
     */
    public void startPlayback() {
        vlcPlayer.hideSystemUi();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(videoParams);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setStartPaused(useHardwareDecode);
        cancelControlsHide();
        showPlayerControls();
        scheduleControlsHide();
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases the player here as well, for a destroy that happens while it is still held.
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Channel keys reveal the controls and then click next or prev, which only refreshes the
        // overlay. All other keys go to super, so back and volume keep their default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides the overlay; the next one leaves with the same fade used
        // on entry.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // True only for the first event of a key press; held keys produce repeats with a count
        // above zero.
        boolean firstClick = event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // OK toggles the overlay. When showing it, focus goes to pause or play depending
                // on the current state.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            // Left and right only restart the 7 s timer, without showing the controls, so moving
            // along a visible control row keeps it on screen.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            // Down and up reveal the controls and click prev or next.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
                // A first press while paused plays. Every other case pauses, including repeated
                // events while already paused.
                if (firstClick && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;
            // The controls are shown before the click, so the forward button sees them visible and
            // seeks at once rather than only revealing the overlay.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            // Same as fast forward: the controls are made visible first, so the rewind click
            // subtracts 10 s right away.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();
                showPlayerControls();
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
                break;
            // Acts only when not already playing, so a second play key does nothing.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (firstClick && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            // Stop is handled the same as pause; the stream stays loaded and can be resumed with
            // play.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (firstClick && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }
                break;
            default:
                // Keys not listed fall through to the default handling, whose result is returned.
                consumed = super.onKeyUp(keyCode, event);
                break;
        }
        return consumed;
    }
}
