/*
 * Plays a list of movie streams full-screen through VlcPlayer3 and drives its on-screen controls
 * from remote keys and clicks. onCreate reads the login preferences to build the base stream URL,
 * looks up the views, creates the player and loads the playlist from the database. onResume then
 * starts the entry whose number matches the VIDEO_NUM extra. Next and previous wrap around the
 * playlist, show the title at once and start playback 1500 ms later, while the seek buttons add up
 * 10 s steps and apply them 1 s after the last press. The playing stream id, list position, seek
 * time, chosen tracks and delays are written to SharedPreferences, and the controls hide
 * themselves 7 s after the last interaction.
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
import android.util.Log;
import android.view.Gravity;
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

import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    public boolean autoPlayEnabled = true;
    public long displayDurationMs = 2500;
    public boolean resumeOnStart = true;
    /**
     * Passed to startPlayback on every start and to setAutoPlay in resumePlayback.
     */
    public boolean playOnLoad = true;
    /**
     * Set to true whenever next or previous is pressed.
     */
    public boolean channelSwitching = false;
    public boolean loopEnabled = true;
    /**
     * Looked up in onCreate; a view is null when the layout has no matching id, which is why each
     * listener is only registered after a null check.
     */
    public View playButton, pauseButton, nextButton, prevButton, rewindButton, ffwdButton, listButton, aspectRatioButton, subtitleButton, audioButton;
    public LinearLayout seekbarTimeLayout;
    SurfaceView videoSurface;
    SurfaceHolder surfaceHolder;
    TextView videoStatusText;
    LiveStreamDbHelper databaseHelper;
    /**
     * Holds the delayed start for next or previous; it is cleared before each new switch, so
     * within 1500 ms only the last press starts a stream.
     */
    Handler channelSwitchHandler;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    VlcPlayer3 playerManager;
    LinearLayout videoStatusLayout;
    SurfaceView subtitlesSurface;
    TextView txtDisplay;
    SeekBar seekBar;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    /**
     * Only ever holds the single 7 s hide runnable posted by scheduleHideControls, so clearing it
     * cancels exactly that timer.
     */
    Handler hideControlsHandler;
    /**
     * Hides the seek overlay 3 s after a pending seek has been applied.
     */
    Handler seekResetHandler;
    /**
     * Holds the pending seek, which runs 1 s after the last rewind or fast-forward press.
     */
    Handler seekHandler;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    ProgressBar loaderProgressBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    public RelativeLayout middleLayout;
    boolean isFullscreen = false;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences.Editor seekTimeEditor;
    private SharedPreferences seekTimePrefs;
    /**
     * Jump in milliseconds that is still waiting to be applied. For example, three fast-forward
     * presses within 1 s give 30000, the overlay shows "+30s", and the player seeks once.
     */
    private int seekOffsetMs = 0;
    public Context appContext;
    private CatchupDbHelper favouritesDb;
    private SharedPreferences loginPrefs, loginPrefsAlt, allowedFormatPrefs;
    private SharedPreferences playingVideoPrefs, playingPositionPrefs, subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    /**
     * Holds a stream's num value, not a list position. It comes from VIDEO_NUM and is replaced
     * after each switch, and onResume resolves it back to a position through findStreamIndex.
     */
    private int currentPlaylistIndex = 0;
    /**
     * Category ids to hide when locks exist. It starts empty, and with an empty list filterStreams
     * keeps every stream.
     */
    private ArrayList<String> excludedIds = new ArrayList<>();
    private static SharedPreferences timeFormatPrefs;
    public ArrayList<LiveStream> currentStreams;
    private ArrayList<Category> itemsFirst, itemsSecond, itemsThird;
    /**
     * playlist is the list that navigation and playback index into. It is either the database
     * result itself or filteredMovies.
     */
    private ArrayList<LiveStream> filteredStreams, filteredMovies, playlist, recentStreams, favoriteStreams, allStreams;
    public int currentStreamId;
    /**
     * Built from the server, port, the fixed "/movie/" segment, the username and the password,
     * each followed by a slash. startPlayback receives it together with the stream id and
     * container extension.
     */
    public String streamBaseUrl;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps each stream whose category id matches none of the excluded ids, comparing every stream
     * against every id. The kept streams are appended to the shared filteredStreams field, and
     * that same list object is returned. Every stream needs a non-null category id, because equals
     * is called on it.
     */
    private ArrayList<LiveStream> filterStreams(ArrayList<LiveStream> streams, ArrayList<String> excludedIds) {
        for (LiveStream stream : streams) {
            boolean found = false;
            for (String id : excludedIds) {
                if (stream.getCategoryId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                filteredStreams.add(stream);
            }
        }
        return filteredStreams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(com.flash.ip.R.layout.nst_vlc_player_vod);
        overridePendingTransition(com.flash.ip.R.anim.fade_out, com.flash.ip.R.anim.fade_in);
        appContext = this;
        // Both of these read the same "loginPrefs" file, through the activity and through
        // appContext.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = appContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        // Missing values default to empty, which leaves empty segments in streamBaseUrl; for
        // example, with nothing stored the host, port, user and password parts are all blank.
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // When the extra is absent the value is 0. It is a stream num that findStreamIndex
        // resolves later, and an unknown num falls back to position 0.
        currentPlaylistIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        this.streamBaseUrl = "http://" + serverUrl + ":" + serverPort + "/movie/" + username + "/" + password + "/";
        this.databaseHelper = new LiveStreamDbHelper(this);
        this.favouritesDb = new CatchupDbHelper(appContext);
        channelSwitchHandler = new Handler();
        hideControlsHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();
        progressBar = (ProgressBar) findViewById(com.flash.ip.R.id.progressBar);
        seekbarTimeLayout = (LinearLayout) findViewById(com.flash.ip.R.id.ll_seekbar_time);

        recyclerView = (RecyclerView) findViewById(com.flash.ip.R.id.my_recycler_view);
        loaderProgressBar = (ProgressBar) findViewById(com.flash.ip.R.id.pb_loader);
        toolbar = (Toolbar) findViewById(com.flash.ip.R.id.toolbar);
        noStreamText = (TextView) findViewById(com.flash.ip.R.id.tv_noStream);
        noRecordText = (TextView) findViewById(com.flash.ip.R.id.tv_no_record_found);
        appBar = (AppBarLayout) findViewById(com.flash.ip.R.id.appbar_toolbar);
        settingsLayout = (RelativeLayout) findViewById(com.flash.ip.R.id.rl_settings);
        skyLayout = (RelativeLayout) findViewById(com.flash.ip.R.id.rl_nst_player_sky_layout);

        seekBar = (SeekBar) findViewById(com.flash.ip.R.id.vlcSeekbar);
        this.videoSurface = (SurfaceView) findViewById(com.flash.ip.R.id.sfView);
        videoStatusLayout = (LinearLayout) findViewById(com.flash.ip.R.id.app_video_status);
        videoStatusText = (TextView) findViewById(com.flash.ip.R.id.app_video_status_text);
        subtitlesSurface = (SurfaceView) findViewById(com.flash.ip.R.id.subtitles_surface);
        txtDisplay = (TextView) findViewById(com.flash.ip.R.id.txtDisplay);
        seekOverlayLayout = (LinearLayout) findViewById(com.flash.ip.R.id.ll_seek_overlay);
        seekOverlayText = (TextView) findViewById(com.flash.ip.R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();

        playerManager = new VlcPlayer3(this, videoSurface, surfaceHolder, txtDisplay, seekBar, subtitlesSurface);
        toolbar.inflateMenu(com.flash.ip.R.menu.menu_search_only);
        appBar.requestFocusFromTouch();
        // The date pattern comes from the timeFormat preference. A malformed stored pattern makes
        // the SimpleDateFormat constructor throw IllegalArgumentException.
        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatText = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatText);

        // setOnClickListener replaces any earlier listener, so registering next and previous again
        // below does not fire them twice.
        findViewById(com.flash.ip.R.id.exo_next).setOnClickListener(this);
        findViewById(com.flash.ip.R.id.exo_prev).setOnClickListener(this);

        playButton = findViewById(com.flash.ip.R.id.exo_play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = findViewById(com.flash.ip.R.id.exo_pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        prevButton = findViewById(com.flash.ip.R.id.exo_prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        nextButton = findViewById(com.flash.ip.R.id.exo_next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ffwdButton = findViewById(com.flash.ip.R.id.exo_ffwd);
        if (ffwdButton != null) ffwdButton.setOnClickListener(this);

        rewindButton = findViewById(com.flash.ip.R.id.exo_rew);
        if (rewindButton != null) rewindButton.setOnClickListener(this);

        listButton = findViewById(com.flash.ip.R.id.btn_list);
        if (listButton != null) listButton.setOnClickListener(this);

        aspectRatioButton = findViewById(com.flash.ip.R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) aspectRatioButton.setOnClickListener(this);

        subtitleButton = findViewById(com.flash.ip.R.id.exo_subtitle);
        if (subtitleButton != null) subtitleButton.setOnClickListener(this);

        audioButton = findViewById(com.flash.ip.R.id.vlc_exo_audio);
        if (audioButton != null) audioButton.setOnClickListener(this);

        middleLayout = (RelativeLayout) findViewById(com.flash.ip.R.id.middle);

        // These lists must exist before loadStreams runs, because filterStreams appends to
        // filteredStreams and loadStreams may return filteredMovies as it stands.
        itemsFirst = new ArrayList<>();
        itemsSecond = new ArrayList<>();
        itemsThird = new ArrayList<>();
        filteredStreams = new ArrayList<>();
        filteredMovies = new ArrayList<>();
        playlist = new ArrayList<>();
        recentStreams = new ArrayList<>();
        favoriteStreams = new ArrayList<>();
        allStreams = new ArrayList<>();

        loadStreams();

        // The saved seek time is reset to "0" on every creation; onStop later overwrites it with
        // the live position.
        seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }

    /**
     * Loads the movie streams of category "0". When the lock count is positive the list is
     * filtered through excludedIds; otherwise the raw result, which may be null, becomes the
     * playlist, and onResume checks for null and empty.
     */
    public void loadStreams() {
        int lockCount = databaseHelper.getLockCount();
        currentStreams = databaseHelper.getStreamsByCategory("0", "movie");
        if (lockCount > 0 && currentStreams != null) {
            if (excludedIds != null) {
                filteredMovies = filterStreams(currentStreams, excludedIds);
            }
            // If excludedIds were null, filteredMovies would still be the empty list allocated in
            // onCreate, so the playlist would be empty.
            playlist = filteredMovies;
        } else {
            playlist = currentStreams;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releases the player when the activity is destroyed. onStop also calls release whenever a
     * media player exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerManager != null) {
            playerManager.release();
        }
    }

    /**
     * Reads the playback time before calling release, while the media player is still alive. The
     * value is stored as a string in "currentSeekTime".
     */
    @Override
    protected void onStop() {
        if (playerManager != null && playerManager.mediaPlayer != null) {
            long position = playerManager.mediaPlayer.getTime();
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(position));
            seekTimeEditor.apply();
            playerManager.release();
        }
        super.onStop();
    }

    /**
     * onStop releases the player, so every resume starts the stream again through playStream using
     * currentPlaylistIndex. resumePlayback then runs in both branches.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playerManager != null) {
            playerManager.setImmersiveMode();
            if (playlist != null && playlist.size() != 0) {
                playStream(playlist, currentPlaylistIndex);
            } else {
                showNoChannelFound();
            }
            resumePlayback();
        }
    }

    /**
     * Replaces the video surface with the status text when there is nothing to play.
     */
    public void showNoChannelFound() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(com.flash.ip.R.string.no_channel_found));
    }

    /**
     * The player reports its delays in microseconds. The label shows the value divided by 1000
     * with " ms", while the raw value is what gets stored; for example, 150000 is shown as "150
     * ms" and saved as "150000". Any other type string just sets both labels to "0 ms" without
     * asking the player. The delay text views are only assigned in showTrackPopup, so this must be
     * called after the popup is built.
     */
    private void refreshDelayLabel(String type) {
        if (type.equals("audio")) {
            String delay = "" + playerManager.mediaPlayer.getAudioDelay() / 1000L;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(playerManager.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            delay += " ms";
            audioDelayText.setText(delay);
        } else if (type.equals("subtitle")) {
            String delay = "" + playerManager.mediaPlayer.getSpuDelay() / 1000L;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(playerManager.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            delay += " ms";
            subtitleDelayText.setText(delay);
        } else {
            String delay = "0 ms";
            subtitleDelayText.setText(delay);
            audioDelayText.setText(delay);
        }
    }

    /**
     * Adds deltaUs, in microseconds, to the current audio delay and refreshes the label. The popup
     * buttons pass ±50000, so each press moves the delay by 50 ms; for example, 0 becomes 50000
     * and the label reads "50 ms".
     */
    public void adjustAudioDelay(long deltaUs) {
        long newDelay = playerManager.mediaPlayer.getAudioDelay() + deltaUs;
        playerManager.mediaPlayer.setAudioDelay(newDelay);
        refreshDelayLabel("audio");
    }

    /**
     * Works like adjustAudioDelay but on the subtitle (SPU) delay, which is also in microseconds.
     */
    public void adjustSubtitleDelay(long deltaUs) {
        long newDelay = playerManager.mediaPlayer.getSpuDelay() + deltaUs;
        playerManager.mediaPlayer.setSpuDelay(newDelay);
        refreshDelayLabel("subtitle");
    }

    /**
     * Handles remote and keyboard keys on key up. Most keys first show the controls and restart
     * the hide timer, then act; a handled key returns true so the event is not passed on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // with no movie found there is no player for the keys
        if (playerManager.mediaPlayer == null) {
            return super.onKeyUp(keyCode, event);
        }
        // A repeat count of 0 means the event is not an auto-repeat of a held key.
        boolean firstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Playback only starts on a first press while paused. Any other press of these
                // keys falls through and pauses.
                if (firstPress && !playerManager.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerManager.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                    return true;
                }
                cancelHideControls();
                showControls();
                scheduleHideControls();
                playerManager.mediaPlayer.pause();
                showPlayButton();
                playButton.requestFocus();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // Goes through the on-screen button so the same seek logic runs. The controls were
                // just made visible, so the click takes the seek branch instead of only revealing
                // them.
                findViewById(com.flash.ip.R.id.exo_ffwd).performClick();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(com.flash.ip.R.id.exo_rew).performClick();
                return true;
            }
            // Only ever starts playback; the key is consumed even when nothing changes.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (firstPress && !playerManager.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerManager.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                    return true;
                }
                return true;
            // Stop is treated as pause here, and the player is not stopped.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (firstPress && playerManager.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerManager.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                    return true;
                }
                return true;
            // Left and right only restart the hide timer, keeping the controls up while the user
            // moves focus.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                cancelHideControls();
                scheduleHideControls();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                cancelHideControls();
                scheduleHideControls();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // The top box's visibility is the test for whether the controls are shown. Centre
                // or Enter hides them, or shows them and focuses whichever of play or pause is
                // visible.
                if (findViewById(com.flash.ip.R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerManager.mediaPlayer.isPlaying()) pauseButton.requestFocus();
                    else playButton.requestFocus();
                }
                return true;
            }
            // Up selects the next movie and down the previous one, through the same click handlers
            // as the on-screen buttons.
            case KeyEvent.KEYCODE_DPAD_UP: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(com.flash.ip.R.id.exo_next).performClick();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(com.flash.ip.R.id.exo_prev).performClick();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The channel keys act on key down, not key up. Channel down selects the previous movie and
     * channel up the next.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(com.flash.ip.R.id.exo_prev).performClick();
                return true;
            }
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(com.flash.ip.R.id.exo_next).performClick();
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Every control follows the same rule: while the controls are hidden, a click only reveals
     * them and restarts the 7 s timer, and the action runs only when they are already visible.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case com.flash.ip.R.id.exo_prev: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerManager.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Drops any start scheduled by an earlier press, so rapid presses only
                        // start the last selection.
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        // Moves the player's position first; the new position is then read back
                        // from the player.
                        playPrevious();
                        channelSwitching = true;
                        final int currentPosition = playerManager.getPlayingPosition();
                        // A position past the end of the list returns without scheduling a start.
                        if (playlist == null || currentPosition > playlist.size() - 1)
                            return;

                        final String streamName = playlist.get(currentPosition).getName();
                        String num = playlist.get(currentPosition).getNum();
                        // Storing the num makes a later onResume replay this movie instead of the
                        // one first passed in.
                        currentPlaylistIndex = Integer.parseInt(num);
                        // The title appears at once, while the stream itself starts 1500 ms later.
                        playerManager.showStatus(num + " - " + streamName);
                        channelSwitchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The playlist is read when the runnable runs, using the position
                                // captured at the time of the press.
                                playerManager.startPlayback(streamBaseUrl, Integer.parseInt(playlist.get(currentPosition).getStreamId()), playlist.get(currentPosition).getContainerExtension(), playOnLoad);
                                // Unlike playStream, which sets restoreSeekPending to true, a
                                // switch clears it, and it also resets the duration and retry
                                // flags.
                                playerManager.restoreSeekPending = false;
                                playerManager.durationKnown = false;
                                playerManager.retryCount = 0;
                                playerManager.retrying = false;
                            }
                        }, 1500);
                        // currentStreamId and the saved preferences change right away, before the
                        // delayed start runs.
                        currentStreamId = Integer.parseInt(playlist.get(currentPosition).getStreamId());
                        if (playingVideoEditor != null) {
                            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(currentPosition).getStreamId()));
                            playingVideoEditor.apply();
                        }
                        if (playingPositionEditor != null) {
                            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentPosition));
                            playingPositionEditor.apply();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            case com.flash.ip.R.id.exo_pause: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Pausing needs both the media player and the pause button to exist.
                    if (playerManager.mediaPlayer != null && pauseButton != null) {
                        playerManager.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            case com.flash.ip.R.id.exo_play: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerManager.mediaPlayer != null && playButton != null) {
                        playerManager.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            // Mirrors exo_prev, but moves forward with playNext, which wraps from the last
            // position to 0.
            case com.flash.ip.R.id.exo_next: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerManager.mediaPlayer != null) {
                        nextButton.requestFocus();
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        channelSwitching = true;
                        playNext();
                        final int currentPosition = playerManager.getPlayingPosition();
                        if (playlist == null || currentPosition > playlist.size() - 1)
                            return;

                        final String streamName = playlist.get(currentPosition).getName();
                        String num = playlist.get(currentPosition).getNum();
                        currentPlaylistIndex = Integer.parseInt(num);
                        playerManager.showStatus(num + " - " + streamName);
                        channelSwitchHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playerManager.startPlayback(streamBaseUrl, Integer.parseInt(playlist.get(currentPosition).getStreamId()), playlist.get(currentPosition).getContainerExtension(), playOnLoad);
                                playerManager.restoreSeekPending = false;
                                playerManager.durationKnown = false;
                                playerManager.retryCount = 0;
                                playerManager.retrying = false;
                            }
                        }, 1500);
                        currentStreamId = Integer.parseInt(playlist.get(currentPosition).getStreamId());
                        if (playingVideoEditor != null) {
                            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(currentPosition).getStreamId()));
                            playingVideoEditor.apply();
                        }
                        if (playingPositionEditor != null) {
                            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentPosition));
                            playingPositionEditor.apply();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            case com.flash.ip.R.id.exo_rew: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Seeking only happens while playing. Each press subtracts 10 s from the
                    // pending offset and restarts the 1 s timer.
                    if (playerManager.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs -= 10000;
                        // The offsets are multiples of 10000, so integer division gives whole
                        // seconds. For example, -20000 shows "-20s", and a fast-forward followed
                        // by a rewind gives 0, which takes the else branch and shows "0s".
                        if (seekOffsetMs > 0)
                            seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        else
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps the target at the start of the stream; for example, at
                                // 5000 ms with an offset of -10000 the player seeks to 0.
                                if (playerManager.mediaPlayer.getTime() + seekOffsetMs > 0)
                                    playerManager.mediaPlayer.setTime(playerManager.mediaPlayer.getTime() + seekOffsetMs);
                                else
                                    playerManager.mediaPlayer.setTime(0);
                                // Zeroing the offset here lets the next press start a fresh jump
                                // while the overlay is still showing.
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // The overlay stays up for 3 s after the seek, and any earlier
                                // hide timer is cleared first.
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
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            case com.flash.ip.R.id.exo_ffwd: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerManager.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // Each press adds 10 s and restarts the 1 s timer, so three quick presses
                        // apply one +30 s jump.
                        seekOffsetMs += 10000;
                        if (seekOffsetMs > 0)
                            seekOverlayText.setText("+" + (seekOffsetMs / 1000) + "s");
                        else
                            seekOverlayText.setText((seekOffsetMs / 1000) + "s");
                        seekOverlayLayout.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the current time plus the offset directly; only the
                                // rewind path clamps at zero.
                                playerManager.mediaPlayer.setTime(playerManager.mediaPlayer.getTime() + seekOffsetMs);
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
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            // Shows or hides the app bar whether or not the controls are visible.
            case com.flash.ip.R.id.btn_list: {
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            }
            case com.flash.ip.R.id.btn_aspect_ratio: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The aspect ratio only cycles while playing.
                    if (playerManager.mediaPlayer.isPlaying())
                        playerManager.cycleAspectRatio();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
            case com.flash.ip.R.id.exo_subtitle: {
                if (findViewById(com.flash.ip.R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    this.showTrackPopup(appContext);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }
        }
    }

    /**
     * Hides the controls after 7000 ms. Every caller runs cancelHideControls first, so at most one
     * hide runnable is pending and an older timer cannot hide the controls early.
     */
    private void scheduleHideControls() {
        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one position and wraps at the start; for example, with 5 entries, position 0
     * becomes 4. It needs a non-null playlist.
     */
    private void playPrevious() {
        int idx = playerManager.getPlayingPosition();
        if (idx == 0) {
            playerManager.setPlayingPosition(playlist.size() - 1);
        } else {
            playerManager.setPlayingPosition(idx - 1);
        }
    }

    /**
     * Steps forward one position and wraps at the end; for example, with 5 entries, position 4
     * becomes 0.
     */
    private void playNext() {
        int idx = playerManager.getPlayingPosition();
        if (idx == playlist.size() - 1) {
            playerManager.setPlayingPosition(0);
        } else {
            playerManager.setPlayingPosition(idx + 1);
        }
    }

    /**
     * Starts the entry whose num equals streamNum; it returns early for a null or empty list. The
     * player's position is set before starting, so next and previous step from here. The saved
     * preferences and currentStreamId are updated, and the controls are hidden at the end.
     */
    private void playStream(ArrayList<LiveStream> streams, int streamNum) {
        if (streams == null || streams.size() <= 0)
            return;
        int idx = findStreamIndex(streams, streamNum);
        String streamName = streams.get(idx).getName();
        String num = streams.get(idx).getNum();
        // The stream id must be numeric, or parseInt throws NumberFormatException.
        int streamId = Integer.parseInt(streams.get(idx).getStreamId());
        String extension = streams.get(idx).getContainerExtension();
        playerManager.setPlayingPosition(idx);
        if (playingVideoEditor != null) {
            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(streams.get(idx).getStreamId()));
            playingVideoEditor.apply();
        }
        if (playingPositionEditor != null) {
            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(idx));
            playingPositionEditor.apply();
        }
        currentStreamId = streamId;
        playerManager.showStatus(num + " - " + streamName);
        // The flags below are set only after startPlayback has been called.
        playerManager.startPlayback(streamBaseUrl, streamId, extension, playOnLoad);
        playerManager.restoreSeekPending = true;
        playerManager.durationKnown = false;
        playerManager.retryCount = 0;
        playerManager.retrying = false;
        hideControls();
    }

    /**
     * Linear search for the first entry whose num parses to streamNum. It returns 0 when none
     * matches, so an unknown number plays the first movie. Every num must parse as an int.
     */
    public int findStreamIndex(ArrayList<LiveStream> streams, int streamNum) {
        for (int i = 0; i < streams.size(); i++) {
            if (Integer.parseInt(streams.get(i).getNum()) == streamNum) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows the three control areas together; the top box is what the key and back handlers test.
     */
    public void showControls() {
        findViewById(com.flash.ip.R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(com.flash.ip.R.id.controls).setVisibility(View.VISIBLE);
        findViewById(com.flash.ip.R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(com.flash.ip.R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(com.flash.ip.R.id.controls).setVisibility(View.GONE);
        findViewById(com.flash.ip.R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Builds a full-screen popup that lists subtitle and audio tracks as radio buttons and offers
     * delay buttons and a subtitle file browser. It does nothing unless the media player exists
     * and is playing. The tracks come from the static arrays on VlcPlayer3, and the saved choices
     * are pre-checked.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {
        if (playerManager == null || playerManager.mediaPlayer == null) return;
        if (playerManager.mediaPlayer.isPlaying()) {
            RadioGroup radioGroup = (RadioGroup) findViewById(com.flash.ip.R.id.subtitle_radio_group);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View subtitlePopupView = layoutInflater.inflate(com.flash.ip.R.layout.subtitle_layout, radioGroup);
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(subtitlePopupView);
            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
            // Making the popup focusable lets it receive focus and key events, so remote
            // navigation moves through its buttons.
            subtitlePopup.setFocusable(true);
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (playerManager != null) {
                        // Immersive mode is restored whenever the popup closes.
                        playerManager.setImmersiveMode();
                    }
                }
            });
            RelativeLayout subLayout = (RelativeLayout) subtitlePopupView.findViewById(com.flash.ip.R.id.rl_subtitle_layout);
            RadioGroup subRadio = (RadioGroup) subtitlePopupView.findViewById(com.flash.ip.R.id.subtitle_radio_group);
            RadioGroup audRadio = (RadioGroup) subtitlePopupView.findViewById(com.flash.ip.R.id.audio_radio_group);
            noAudioTrackText = (TextView) subtitlePopupView.findViewById(com.flash.ip.R.id.tv_no_audio_track);
            noSubtitleTrackText = (TextView) subtitlePopupView.findViewById(com.flash.ip.R.id.tv_no_subtitle_track);
            audioDelayPlus = subtitlePopupView.findViewById(com.flash.ip.R.id.audio_delay_plus);
            audioDelayText = (TextView) subtitlePopupView.findViewById(com.flash.ip.R.id.audio_delay_ms);
            audioDelayMinus = subtitlePopupView.findViewById(com.flash.ip.R.id.audio_delay_minus);
            subtitleDelayPlus = subtitlePopupView.findViewById(com.flash.ip.R.id.subtitle_delay_plus);
            subtitleDelayText = (TextView) subtitlePopupView.findViewById(com.flash.ip.R.id.subtitle_delay_ms);
            subtitleDelayMinus = subtitlePopupView.findViewById(com.flash.ip.R.id.subtitle_delay_minus);
            browseSubtitleButton = (Button) subtitlePopupView.findViewById(com.flash.ip.R.id.bt_browse_subtitle);
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
            String savedSub = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
            String savedAud = audioTrackPrefs.getString("currentAudioTrack", "");
            boolean hasSub = false;
            boolean hasAud = false;
            // Track id -1 ("disabled") cannot be a view id, so it is mapped to a placeholder id
            if (playerManager != null && VlcPlayer3.spuTracks != null && VlcPlayer3.spuTracks.length > 0) {
                for (int i = 0; i < VlcPlayer3.spuTracks.length; i++) {
                    hasSub = true;
                    RadioButton btn = new RadioButton(context);
                    btn.setText(VlcPlayer3.spuTracks[i].name);
                    if (VlcPlayer3.spuTracks[i].id == -1) btn.setId(111111);
                    else btn.setId(VlcPlayer3.spuTracks[i].id);
                    btn.setTextSize(18);
                    btn.setTextColor(getResources().getColor(com.flash.ip.R.color.black));
                    btn.setPadding(20, 10, 0, 0);
                    btn.setOnFocusChangeListener(new NSTVLCPlayerVODActivity.FocusScaleListener(btn));
                    // The saved choice is stored as the track id in string form, so a stored "-1"
                    // matches the disabled entry, whose raw id is -1.
                    if (savedSub != null && savedSub.equals(String.valueOf(VlcPlayer3.spuTracks[i].id))) btn.setChecked(true);
                    subRadio.addView(btn);
                }
            }
            if (playerManager != null && VlcPlayer3.audioTracks != null && VlcPlayer3.audioTracks.length > 0) {
                for (int i = 0; i < VlcPlayer3.audioTracks.length; i++) {
                    hasAud = true;
                    RadioButton btn = new RadioButton(context);
                    btn.setText(VlcPlayer3.audioTracks[i].name);
                    if (VlcPlayer3.audioTracks[i].id == -1) btn.setId(1111111);
                    else btn.setId(VlcPlayer3.audioTracks[i].id);
                    btn.setTextColor(getResources().getColor(com.flash.ip.R.color.black));
                    btn.setTextSize(18);
                    btn.setOnFocusChangeListener(new NSTVLCPlayerVODActivity.FocusScaleListener(btn));
                    if (savedAud != null && savedAud.equals(String.valueOf(VlcPlayer3.audioTracks[i].id))) btn.setChecked(true);
                    audRadio.addView(btn);
                }
            }
            if (!hasSub) { if (noSubtitleTrackText != null) noSubtitleTrackText.setVisibility(View.VISIBLE); }
            else { if (noSubtitleTrackText != null) noSubtitleTrackText.setVisibility(View.GONE); }
            if (!hasAud) { if (noAudioTrackText != null) noAudioTrackText.setVisibility(View.VISIBLE); }
            else { if (noAudioTrackText != null) noAudioTrackText.setVisibility(View.GONE); }
            // The delay labels can only be refreshed here, after the text views above have been
            // assigned.
            refreshDelayLabel("audio");
            refreshDelayLabel("subtitle");
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(50000);
                }
            });
            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(-50000);
                }
            });
            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubtitleDelay(50000);
                }
            });
            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubtitleDelay(-50000);
                }
            });
            // The listeners are attached after the saved choices were checked, so restoring a
            // selection does not fire them. A change maps the placeholder id back to -1, saves the
            // choice, switches the track and dismisses the popup 500 ms later.
            subRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    if (id == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        playerManager.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(id));
                        playerManager.setSubtitleTrack(id);
                    }
                    subtitleTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });
            // The audio placeholder id differs from the subtitle one; it is mapped back to -1 in
            // the same way.
            audRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    audioTrackEditor = audioTrackPrefs.edit();
                    if (id == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        playerManager.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(id));
                        playerManager.setAudioTrack(id);
                    }
                    audioTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });
            // Tapping the popup's root layout dismisses it without changing anything.
            subLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subtitlePopup.dismiss();
                }
            });
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFileBrowser();
                }
            });
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(subtitlePopupView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * The chooser opens only when read permission is already held. Otherwise
     * checkStoragePermission starts the request and returns false, so no dialog opens on that
     * press.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(appContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(NSTVLCPlayerVODActivity.this);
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
     * Runtime permission checks apply from API 23 (M) onwards; below that, the permission is
     * granted at install and true is returned. A missing permission is requested with request code
     * 1.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) {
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
     * Makes the video surface fill its parent, hides the settings layout and passes playOnLoad to
     * the player. It then shows the controls with a fresh hide timer and focuses pause while
     * playing, or play otherwise.
     */
    public void resumePlayback() {
        playerManager.setImmersiveMode();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        playerManager.setAutoPlay(playOnLoad);
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (playerManager.mediaPlayer != null && playerManager.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * Every back press resets the saved seek time to "0". When the controls are showing, back only
     * hides them; otherwise the activity closes with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (appContext != null) {
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", "0");
            seekTimeEditor.apply();
        }
        if (findViewById(com.flash.ip.R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(com.flash.ip.R.anim.fade_out, com.flash.ip.R.anim.fade_in);
        }
    }

    /**
     * Enlarges a track radio button to 107% when it gains focus and returns it to normal size when
     * it loses focus. Each axis runs its own 150 ms animator on the target view.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View target;
        public FocusScaleListener(View target) {
            this.target = target;
        }

        private void animateScaleX(float finalScale) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "scaleX", finalScale);
            anim.setDuration(150);
            anim.start();
        }

        private void animateScaleY(float finalScale) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(target, "scaleY", finalScale);
            anim.setDuration(150);
            anim.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Logs the target's tag on every focus gain.
                Log.e("id is", "" + target.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }
}
