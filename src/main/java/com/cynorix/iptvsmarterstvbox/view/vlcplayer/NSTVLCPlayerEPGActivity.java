/*
 * Runs a full-screen live-TV player. onCreate reads the login, format and time-format preferences,
 * builds the stream base address and routes every control button to one click handler. onResume
 * picks a channel list from the opened category id (all channels, saved favourites or one
 * category), plays the entry whose channel number came in the intent, and fills the now/next guide
 * panel. Channel changes come from buttons, channel or D-pad keys, or typed digits; each goes
 * through the player wrapper, saves the stream id to preferences and reloads the guide. The
 * control bar hides itself after a timeout that every interaction restarts, and a popup lets the
 * user pick audio and subtitle tracks and shift their delays.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.database.AllowedCategory;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgProgram;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Implements navigation, surface and file-chooser callbacks alongside its own click handler. The
 * navigation and surface callbacks do no work here, so all playback setup depends on the player
 * wrapper built in onCreate.
 */
public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public Context context;
    LiveStreamDbHelper streamDatabase;
    ProgressBar loaderProgressBar;
    RecyclerView channelRecyclerView;
    TextView noRecordFoundText;

    AppBarLayout appBarLayout;
    /**
     * Set to true in onPause and not cleared by any code in this class.
     */
    boolean paused = false;
    public RelativeLayout middleLayout;

    private ArrayList<Category> categoryItems;
    private ArrayList<Category> filteredCategories;
    private ArrayList<Category> allCategories;
    /**
     * Reused buffer that filterByCategories returns. Each call clears it first, so a list obtained
     * from an earlier call changes on the next call.
     */
    private ArrayList<LiveStream> unmatchedStreams;
    private ArrayList<LiveStream> filteredStreams;
    /**
     * The list that previous/next navigation indexes into. onResume replaces it with the all,
     * saved or category list, and it can end up null when the category lookup returns null.
     */
    private ArrayList<LiveStream> currentStreams;
    private ArrayList<LiveStream> recentStreams;
    private ArrayList<LiveStream> favoriteStreams;
    private ArrayList<LiveStream> searchStreams;
    /**
     * Ids of categories whose lock status is "1". It is filled once in onCreate and used to keep
     * locked channels out of the all-channels list and out of number entry.
     */
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();
    private ArrayList<AllowedCategory> categoryLocks;

    private CatchupDbHelper categoryDb;
    /**
     * Stream id of the channel started last; every channel-change path updates it.
     */
    public int currentVideoId;

    private SharedPreferences currentlyPlayingPrefs;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences currentlyPlayingPositionPrefs;
    private SharedPreferences.Editor playingPositionEditor;
    private SharedPreferences openedVideoPrefs;

    /**
     * Prefix for every stream address: the scheme, server and port, then the live path with the
     * stored account fields. The player receives it together with the stream id and allowedFormat.
     */
    public String streamBaseUrl;
    public String allowedFormat;
    Toolbar toolbar;

    TextView noStreamText;
    RelativeLayout skyLayout;
    private SharedPreferences allowedFormatPrefs;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    private static SharedPreferences timeFormatPrefs;
    public ImageView channelLogo;

    SeekBar vlcSeekBar;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View fastForwardButton;
    public View audioButton;
    public boolean autoStart = true;
    public long overlayDelayMs = 2500;

    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;

    public boolean showSubtitles = true;
    public boolean keepFocus = true;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;

    LinearLayout channelJumpingLayout;
    TextView channelJumpingText;

    public LinearLayout seekbarTimeLayout;

    SurfaceView videoSurfaceView;
    SurfaceView subtitlesSurfaceView;
    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    TextView infoText;
    SurfaceHolder surfaceHolder;
    VlcPlayer2 playerController;

    /**
     * switchHandler delays playback after previous/next, hideControlsHandler hides the control
     * bar, numberInputHandler waits for digit entry to end and loadingHandler delays the guide
     * lookup. Each handler is cleared before it is posted to again, so only the latest request
     * runs.
     */
    Handler switchHandler;
    Handler hideControlsHandler;
    Handler delayHandler;
    Handler numberInputHandler;
    Handler loadingHandler;

    public boolean isChannelSwitching = false;
    public boolean playbackEnabled = true;
    boolean playerReady = false;

    private SharedPreferences epgShiftPrefs;
    /**
     * Cleared by loadEpgInfo only when a current program with a title is shown; while it is true,
     * the "No Program Found" text is shown.
     */
    public boolean noProgramFound = true;
    private SimpleDateFormat timeFormatter;
    ProgressBar progressBar;
    /**
     * Chooses the list loaded in onResume: "0" loads all channels, "-1" loads saved favourites,
     * and any other value is a single category id.
     */
    String selectedCategoryId = "";
    RelativeLayout settingsLayout;
    public ArrayList<LiveStream> allStreams;
    public ArrayList<LiveStream> liveStreams;
    /**
     * Channel number passed in the intent. playFromList maps it to a list index; it is not itself
     * an index.
     */
    private int videoNumber = 0;
    private PopupWindow subtitlePopup;
    private SharedPreferences loginPrefs;
    /**
     * Digits typed on the remote. They are collected until the 3-second timer in onKeyUp fires,
     * then the buffer is reset.
     */
    StringBuilder channelNumberInput = new StringBuilder();

    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    private SharedPreferences currentAudioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    View audioDelayPlusButton;
    View audioDelayMinusButton;
    TextView audioDelayText;
    View subtitleDelayPlusButton;
    View subtitleDelayMinusButton;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    private SharedPreferences currentSubtitleTrackPrefs;
    /**
     * Holds the last category lookup; loadStreamsByCategory hands it to currentStreams.
     */
    private ArrayList<LiveStream> searchResults;

    /**
     * Navigation items are not handled here; returning false leaves the item unselected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The first back press only hides the visible control bar. A second press, with the bar
     * hidden, finishes the screen with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();

            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        }

    }

    /**
     * On API 23 and up, storage read access is checked at run time and requested with request code
     * 1 when missing. The method then returns false, so the caller does nothing until it is called
     * again after the grant. Older versions grant the permission at install time and always return
     * true here.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Opens the file chooser at the external storage root, but only when read access is already
     * held. The chosen file comes back through onFileSelection because this activity is the
     * chooser's callback.
     */
    public void browseSubtitleFile() {
        if (isStoragePermissionGranted()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Rebuilds the audio/subtitle popup from the player wrapper's track arrays every time it
     * opens. It marks the tracks saved in preferences and wires the delay and browse buttons. It
     * does nothing unless the media player exists and is currently playing.
     */
    @SuppressLint("ResourceType")
    private void showTrackSelectionPopup(Context context) {

        if (playerController != null && playerController.mediaPlayer != null) {
            if (playerController.mediaPlayer.isPlaying()) {
                RadioGroup group = findViewById(R.id.subtitle_radio_group);
                LayoutInflater layoutInflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert layoutInflater != null;
                // The popup content comes from subtitle_layout. Every control below is looked up
                // inside this inflated view, not in the activity layout.
                View view = layoutInflater.inflate(R.layout.subtitle_layout, group);
                subtitlePopup = new PopupWindow(context);
                subtitlePopup.setContentView(view);
                subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
                // The popup is focusable so it takes remote-key focus from the player controls.
                // When it is dismissed, the player wrapper hides the system bars again.
                subtitlePopup.setFocusable(true);
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (playerController != null) {
                            playerController.hideSystemUi();
                        }
                    }
                });
                RelativeLayout relativeLayout = view.findViewById(R.id.rl_subtitle_layout);
                RadioGroup subtitleRadioGroup = (RadioGroup) view.findViewById(R.id.subtitle_radio_group);
                RadioGroup audioRadioGroup = (RadioGroup) view.findViewById(R.id.audio_radio_group);
                noAudioTrackText = (TextView) view.findViewById(R.id.tv_no_audio_track);
                noSubtitleTrackText = (TextView) view.findViewById(R.id.tv_no_subtitle_track);
                audioDelayPlusButton = view.findViewById(R.id.audio_delay_plus);
                audioDelayText = (TextView) view.findViewById(R.id.audio_delay_ms);
                audioDelayMinusButton = view.findViewById(R.id.audio_delay_minus);
                subtitleDelayPlusButton = view.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = (TextView) view.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinusButton = view.findViewById(R.id.subtitle_delay_minus);
                browseSubtitleButton = (Button) view.findViewById(R.id.bt_browse_subtitle);
                // These flags are set while the groups are filled and decide whether the "no
                // track" labels are shown.
                boolean subtitleTrackFound = false;
                boolean audioTrackFound = false;

                // Saved selections are stored as the track id in string form, which is why they
                // are compared against String.valueOf(id) below.
                currentSubtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
                String currentSubtitleTrack = currentSubtitleTrackPrefs.getString("currentSubtitleTrack", "");
                currentAudioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
                String currentAudioTrack = currentAudioTrackPrefs.getString("currentAudioTrack", "");

                if (playerController != null && playerController.spuTracks != null && playerController.spuTracks.length > 0) {
                    for (int i = 0; i < playerController.spuTracks.length; i++) {
                        subtitleTrackFound = true;
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(playerController.spuTracks[i].name);
                        // A track id of -1 equals View.NO_ID and cannot serve as a usable view id.
                        // That entry gets the fixed id 111111 instead, and the change listener
                        // maps it back to -1.
                        if (playerController.spuTracks[i].id == -1) {
                            radioButton.setId(111111);
                        } else {
                            radioButton.setId(playerController.spuTracks[i].id);
                        }

                        radioButton.setTextSize(18);
                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setPadding(20, 10, 0, 0);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));

                        // The saved track is checked before the button joins the group, so the
                        // group adopts it as its checked child. The change listener is attached
                        // only after both groups are filled, so restoring the selection neither
                        // calls the player nor rewrites preferences.
                        if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(playerController.spuTracks[i].id))) {
                            radioButton.setChecked(true);
                        }
                        subtitleRadioGroup.addView(radioButton);
                    }
                }

                if (playerController != null && playerController.audioTracks != null && playerController.audioTracks.length > 0) {
                    for (int i = 0; i < playerController.audioTracks.length; i++) {
                        audioTrackFound = true;
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(playerController.audioTracks[i].name);
                        // Audio uses a different fixed id, 1111111, for track -1, so its sentinel
                        // never equals the subtitle group's 111111.
                        if (playerController.audioTracks[i].id == -1) {
                            radioButton.setId(1111111);
                        } else {
                            radioButton.setId(playerController.audioTracks[i].id);
                        }
                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setTextSize(18);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                        if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(playerController.audioTracks[i].id))) {
                            radioButton.setChecked(true);
                        }
                        audioRadioGroup.addView(radioButton);
                    }
                }

                // With no tracks, the matching "no track" label is shown and otherwise hidden. The
                // label lookups may return null, hence the null checks.
                if (!subtitleTrackFound) {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.GONE);
                    }
                }

                if (!audioTrackFound) {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.GONE);
                    }
                }

                // Shows the current delays before any button is pressed. This also writes both
                // values to their preference files.
                refreshTrackDelay("audio");
                refreshTrackDelay("subtitle");

                // Each press shifts the delay by 50000 raw units. refreshTrackDelay divides that
                // by 1000 and shows it as 50 ms.
                audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeAudioDelay(50000L);
                    }
                });
                audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeAudioDelay(-50000L);
                    }
                });
                subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeSubtitleDelay(50000L);
                    }
                });
                subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeSubtitleDelay(-50000L);
                    }
                });


                // Choosing a subtitle saves its id, switches the player track and closes the popup
                // 500 ms later, so the new check stays visible briefly. The sentinel 111111 is
                // stored and applied as -1.
                subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        subtitleTrackEditor = currentSubtitleTrackPrefs.edit();
                        if (checkedId == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            playerController.setSubtitleTrack(-1);
                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                            playerController.setSubtitleTrack(checkedId);
                        }
                        subtitleTrackEditor.apply();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });

                // Same flow for audio: the sentinel 1111111 is saved and applied as -1, any other
                // id is used as is, and the popup closes after 500 ms.
                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        audioTrackEditor = currentAudioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            playerController.setAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            playerController.setAudioTrack(checkedId);
                        }
                        audioTrackEditor.apply();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });

                // Tapping the popup's outer layout closes it without changing any track.
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtitlePopup.dismiss();
                    }
                });

                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        browseSubtitleFile();
                    }
                });

                // Shows the popup at full size, centred horizontally, with an empty bitmap
                // drawable as its background.
                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                subtitlePopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }


    /**
     * Reads the player's current delay for "audio" or "subtitle", stores the raw value as a string
     * in its own preference file, and shows it divided by 1000 with an " ms" suffix. For example,
     * a raw 150000 shows as "150 ms". Any other type resets both labels to "0 ms" without touching
     * the player. It needs the popup's delay labels, so it works only after
     * showTrackSelectionPopup has looked them up.
     */
    private void refreshTrackDelay(String controlType) {
        long currentTrackDelay = 0;
        if (controlType.equals("audio")) {
            currentTrackDelay = playerController.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(playerController.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            String delayText = currentTrackDelay + " ms";
            audioDelayText.setText(delayText);
        } else if (controlType.equals("subtitle")) {
            currentTrackDelay = playerController.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(playerController.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            String delayText = currentTrackDelay + " ms";
            subtitleDelayText.setText(delayText);
        } else {
            String delayText = "0 ms";
            subtitleDelayText.setText(delayText);
            audioDelayText.setText(delayText);
        }
    }

    /**
     * Placeholder guide text shown between a channel change and the delayed loadEpgInfo call. The
     * next-program lines keep this text when the guide has no following entry.
     */
    private void showProgramLoading() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: Loading...");
        currentTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextProgramTimeText.setText("");
    }

    /**
     * Load Streams Based Upon Categories
     *
     * @param categoryId
     */

    public void loadStreamsByCategory(String categoryId) {
        // Without a database helper, the previous searchResults value stays in place, which is
        // null on first use. onResume treats a null or empty list as "no channel".
        if (streamDatabase != null) {
            searchResults = streamDatabase.getStreamsByCategory(categoryId, "live");
        }

        currentStreams = searchResults;
    }

    /**
     * Load All Live Streams
     */
    public void loadAllStreams() {
        // Category id "0" fetches every live stream. When any lock exists, the locked categories
        // are removed; for example, with locked id "5", a stream in category "5" never reaches
        // currentStreams.
        int lockCount = streamDatabase.getLockCount();
        allStreams = streamDatabase.getStreamsByCategory("0", "live");
        if (lockCount > 0 && allStreams != null) {
            // If lockedCategoryIds were null, filteredStreams would keep its earlier contents,
            // which start as the empty list made in onCreate.
            if (lockedCategoryIds != null) {
                filteredStreams = filterByCategories(allStreams, lockedCategoryIds);
            }
            currentStreams = filteredStreams;
        } else {
            currentStreams = allStreams;
        }
    }


    /**
     * Load the saved live streams
     */
    public void loadSavedStreams() {
        // Starts from a fresh empty list, so currentStreams is empty rather than stale when no
        // favourite resolves to a stream.
        liveStreams = new ArrayList<>();
        fetchSavedStreams();
        currentStreams = liveStreams;
    }

    /**
     * Look up the live streams saved in the second database
     */
    public void fetchSavedStreams() {
        // Reads the favourite entries for live content from the catch-up database and resolves
        // each one to a full stream row by category and stream id. Entries with no matching row
        // are dropped, and liveStreams is replaced only when at least one stream was found.
        if (categoryDb != null) {
            ArrayList<CategoryItem> categories = categoryDb.getAllFavourites("live");
            ArrayList<LiveStream> streams = new ArrayList<>();
            for (CategoryItem cat : categories) {
                // A new helper is created for each entry; streamDatabase is not reused here.
                LiveStream favouriteStream = new LiveStreamDbHelper(context).getFavouriteStream(cat.getCategoryID(), String.valueOf(cat.getStreamID()));
                if (favouriteStream != null) {
                    streams.add(favouriteStream);
                }
            }
            if (streams != null && streams.size() != 0) {
                liveStreams = streams;
            }
        }
    }

    /**
     * Keep the streams whose category is not in the given id list
     *
     * @param allStreams         original streams
     * @param lockedCategoryIds category ids to leave out
     * @return filtered streams
     */

    private ArrayList<LiveStream> filterByCategories(ArrayList<LiveStream> allStreams, ArrayList<String> lockedCategoryIds) {
        // Clears the shared buffer first, then keeps each stream whose category id matches none of
        // the given ids. Order is preserved; for example, with ids ["2"], streams in categories 1,
        // 2, 3 become the streams in categories 1 and 3.
        unmatchedStreams.clear();
        for (LiveStream stream : allStreams) {
            boolean found = false;
            for (String id : lockedCategoryIds) {
                if (stream.getCategoryId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                unmatchedStreams.add(stream);
            }
        }
        return unmatchedStreams;
    }

    /**
     * Returns true as soon as any stream in the list has a category among the given ids. The
     * number-entry path uses it, so a typed number is refused if any channel matching it is in a
     * locked category.
     */
    private boolean belongsToCategories(ArrayList<LiveStream> streamCategories, ArrayList<String> lockedCategoryIds) {
        boolean contains = false;
        for (LiveStream stream : streamCategories) {
            for (String id : lockedCategoryIds) {
                if (stream.getCategoryId().equals(id)) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                break;
            }
        }
        return contains;
    }

    /**
     * The top box, the control row and the seek/time row always change together. onBackPressed and
     * the key handlers test only the top box to decide whether the controls are showing.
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
     * Plays the entry whose channel number equals selectedPosition, falling back to index 0 when
     * none matches. It saves the entry's id and index to preferences and schedules the guide
     * lookup. Despite its name, selectedPosition is a channel number, not a list index.
     */
    private void playFromList(ArrayList<LiveStream> streams, int selectedPosition) {
        if (streams != null && streams.size() > 0) {
            int position = getPositionByNumber(streams, selectedPosition);
            String streamName;
            String streamNum;
            int id;
            String epgChannelId;
            String epgChannelLogo;
            streamName = streams.get(position).getName();
            streamNum = streams.get(position).getNum();
            // Stream ids are parsed as int, so a non-numeric id throws NumberFormatException here.
            id = Integer.parseInt(streams.get(position).getStreamId());
            epgChannelId = streams.get(position).getEpgChannelId();
            epgChannelLogo = streams.get(position).getStreamIcon();

            // Setting the wrapper's playing position first lets previous/next step from this
            // entry.
            playerController.setPlayingPosition(position);

            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(streams.get(position).getStreamId()));
                playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                playingPositionEditor.apply();
            }

            currentVideoId = id;

            playerController.showStatus(streamNum + " - " + streamName);
            playerController.play(streamBaseUrl, id, allowedFormat, keepFocus);
            // The wrapper's retry counters are zeroed after every play call, here and on every
            // other channel-change path.
            playerController.retryCount = 0;
            playerController.isRetrying = false;

            // Pending guide lookups are dropped, so a quick second change cannot paint the
            // previous channel's guide. The 300 ms delay lets the placeholder text show first.
            loadingHandler.removeCallbacksAndMessages(null);
            showProgramLoading();
            loadingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    loadEpgInfo(epgChannelId, epgChannelLogo);

                }
            }, 300);


            // Hides the controls after playback starts; setupPlayerLayout, called at the end of
            // onResume, shows them again and starts the timer.
            hideControls();
        }

    }

    /**
     * Find EPG information of current streams
     *
     * @param epgChannelId   epg id of stream
     * @param epgChannelLogo logo of stream
     */

    public void loadEpgInfo(String epgChannelId, String epgChannelLogo) {
        // Scans the channel's guide entries in order and shows the first one AppUtils reports as
        // airing now. It sets the bar to 100 minus AppUtils' percentage, shows the entry's times
        // and the logo, and shows the following entry as "Next". For example, a progress result of
        // 30 sets the bar to 70. Progress 100 or an empty title stops the scan with "No Program
        // Found". A missing helper or preferences object, an empty channel id or no guide list all
        // end the same way.
        noProgramFound = true;
        if (streamDatabase != null && epgShiftPrefs != null) {
            if (epgChannelId != null && !epgChannelId.equals("")) {
                ArrayList<EpgProgram> epgProgramsList = streamDatabase.getEpgByChannelId(epgChannelId);
                if (epgProgramsList != null) {
                    for (int i = 0; i < epgProgramsList.size(); i++) {
                        String epgStart = epgProgramsList.get(i).getStart();
                        String epgStop = epgProgramsList.get(i).getStop();
                        String epgDesc = epgProgramsList.get(i).getTitle();
                        Long startTimeInMillis = AppUtils.parseEpgTime(epgStart);
                        Long stopTimeInMillis = AppUtils.parseEpgTime(epgStop);
                        if (AppUtils.isCurrentProgram(startTimeInMillis, stopTimeInMillis, this)) {
                            int progress = AppUtils.getProgressPercent(startTimeInMillis, stopTimeInMillis, this);
                            // A progress value of 0 matches no branch, so that entry is skipped
                            // and the loop moves on to the next one.
                            if (progress != 0) {
                                int remainingProgress = 100 - progress;
                                if (remainingProgress != 0) {
                                    if (epgDesc != null && !epgDesc.equals("")) {
                                        noProgramFound = false;
                                        progressBar.setProgress(remainingProgress);
                                        currentProgramText.setText("Now: " + epgDesc);
                                        currentTimeText.setText(timeFormatter.format(startTimeInMillis) + " - " + timeFormatter.format(stopTimeInMillis));
                                        // The logo is updated only when a current program is
                                        // found. Without a logo address, the placeholder is set on
                                        // API 21 and up only; older versions keep the previous
                                        // image.
                                        if (epgChannelLogo != null && !epgChannelLogo.equals("")) {
                                            Picasso.with(context).load(epgChannelLogo).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                        } else {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                            }
                                        }
                                        // The next program is simply the following list entry, so
                                        // this relies on the list being ordered by start time. On
                                        // the last entry, the "Next" lines keep their loading
                                        // text.
                                        if (i + 1 < epgProgramsList.size()) {
                                            String epgStart2 = epgProgramsList.get(i + 1).getStart();
                                            String epgStop2 = epgProgramsList.get(i + 1).getStop();
                                            String epgDesc2 = epgProgramsList.get(i + 1).getTitle();
                                            Long startTimeInMillis2 = AppUtils.parseEpgTime(epgStart2);
                                            Long stopTimeInMillis2 = AppUtils.parseEpgTime(epgStop2);
                                            nextProgramTimeText.setText(timeFormatter.format(startTimeInMillis2) + " - " + timeFormatter.format(stopTimeInMillis2));
                                            nextProgramText.setText("Next: " + epgDesc2);
                                        }
                                        break;
                                    } else {
                                        noProgramFound = true;
                                        break;
                                    }
                                } else {
                                    noProgramFound = true;
                                    break;
                                }
                            }
                        }

                    }
                } else {
                    noProgramFound = true;
                }
            } else {
                noProgramFound = true;
            }
        }
        if (noProgramFound) {
            showNoProgramFound();
        }
    }


    /**
     * Resets the bar and both guide lines; the channel logo is left as it was.
     */
    private void showNoProgramFound() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: No Program Found");
        currentTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextProgramTimeText.setText("");
    }


    /**
     * Hides the controls 7 s after the call. Callers cancel first and then show, so each
     * interaction restarts the full 7 s.
     */
    private void scheduleHideControls() {
        hideControlsHandler.postDelayed(new Runnable() {
            @Override public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Removes every pending runnable on this handler, which only ever carries the hide task.
     */
    private void cancelHideControls() {
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Play and pause share one spot and exactly one is visible, showing the action the next press
     * will take.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the wrapper's position back one, wrapping to the end; with 5 streams, position 0
     * becomes 4. Only the position changes; the caller starts playback.
     */
    private void selectPreviousChannel() {
        int position = playerController.getPlayingPosition();
        if (position == 0) {
            playerController.setPlayingPosition(currentStreams.size() - 1);
        } else {
            playerController.setPlayingPosition(position - 1);
        }
    }

    /**
     * Moves the position forward one, wrapping to the start; with 5 streams, position 4 becomes 0.
     */
    private void selectNextChannel() {
        int position = playerController.getPlayingPosition();
        if (position == currentStreams.size() - 1) {
            playerController.setPlayingPosition(0);
        } else {
            playerController.setPlayingPosition(position + 1);
        }
    }

    /**
     * Linear search for the first entry whose number parses to channelNumber. It returns 0 when
     * none matches, so an unknown number plays the first channel. A non-numeric number field
     * throws NumberFormatException.
     */
    public int getPositionByNumber(ArrayList<LiveStream> listChannels, int channelNumber) {
        int selectedChannelPosition = 0;
        for (int index = 0; index < listChannels.size(); index++) {
            if (Integer.parseInt(listChannels.get(index).getNum()) == channelNumber) {
                selectedChannelPosition = index;
                break;
            }
        }
        return selectedChannelPosition;
    }


    /**
     * One handler serves all control buttons. When the control row is hidden, a press only reveals
     * the controls and restarts the timer. The button's action runs only when it is pressed while
     * the controls are visible.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerController.mediaPlayer != null && playButton != null) {
                        playerController.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerController.mediaPlayer != null && pauseButton != null) {
                        playerController.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerController.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Earlier pending channel starts are cancelled, so repeated presses walk
                        // the list but only the channel reached last is played, 1.5 s after the
                        // final press. The channel name is shown at once.
                        switchHandler.removeCallbacksAndMessages(null);
                        selectPreviousChannel();
                        isChannelSwitching = true;
                        int position = playerController.getPlayingPosition();
                        if (currentStreams != null && position >= 0 && position <= currentStreams.size() - 1) {
                            String streamName = currentStreams.get(position).getName();
                            String streamNum = currentStreams.get(position).getNum();
                            String streamId = currentStreams.get(position).getStreamId();
                            playerController.showStatus(streamNum + " - " + streamName);
                            // openedVideoID is updated immediately, before the delayed play
                            // starts.
                            SharedPreferences.Editor editor = openedVideoPrefs.edit();
                            editor.putInt("openedVideoID", Integer.parseInt(streamId));
                            editor.apply();
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads currentStreams when the delay ends, so if the list is
                                    // replaced in the meantime, a different stream plays.
                                    playerController.play(streamBaseUrl, Integer.parseInt(currentStreams.get(position).getStreamId()),
                                            allowedFormat, keepFocus);
                                    playerController.retryCount = 0;
                                    playerController.isRetrying = false;
                                }
                            }, 1500);

                            // The guide follows the same cancel, placeholder, then 300 ms lookup
                            // pattern as playFromList.
                            loadingHandler.removeCallbacksAndMessages(null);

                            showProgramLoading();

                            loadingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpgInfo(currentStreams.get(position).getEpgChannelId(), currentStreams.get(position).getStreamIcon());

                                }
                            }, 300);
                            // The id and position are saved at press time, not when the delayed
                            // play starts.
                            currentVideoId = Integer.parseInt(currentStreams.get(position).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(position).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                playingPositionEditor.apply();
                            }

                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerController.mediaPlayer != null) {
                        nextButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        isChannelSwitching = true;
                        selectNextChannel();
                        // Mirrors the previous-channel flow, using selectNextChannel and the same
                        // 1.5 s play delay and 300 ms guide delay.
                        final int position = playerController.getPlayingPosition();
                        if (currentStreams != null && position <= currentStreams.size() - 1) {
                            String streamName = currentStreams.get(position).getName();
                            String streamNum = currentStreams.get(position).getNum();
                            String streamId = currentStreams.get(position).getStreamId();
                            playerController.showStatus(streamNum + " - " + streamName);

                            SharedPreferences.Editor editor = openedVideoPrefs.edit();
                            editor.putInt("openedVideoID", Integer.parseInt(streamId));
                            editor.apply();


                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playerController.play(streamBaseUrl, Integer.parseInt(currentStreams.get(position).getStreamId()),
                                            allowedFormat, keepFocus);
                                    playerController.retryCount = 0;
                                    playerController.isRetrying = false;
                                }
                            }, 1500);


                            loadingHandler.removeCallbacksAndMessages(null);

                            showProgramLoading();

                            loadingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadEpgInfo(currentStreams.get(position).getEpgChannelId(), currentStreams.get(position).getStreamIcon());

                                }
                            }, 300);

                            currentVideoId = Integer.parseInt(currentStreams.get(position).getStreamId());
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(position).getStreamId()));
                                playingVideoEditor.apply();
                            }
                            if (playingPositionEditor != null) {
                                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                playingPositionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Opens the track popup, which stays closed if nothing is playing.
                    showTrackSelectionPopup(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // The list button works even when the controls are hidden: it toggles the app bar and
            // gives it focus.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }

                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The wrapper cycles the aspect ratio, and the step is skipped while playback
                    // is paused.
                    if (playerController.mediaPlayer.isPlaying()) {
                        playerController.cycleAspectRatio();
                    }

                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Switches only between VISIBLE and GONE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(final View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }


    /**
     * Focus effect for the popup's radio buttons: the view grows to 107% on focus and returns to
     * 100% when focus leaves, each axis animated over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View targetView;

        public FocusScaleListener(View targetView) {
            this.targetView = targetView;
        }

        private void animateScaleX(float targetScaleX) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(targetView, "scaleX", targetScaleX);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void animateScaleY(float targetScaleY) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(targetView, "scaleY", targetScaleY);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + targetView.getTag());

                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, which is why this
        // call comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_full_epg);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Guide-shift preferences are read from the login preference file; loadEpgInfo only needs
        // this object to be non-null.
        epgShiftPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        currentlyPlayingPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        // The editors are created once and reused by every channel-change path.
        playingVideoEditor = currentlyPlayingPrefs.edit();
        currentlyPlayingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = currentlyPlayingPositionPrefs.edit();
        openedVideoPrefs = context.getSharedPreferences("openedVideo", MODE_PRIVATE);
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        // Intent extras carry the stream id, channel number and category id, each defaulting to 0;
        // category 0 means all channels.
        int openedStreamID = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        int openedCategoryID = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        // The opened stream id is saved before any playback starts; previous/next overwrite it
        // later.
        SharedPreferences.Editor openedVideoEditor = openedVideoPrefs.edit();
        openedVideoEditor.putInt("openedVideoID", openedStreamID);
        openedVideoEditor.apply();

        // Built once from the stored preferences, so later preference changes take effect only
        // when the screen is created again.
        streamBaseUrl = "http://" + serverUrl + ":" + serverPort + "/live/" + username + "/" + password + "/";
        // The database helper has to exist before getLockedCategoryIds runs further down.
        streamDatabase = new LiveStreamDbHelper(this);
        categoryDb = new CatchupDbHelper(context);

        switchHandler = new Handler();
        hideControlsHandler = new Handler();
        delayHandler = new Handler();
        loadingHandler = new Handler();
        numberInputHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);

        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        channelRecyclerView = findViewById(R.id.my_recycler_view);
        loaderProgressBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordFoundText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        vlcSeekBar = findViewById(R.id.vlcSeekbar);

        videoSurfaceView = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitlesSurfaceView = findViewById(R.id.subtitles_surface);
        infoText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        channelJumpingLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpingText = findViewById(R.id.app_channel_jumping_text);
        surfaceHolder = videoSurfaceView.getHolder();
        // The wrapper receives the video and subtitle surfaces, the info text and the seek bar;
        // all playback calls go through it.
        playerController = new VlcPlayer2(this, videoSurfaceView, surfaceHolder, infoText, vlcSeekBar, subtitlesSurfaceView);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        // Guide times use the user's stored pattern; SimpleDateFormat throws
        // IllegalArgumentException for an invalid pattern.
        timeFormatter = new SimpleDateFormat(timeFormat);
        // Every control button shares this activity's onClick, which dispatches on the view id.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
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
        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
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

        middleLayout = (RelativeLayout) findViewById(R.id.middle);
        // The lists are created here because onResume, which runs next, fills and filters them.
        categoryItems = new ArrayList<>();
        filteredCategories = new ArrayList<>();
        allCategories = new ArrayList<>();
        unmatchedStreams = new ArrayList<>();
        filteredStreams = new ArrayList<>();
        currentStreams = new ArrayList<>();
        recentStreams = new ArrayList<>();
        favoriteStreams = new ArrayList<>();
        searchStreams = new ArrayList<>();
        // Appends to the field initialised at its declaration and returns that same list.
        lockedCategoryIds = getLockedCategoryIds();
        // Turns the category extra into the string onResume dispatches on. All three branches
        // produce the same result as String.valueOf(openedCategoryID).
        if (openedCategoryID == 0) {
            selectedCategoryId = "0";
        } else if (openedCategoryID == -1) {
            selectedCategoryId = "-1";

        } else {
            selectedCategoryId = String.valueOf(openedCategoryID);

        }


    }


    /**
     * Channel up/down act on key down. The controls are shown first, so the following performClick
     * passes onClick's visibility check and changes the channel at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                // All other keys, including back, get the default handling.
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // with no channel found there is no player for the keys
        if (playerController.mediaPlayer == null) {
            return super.onKeyUp(keyCode, event);
        }
        boolean handled = true;
        // Separates the first event of a press from auto-repeats, which matters for the play/pause
        // keys below.
        boolean firstEvent = event.getRepeatCount() == 0;
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:

                // Centre/Enter only reveals the controls and focuses the button that matches the
                // play state. While the top box is visible, the key is consumed here without
                // further action.
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (playerController.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }

                break;

            // Up steps to the next channel and down to the previous one, through the same click
            // path as the buttons.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Left and right only restart the hide timer; they do not reveal hidden controls.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                break;
            // For numeric keys
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Each digit restarts the 3 s wait, so typing 1 and then 2 within 3 s forms "12".
                numberInputHandler.removeCallbacksAndMessages(null);
                if (keyCode == KeyEvent.KEYCODE_0) {
                    channelNumberInput.append(0);
                } else if (keyCode == KeyEvent.KEYCODE_1) {
                    channelNumberInput.append(1);
                } else if (keyCode == KeyEvent.KEYCODE_2) {
                    channelNumberInput.append(2);
                } else if (keyCode == KeyEvent.KEYCODE_3) {
                    channelNumberInput.append(3);
                } else if (keyCode == KeyEvent.KEYCODE_4) {
                    channelNumberInput.append(4);
                } else if (keyCode == KeyEvent.KEYCODE_5) {
                    channelNumberInput.append(5);
                } else if (keyCode == KeyEvent.KEYCODE_6) {
                    channelNumberInput.append(6);
                } else if (keyCode == KeyEvent.KEYCODE_7) {
                    channelNumberInput.append(7);
                } else if (keyCode == KeyEvent.KEYCODE_8) {
                    channelNumberInput.append(8);
                } else if (keyCode == KeyEvent.KEYCODE_9) {
                    channelNumberInput.append(9);
                }

                channelJumpingText.setText(channelNumberInput.toString());
                channelJumpingLayout.setVisibility(View.VISIBLE);

                numberInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The typed string is looked up as a channel number among live streams,
                        // and the buffer is cleared whether or not a match exists.
                        String accumulatedNumbers = channelNumberInput.toString();

                        channelJumpingText.setText("");
                        channelJumpingLayout.setVisibility(View.GONE);
                        ArrayList<LiveStream> channelsList = streamDatabase.getStreamsByNum(accumulatedNumbers, "live");
                        channelNumberInput.setLength(0);
                        if (channelsList != null && channelsList.size() != 0) {
                            boolean unlocked = false;
                            int lockCount = streamDatabase.getLockCount();
                            // When locks exist, the number is refused if any matching stream is in
                            // a locked category; otherwise the first match plays.
                            if (lockCount > 0 && channelsList != null && lockedCategoryIds != null) {
                                unlocked = !belongsToCategories(channelsList, lockedCategoryIds);
                            } else {
                                unlocked = true;
                            }
                            if (unlocked) {
                                cancelHideControls();
                                showControls();
                                scheduleHideControls();
                                String id = channelsList.get(0).getStreamId();
                                String name = channelsList.get(0).getName();
                                String epgChannelId = channelsList.get(0).getEpgChannelId();
                                String epgChannelLogo = channelsList.get(0).getStreamIcon();
                                // Plays the first match and loads the guide at once, without the
                                // 300 ms delay. The wrapper's list position and the saved position
                                // are left as they were, so previous/next still step from the
                                // earlier list entry.
                                playerController.showStatus(accumulatedNumbers + " - " + name);
                                playerController.play(streamBaseUrl, Integer.parseInt(id), allowedFormat, keepFocus);
                                playerController.retryCount = 0;
                                playerController.isRetrying = false;
                                showProgramLoading();
                                loadEpgInfo(epgChannelId, epgChannelLogo);
                                currentVideoId = Integer.parseInt(id);
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", id);
                                    playingVideoEditor.apply();
                                }
                                channelsList.clear();
                            } else {
                                // A refused number shows the same message as an unknown number,
                                // and the message clears after 1 s.
                                channelJumpingText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpingLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        channelJumpingText.setText("");
                                        channelJumpingLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        } else {
                            channelJumpingText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpingLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    channelJumpingText.setText("");
                                    channelJumpingLayout.setVisibility(View.GONE);
                                }
                            }, 1000);
                        }
                    }
                }, 3000);

                break;
            // Toggle keys: the first event starts a paused player; every other case, including
            // auto-repeats, pauses.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (firstEvent && !playerController.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerController.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                    break;
                }
                cancelHideControls();
                showControls();
                scheduleHideControls();
                playerController.mediaPlayer.pause();
                showPlayButton();
                playButton.requestFocus();
                break;
            // Play only starts a paused player and ignores repeats.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (firstEvent && !playerController.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerController.mediaPlayer.play();
                    showPauseButton();

                    pauseButton.requestFocus();
                }
                break;
            // Stop is handled the same way as pause: only the first event pauses a playing player.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (firstEvent && playerController.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    playerController.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            // Rewind and fast-forward keys are forwarded to clicks on the matching buttons.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }


    /**
     * Final step of onResume. It hides the system bars, sizes the video surface to fill its
     * parent, hides the settings layout, shows the controls with the timer, and focuses pause or
     * play to match the player state.
     */
    public void setupPlayerLayout() {
        playerController.hideSystemUi();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        videoSurfaceView.setLayoutParams(layoutParams);

        settingsLayout.setVisibility(View.GONE);
        playerController.setKeepFocus(keepFocus);
        cancelHideControls();
        showControls();
        scheduleHideControls();

        if (playerController.mediaPlayer != null && playerController.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerController != null) {
            playerController.hideSystemUi();
        }

        // The list is reloaded on every resume and the intent's channel number is played again.
        // Returning to the screen therefore restarts that channel, not the last one switched to.
        if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("0")) {
            loadAllStreams();
            if (currentStreams != null && currentStreams.size() != 0) {
                playFromList(currentStreams, videoNumber);
            } else {
                showNoChannelFound();
            }
        } else if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("-1")) {
            loadSavedStreams();
            if (currentStreams != null && currentStreams.size() != 0) {
                playFromList(currentStreams, videoNumber);
            } else {
                showNoChannelFound();
            }
        } else {
            loadStreamsByCategory(selectedCategoryId);
            if (currentStreams != null && currentStreams.size() != 0) {
                playFromList(currentStreams, videoNumber);
            } else {
                showNoChannelFound();
            }
        }
        setupPlayerLayout();
    }

    /**
     * Hides the controls and the video surface and shows the status message instead; nothing in
     * this class makes the surface visible again.
     */
    public void showNoChannelFound() {
        hideControls();
        videoSurfaceView.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.no_channel_found));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback and shows the play button with the controls. The player is released only
        // in onDestroy.
        paused = true;
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (playerController.mediaPlayer != null && pauseButton != null) {
            playerController.mediaPlayer.pause();
            showPlayButton();
        }
    }

    @Override
    protected void onStop() {
        playerController.setKeepFocus(keepFocus);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player is released after the framework teardown; the null check covers a failure
        // before onCreate built the wrapper.
        super.onDestroy();
        if (playerController != null) {
            playerController.releasePlayer();
        }
    }

    /**
     * Adds the id of each category lock whose status is "1" to lockedCategoryIds. Calling it again
     * would add duplicate ids.
     */
    private ArrayList<String> getLockedCategoryIds() {

        categoryLocks = streamDatabase.getCategoryLocks();
        if (categoryLocks != null) {
            for (AllowedCategory category : categoryLocks) {

                if (category.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(category.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Adds delta to the player's raw audio delay, then refreshes the label and the stored value.
     * From a raw delay of 0, one plus press gives 50000, shown as 50 ms, and a minus press returns
     * it to 0. Negative values are allowed.
     */
    public void changeAudioDelay(long delta) {
        long newDelay = playerController.mediaPlayer.getAudioDelay() + delta;
        playerController.mediaPlayer.setAudioDelay(newDelay);
        refreshTrackDelay("audio");
    }

    /**
     * Same as the audio version for the subtitle delay. Two minus presses from 0 give -100000,
     * shown as "-100 ms".
     */
    public void changeSubtitleDelay(long delta) {
        long newDelay = playerController.mediaPlayer.getSpuDelay() + delta;
        playerController.mediaPlayer.setSpuDelay(newDelay);
        refreshTrackDelay("subtitle");
    }

}
