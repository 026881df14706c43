/*
 * Plays the episodes of one series in a VLC-backed player, picking the starting episode from an
 * episode list and stream id passed in the launching intent. onResume hands the chosen episode to
 * VlcPlayer3.startPlayback, using a base URL built in onCreate from saved login values plus the
 * episode id and container extension. Remote keys are translated into clicks on the same on-screen
 * buttons that onClick handles, so both paths share one set of rules: when the controls are
 * hidden, the first press only reveals them, and a 7 second timer hides them again. Next and
 * previous wrap around the list and start the new stream after a 1.5 second pause, while rewind
 * and fast-forward gather 10 second steps for one second before seeking once. The current episode
 * id, its list index, the last playback time, and the chosen tracks and delays are all kept in
 * SharedPreferences files.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.series.Episode;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every control button and as the file chooser callback; its
 * navigation, surface and chooser-dismiss callbacks do no work in the code shown.
 */
public class NSTVLCPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {
    public LinearLayout seekbarTimeLayout;
    private static SharedPreferences timeFormatPrefs;
    public Context appContext;
    ProgressBar progressBar;
    LiveStreamDbHelper contentLoader;
    RecyclerView recyclerView;
    ProgressBar loadingBar;
    Toolbar toolbar;
    TextView noStreamText, noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout, skyLayout;
    public RelativeLayout middleLayout;
    public View playButton, pauseButton, nextButton, prevButton, rewindButton, forwardButton, subtitleButton, audioButton,
            aspectRatioButton, listButton;
    /**
     * Flags read or written by this activity; playWhenReady is passed both to startPlayback and to
     * setAutoPlay, so it decides whether each started episode begins playing at once.
     */
    public boolean ready = true;
    public String baseUrl;
    public long hideDelay = 2500;
    public boolean controlsEnabled = true;
    public boolean playWhenReady = true;
    /**
     * Set to true each time next or previous switches episodes.
     */
    public boolean skipping = false;
    public boolean enabled = true;
    boolean pending = false;


    /**
     * Id of the episode most recently started or queued, parsed from Episode.getId(), so it
     * matches the id used to build the stream address.
     */
    public int currentVideoId;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    VlcPlayer3 vlcPlayer;
    SeekBar seekBar;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;

    SurfaceHolder surfaceHolder;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    /**
     * All four handlers are created in onCreate on the main thread, so their runnables run on the
     * UI thread. switchHandler delays episode starts, hideHandler hides the controls, seekHandler
     * delays seeks, and seekResetHandler hides the seek overlay.
     */
    Handler switchHandler, hideHandler, seekResetHandler, seekHandler;

    // Seek feature vars
    private int seekOffsetMs = 0;

    /**
     * lastStreamId comes from the VIDEO_NUM extra and openedStreamId from OPENED_STREAM_ID; both
     * default to 0 and both are overwritten with the new episode id on every next or previous
     * press.
     */
    private int lastStreamId = 0;
    /**
     * Because next and previous update openedStreamId, a later onResume restarts the episode that
     * was switched to rather than the one first opened.
     */
    private int openedStreamId = -1;


    /**
     * Linear search by numeric id. With ids "101", "102", "103" and streamId 102 it returns 1. If
     * no id matches, for example streamId 999, it returns 0, so the first episode plays. An id
     * that is not a decimal integer makes Integer.parseInt throw NumberFormatException out of this
     * method.
     */
    private int findEpisodeIndex(List<Episode> list, int streamId) {
        for (int i = 0; i < list.size(); i++) {
            if (Integer.parseInt(list.get(i).getId()) == streamId)
                return i;
        }
        return 0; // fallback: first episode
    }

    private ArrayList<String> pendingNames = new ArrayList<>();
    /**
     * Replaced in onCreate by the EPISODES intent extra, which is null when the extra is absent;
     * onResume and the next and previous paths check for null before indexing.
     */
    private List<Episode> episodes = new ArrayList<>();

    /**
     * Starts the episode matching openedStreamId, or the first episode when none matches. It
     * records the list index on the player, saves the episode id and index to their preference
     * files, shows "id - title" as the status, starts the stream and resets the player's retry and
     * duration flags for the new stream. An empty or null list returns before any of this, leaving
     * the player untouched.
     */
    private void playEpisode(List<Episode> series, int openedStreamId) {
        if (series == null || series.size() <= 0) {
            return;
        }
        int i = findEpisodeIndex(series, openedStreamId);
        String episodeName = series.get(i).getTitle();
        String episodeNum = series.get(i).getId();
        int episodeId = Integer.parseInt(series.get(i).getId());
        String extension = series.get(i).getContainerExtension();

        // The index is stored on the player first because playNext and playPrevious step from
        // vlcPlayer.getPlayingPosition().
        vlcPlayer.setPlayingPosition(i);

        if (videoEditor != null) {
            videoEditor.putString("currentlyPlayingVideo", String.valueOf(series.get(i).getId()));
            videoEditor.apply();
        }

        if (positionEditor != null) {
            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(i));
            positionEditor.apply();
        }

        currentVideoId = episodeId;
        vlcPlayer.showStatus(episodeNum + " - " + episodeName);
        vlcPlayer.startPlayback(baseUrl, episodeId, extension, playWhenReady);
        // Set true here, while the next and previous paths set it false, so this flag differs only
        // for the episode opened on resume.
        vlcPlayer.restoreSeekPending = true;
        vlcPlayer.durationKnown = false;
        vlcPlayer.retryCount = 0;
        vlcPlayer.retrying = false;
        hideControls();
    }

    /**
     * Removes every pending message on hideHandler, so a later scheduleAutoHide restarts the 7
     * second countdown rather than adding a second one.
     */
    private void cancelAutoHide() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the pause button while playing; showPauseState below is its mirror. Exactly one of the
     * two is visible afterwards.
     */
    private void showPlayState() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPauseState() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    private SharedPreferences loginPrefs;
    private SharedPreferences appLoginPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences videoPrefs;
    private SharedPreferences positionPrefs;
    /**
     * Both editors are created once in onCreate and reused for every episode switch; each write
     * ends in apply(), which saves in the background.
     */
    private SharedPreferences.Editor videoEditor;
    private SharedPreferences.Editor positionEditor;
    private ArrayList<Category> channelList;
    private ArrayList<Category> movieList;
    private ArrayList<Category> seriesList;
    private ArrayList<LiveStream> liveCategories;
    private ArrayList<LiveStream> vodCategories;
    private ArrayList<LiveStream> seriesCategories;
    private ArrayList<LiveStream> recentCategories;
    private ArrayList<LiveStream> favouriteCategories;
    private SimpleDateFormat timeFormatter;
    private CatchupDbHelper episodeStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        appContext = this;

        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        appLoginPrefs = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);

        // The episode id and its list index go to two separate preference files, each using the
        // file name as its key.
        videoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        videoEditor = videoPrefs.edit();

        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();


        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // Both extras default to 0 when missing; with no episode id equal to 0, findEpisodeIndex
        // then falls back to index 0.
        openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        lastStreamId = getIntent().getIntExtra("VIDEO_NUM", 0);

        // Unchecked cast of a Serializable extra; a missing extra yields null, which onResume
        // reports through showNoChannelFound.
        episodes = (List<Episode>) getIntent().getSerializableExtra("EPISODES");

        // Stream address prefix: scheme, server and port from login preferences, then the series
        // path and the username and password, each followed by a slash; VlcPlayer3.startPlayback
        // receives it together with the episode id and extension.
        baseUrl = "http://" + serverUrl + ":" + serverPort + "/series/" + username + "/" + password + "/";

        contentLoader = new LiveStreamDbHelper(this);
        episodeStore = new CatchupDbHelper(appContext);

        switchHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loadingBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);

        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The player gets the video surface, its holder, the display text, the seek bar and the
        // subtitle surface, so it drives those views directly, and this activity never updates the
        // seek bar itself.
        vlcPlayer = new VlcPlayer3(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        // Gives the app bar focus at start so remote navigation has a starting point before any
        // control is focused.
        appBar.requestFocusFromTouch();

        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        prevButton = findViewById(R.id.exo_prev);
        nextButton = findViewById(R.id.exo_next);
        forwardButton = findViewById(R.id.exo_ffwd);
        rewindButton = findViewById(R.id.exo_rew);
        listButton = findViewById(R.id.btn_list);
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        subtitleButton = findViewById(R.id.exo_subtitle);
        audioButton = findViewById(R.id.vlc_exo_audio);

        // Each listener is attached only when the view exists, so a layout without one of these
        // buttons does not cause a NullPointerException here.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }

        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }

        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }


        middleLayout = findViewById(R.id.middle);

        channelList = new ArrayList<>();
        movieList = new ArrayList<>();
        seriesList = new ArrayList<>();

        liveCategories = new ArrayList<>();
        vodCategories = new ArrayList<>();
        seriesCategories = new ArrayList<>();
        recentCategories = new ArrayList<>();
        favouriteCategories = new ArrayList<>();


        // Clears the stored playback time at every creation, so a new instance starts with "0"
        // until onStop writes a real position.
        seekPrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();

    }


    /**
     * Playback starts here instead of in onCreate because onStop releases the player; every return
     * to the foreground therefore restarts the current episode through playEpisode. resumePlayback
     * then shows the controls and sets focus in both cases, including when no episode exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.setImmersiveMode();
            if (episodes == null || episodes.size() == 0) {
                showNoChannelFound();
            } else {

                playEpisode(episodes, openedStreamId);
            }
            resumePlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the current playback time as a string in milliseconds, as reported by the libVLC media
     * player, before releasing the player. Only a stop with a live media player writes it;
     * onCreate and onBackPressed overwrite it with "0".
     */
    @Override
    protected void onStop() {
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null) {
            long seekTime = vlcPlayer.mediaPlayer.getTime();
            seekPrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(seekTime));
            seekEditor.apply();
            vlcPlayer.release();
        }
        super.onStop();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
    }

    /**
     * Returns true only when read access to external storage is already granted. Otherwise it asks
     * the user with request code 1 and returns false, so the caller does nothing on that tap.
     * Below API level 23 the permission comes with installation, so it is reported as granted.
     */
    public boolean checkStoragePermission() {
        boolean granted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                granted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                granted = false;

            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            granted = true;
        }
        return granted;
    }

    /**
     * Replaces the video area with the "no channel found" status text and hides the controls;
     * onResume uses it when the episode list is null or empty.
     */
    public void showNoChannelFound() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Channel up and down map to next and previous. showControls runs before performClick because
     * onClick only switches episodes when the controls are already visible; without it, a press
     * while hidden would only reveal them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Key-up handling for the remote. Up and down switch episodes, left and right only restart the
     * hide timer, center and enter toggle the controls, and media keys drive play, pause and
     * seeking.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // with no episode found there is no player for the keys
        if (vlcPlayer.mediaPlayer == null) {
            return super.onKeyUp(keyCode, event);
        }
        boolean handled = true;
        // A repeat count of 0 marks the first event of a press; repeated events of a held key
        // change the play/pause branch below.
        boolean firstPress = (event.getRepeatCount() == 0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The top box is used as the marker for all controls being shown, since
                // showControls and hideControls always change it together with the rest.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Focus goes to whichever of pause or play is currently visible, so the next
                    // center press acts on the right button.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus(); // Focus play when paused
                    }
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // On a first press this toggles by current state: playing pauses, paused plays.
                // Any repeated event always pauses, whatever the state.
                if (firstPress && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPauseState();
                    playButton.requestFocus();
                } else if (firstPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayState();
                    pauseButton.requestFocus();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPauseState();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause act only on a first press while playing; otherwise they are
                // consumed and nothing happens.
                if (firstPress && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPauseState();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play acts only on a first press while paused, so holding the key does not
                // restart playback repeatedly.
                if (firstPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.play();
                    showPlayState();
                    pauseButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                // Routed through the rewind button so the key gets the same 10 second step, delay
                // and overlay; showControls first lets onClick's visibility check pass.
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    private PopupWindow subtitlePopup;
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleEditor, audioEditor, audioDelayEditor, subtitleDelayEditor;
    TextView noAudioTrackText, noSubtitleTrackText, audioDelayText, subtitleDelayText;
    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;


    /**
     * Builds a full-screen popup listing the subtitle and audio tracks reported by the player,
     * marks the saved choices, and offers delay buttons and a subtitle file browser. Picking a
     * track applies it, saves it, and closes the popup half a second later. It opens only while
     * media is actually playing.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        // Track lists and delays are read from the live media player, so a paused or missing
        // player shows nothing.
        if (vlcPlayer == null || vlcPlayer.mediaPlayer == null || !vlcPlayer.mediaPlayer.isPlaying()) {
            return;
        }

        RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        // The layout is inflated into whatever view the activity layout holds under this radio
        // group id; the popup content is the view returned by inflate.
        View popuplayout = inflater.inflate(R.layout.subtitle_layout, radioGroup);

        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(popuplayout);
        subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // A focusable popup takes key events, so the remote can move between the track buttons and
        // the delay buttons.
        subtitlePopup.setFocusable(true);
        // Leaving the popup brings immersive mode back on, in case the popup let the system bars
        // show again.
        subtitlePopup.setOnDismissListener(() -> {
            if (vlcPlayer != null) {
                vlcPlayer.setImmersiveMode();
            }
        });

        RelativeLayout layout = popuplayout.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleRadioGroup = popuplayout.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioGroup = popuplayout.findViewById(R.id.audio_radio_group);
        noAudioTrackText = popuplayout.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = popuplayout.findViewById(R.id.tv_no_subtitle_track);

        audioDelayPlus = popuplayout.findViewById(R.id.audio_delay_plus);
        audioDelayText = popuplayout.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = popuplayout.findViewById(R.id.audio_delay_minus);

        subtitleDelayPlus = popuplayout.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = popuplayout.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = popuplayout.findViewById(R.id.subtitle_delay_minus);

        browseSubtitleButton = popuplayout.findViewById(R.id.bt_browse_subtitle);

        // The saved choices are stored as the track id in text form, "-1" included, and are
        // compared as strings below.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        boolean subtitleTrackAvailable = false;
        boolean audioTrackAvailable = false;

        // One radio button per subtitle track, labelled with its name and using the track id as
        // the view id. Each button is checked here before the group gets its listener, so
        // restoring the saved choice does not re-apply the track or write preferences again.
        if (vlcPlayer != null && vlcPlayer.spuTracks != null && vlcPlayer.spuTracks.length > 0) {
            for (int i = 0; i < vlcPlayer.spuTracks.length; i++) {
                subtitleTrackAvailable = true;
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(vlcPlayer.spuTracks[i].name);
                // A view id of -1 equals View.NO_ID, which a RadioGroup cannot track as a checked
                // id, so track -1 gets the fixed id 111111 instead; the check listener maps it
                // back to -1.
                if (vlcPlayer.spuTracks[i].id == -1) {
                    radioButton.setId(111111);
                } else {
                    radioButton.setId(vlcPlayer.spuTracks[i].id);
                }
                radioButton.setTextSize(18);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20, 10, 0, 0);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(vlcPlayer.spuTracks[i].id))) {
                    radioButton.setChecked(true);
                }
                subtitleRadioGroup.addView(radioButton);
            }
        }

        if (vlcPlayer != null && vlcPlayer.audioTracks != null && vlcPlayer.audioTracks.length > 0) {
            for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                audioTrackAvailable = true;
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(vlcPlayer.audioTracks[i].name);
                // Same substitution for audio, with 1111111 standing for track -1, distinct from
                // the subtitle value.
                if (vlcPlayer.audioTracks[i].id == -1) {
                    radioButton.setId(1111111);
                } else {
                    radioButton.setId(vlcPlayer.audioTracks[i].id);
                }
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                    radioButton.setChecked(true);
                }
                audioRadioGroup.addView(radioButton);
            }
        }

        // Shows the "no track" text for a list that received no buttons; the text views are
        // checked for null because the inflated layout may not contain them.
        if (!subtitleTrackAvailable) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (!audioTrackAvailable) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }


        // Shows the current delays as soon as the popup opens; this also writes them to
        // preferences.
        updateDelayText("audio");
        updateDelayText("subtitle");

        // Each tap moves the delay by 50000 of libVLC's microsecond units, that is 50 ms. From 0,
        // one plus gives 50000 and the label reads "50 ms"; two minus taps from 0 give -100000 and
        // "-100 ms".
        audioDelayPlus.setOnClickListener(view -> adjustAudioDelay(50000L));
        audioDelayMinus.setOnClickListener(view -> adjustAudioDelay(-50000L));
        subtitleDelayPlus.setOnClickListener(view -> adjustSubtitleDelay(50000L));
        subtitleDelayMinus.setOnClickListener(view -> adjustSubtitleDelay(-50000L));

        subtitleRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            subtitleEditor = subtitleTrackPrefs.edit();
            // 111111 is the button id used for track id -1
            if (checkedId == 111111) {
                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                vlcPlayer.setSubtitleTrack(-1);
            } else {
                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                vlcPlayer.setSubtitleTrack(checkedId);
            }
            subtitleEditor.apply();
            // The half-second delay before dismissing lets the new check mark show before the
            // popup closes.
            new Handler().postDelayed(() -> subtitlePopup.dismiss(), 500);
        });

        audioRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            audioEditor = audioTrackPrefs.edit();
            // 1111111 is the button id used for track id -1
            if (checkedId == 1111111) {
                audioEditor.putString("currentAudioTrack", String.valueOf(-1));
                vlcPlayer.setAudioTrack(-1);
            } else {
                audioEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                vlcPlayer.setAudioTrack(checkedId);
            }
            audioEditor.apply();
            new Handler().postDelayed(() -> subtitlePopup.dismiss(), 500);
        });

        // Tapping the background layout outside the lists closes the popup without changing
        // anything.
        layout.setOnClickListener(view -> subtitlePopup.dismiss());

        browseSubtitleButton.setOnClickListener(view -> openFileChooser());

        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        // Shown centered horizontally over the whole screen, since width and height were set to
        // match the parent.
        subtitlePopup.showAtLocation(popuplayout, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Reads the current delay from the media player, saves the raw microsecond value under the
     * matching preference file, and shows it divided by 1000 as milliseconds. For example, 150000
     * is saved as "150000" and shown as "150 ms". Any type other than "audio" or "subtitle" sets
     * both labels to "0 ms" without touching the player or preferences.
     */
    private void updateDelayText(String type) {
        if (type.equals("audio")) {
            String audioDelayString = "" + (vlcPlayer.mediaPlayer.getAudioDelay() / 1000);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(audioDelayString + " ms");
        } else if (type.equals("subtitle")) {
            String subtitleDelayString = "" + (vlcPlayer.mediaPlayer.getSpuDelay() / 1000);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(subtitleDelayString + " ms");
        } else {
            String defaultDelay = "0 ms";
            subtitleDelayText.setText(defaultDelay);
            audioDelayText.setText(defaultDelay);
        }
    }

    /**
     * Adds the offset to the current audio delay, not to a stored value, so repeated taps
     * accumulate; the label and preference are then refreshed from the player.
     */
    public void adjustAudioDelay(long offset) {
        long currentDelay = vlcPlayer.mediaPlayer.getAudioDelay() + offset;
        vlcPlayer.mediaPlayer.setAudioDelay(currentDelay);
        updateDelayText("audio");
    }

    /**
     * Same as adjustAudioDelay but for the subtitle track delay.
     */
    public void adjustSubtitleDelay(long offset) {
        long currentDelay = vlcPlayer.mediaPlayer.getSpuDelay() + offset;
        vlcPlayer.mediaPlayer.setSpuDelay(currentDelay);
        updateDelayText("subtitle");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPlayState();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPauseState();
                        playButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // Clearing switchHandler drops a start queued by an earlier press, so
                        // several quick presses start only the last chosen episode.
                        switchHandler.removeCallbacksAndMessages(null);
                        this.skipping = true;
                        // playNext moves the stored position first; the index read right after is
                        // therefore the new episode, wrapping from the last to the first.
                        playNext();

                        final int index = vlcPlayer.getPlayingPosition();

                        // The index is checked against the list size before use; a null list skips
                        // the status, start and preference updates, but the position has already
                        // moved.
                        if (episodes != null && index <= episodes.size() - 1) {
                            String episodeName = episodes.get(index).getTitle();
                            String episodeNum = episodes.get(index).getId();
                            lastStreamId = Integer.parseInt(episodeNum);
                            openedStreamId = Integer.parseInt(episodeNum);

                            vlcPlayer.showStatus(episodeNum + " - " + episodeName);

                            // The stream starts 1.5 seconds after the press, while the status text
                            // shows the new "id - title" at once, so the user can keep stepping
                            // before anything loads.
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.startPlayback(baseUrl, Integer.parseInt(episodes.get(index).getId()), episodes.get(index).getContainerExtension(), playWhenReady);
                                    // False here, unlike playEpisode, for an episode reached by
                                    // next or previous.
                                    vlcPlayer.restoreSeekPending = false;
                                    vlcPlayer.durationKnown = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                            // Id and index are saved at press time, before the delayed start has
                            // run.
                            currentVideoId = Integer.parseInt(episodes.get(index).getId());
                            if (videoEditor != null) {
                                videoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(index).getId()));
                                videoEditor.apply();
                            }

                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                positionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        // Mirror of the next branch, using playPrevious, which wraps from the
                        // first episode to the last.
                        playPrevious();
                        this.skipping = true;
                        final int index = vlcPlayer.getPlayingPosition();

                        if (episodes != null && index <= episodes.size() - 1) {

                            String episodeNum = episodes.get(index).getId();
                            String episodeName = episodes.get(index).getTitle();
                            lastStreamId = Integer.parseInt(episodeNum);
                            openedStreamId = Integer.parseInt(episodeNum);

                            vlcPlayer.showStatus(episodeNum + " - " + episodeName);

                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.startPlayback(baseUrl, Integer.parseInt(episodes.get(index).getId()), episodes.get(index).getContainerExtension(), playWhenReady);
                                    vlcPlayer.restoreSeekPending = false;
                                    vlcPlayer.durationKnown = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);


                            currentVideoId = Integer.parseInt(episodes.get(index).getId());
                            if (videoEditor != null) {
                                videoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(index).getId()));
                                videoEditor.apply();
                            }

                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                positionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Seeking works only while playing; a paused player ignores rewind and
                    // fast-forward.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // Each press moves the pending offset by 10 seconds and cancels the
                        // pending seek, so presses within a second of each other add up into one
                        // seek. For example, two fast-forward presses followed by a rewind leave
                        // +10000 and the overlay shows "+10s".
                        seekOffsetMs -= 10000;
                        // Integer division is exact because the offset is always a multiple of
                        // 10000; negative values already carry their minus sign, as in "-20s".
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        // One second after the last press the combined offset is applied and
                        // cleared; a second handler hides the overlay 3 seconds later unless
                        // another seek replaces it.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps at the start: at 5000 ms with an offset of -20000 the
                                // target would be -15000, so the time is set to 0.
                                if (vlcPlayer.mediaPlayer.getTime() + seekOffsetMs > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffsetMs);
                                } else {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // Same gathering as rewind, 10 seconds per press; three fast presses show
                        // "+30s" and then seek once by 30000 ms.
                        seekOffsetMs += 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the gathered forward offset to the current time with no
                                // clamp at the end of the stream.
                                vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffsetMs);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Aspect ratio cycles only while playing; the order of ratios is defined by
                    // VlcPlayer3.cycleAspectRatio.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // The popup itself returns at once unless media is playing.
                    showTrackPopup(appContext);
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.btn_list:
                // Shows the app bar when it is gone and hides it when visible, then gives it
                // focus.
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides the controls after 7 seconds. Callers run cancelAutoHide first, since each call posts
     * a new runnable and older ones would otherwise still fire.
     */
    private void scheduleAutoHide() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Shows and hides the same three views together, so any one of them can stand for the controls
     * being visible.
     */
    public void showControls() {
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
     * Steps back one position, wrapping from 0 to the last index; with 5 episodes, position 0
     * becomes 4 and position 3 becomes 2.
     */
    private void playPrevious() {
        int index = vlcPlayer.getPlayingPosition();
        if (index == 0) {
            vlcPlayer.setPlayingPosition(episodes.size() - 1);
        } else {
            index--;
            vlcPlayer.setPlayingPosition(index);
        }
    }

    /**
     * Steps forward one position, wrapping from the last index to 0; with 5 episodes, position 4
     * becomes 0.
     */
    private void playNext() {
        int index = vlcPlayer.getPlayingPosition();
        if (index == episodes.size() - 1) {
            vlcPlayer.setPlayingPosition(0);
        } else {
            index++;
            vlcPlayer.setPlayingPosition(index);
        }
    }

    /**
     * Enlarges a focused view by 7 percent on both axes over 150 ms and returns it to normal size
     * when focus leaves, so remote users can see which track button is selected.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        /**
         * Animates only the given axis from the view's current scale to the target, so losing
         * focus mid-animation shrinks it smoothly from wherever it had reached.
         */
        private void animateScaleX(float scale) {
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scale);
            scaleXAnimator.setDuration(150);
            scaleXAnimator.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scale);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Logs the view's tag, then scales up on focus and back to 1 on loss.
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }

    /**
     * Opens a file chooser at the external storage root only if read permission is already
     * granted; otherwise the permission request from checkStoragePermission is the only effect of
     * this tap.
     */
    public void openFileChooser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(appContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    /**
     * The saved playback time is reset to "0" on every back press, including one that only hides
     * the controls. Back first closes the controls if they are showing; only a press with the
     * controls hidden leaves the activity with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (appContext != null) {
            seekPrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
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

    /**
     * Switches only between GONE and VISIBLE; a view that is INVISIBLE is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares the screen after onResume picks the episode: immersive mode, a full-size video
     * surface, the settings panel hidden and auto-play set from playWhenReady. It then shows the
     * controls with a fresh 7 second timer and focuses pause when playing, or play otherwise, so
     * the first center press acts on the visible button.
     */
    public void resumePlayback() {
        vlcPlayer.setImmersiveMode();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Makes the video surface fill its parent frame, whatever size it was given before.
        videoSurface.setLayoutParams(params);

        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setAutoPlay(playWhenReady);

        cancelAutoHide();
        showControls();
        scheduleAutoHide();

        // The media player is checked for null here because a missing or empty episode list never
        // starts one.
        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }
}
