/*
 * Plays live TV channels in a split screen of channel list, guide and video box, and switches the
 * video box to full screen on demand. Channels and categories come from LiveStreamDbHelper with
 * locked categories filtered out. Favourites come from CatchupDbHelper, and the category ids "0",
 * "-1" and "-2" stand for All, Favourites and uncategorized. onCreate builds the category ring and
 * picks the starting category, and onResume loads that category's channels and calls playFromList.
 * Later, list clicks, the arrow buttons, the D-pad and digit keys call VlcPlayer.play with baseUrl
 * and a stream id. Shared fields such as currentChannels, currentStreamId, isFullscreen and the
 * Handlers tie these paths together, and the player and adapter are released in onStop and rebuilt
 * on every onResume.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.flash.ip.R;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppState;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.AppUtils;
import com.cynorix.iptvsmarterstvbox.model.Category;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.cynorix.iptvsmarterstvbox.model.database.AllowedCategory;
import com.cynorix.iptvsmarterstvbox.model.database.CatchupDbHelper;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDbHelper;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgProgram;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.cynorix.iptvsmarterstvbox.view.adapter.LiveChannelAdapter;
import com.cynorix.iptvsmarterstvbox.view.player.VlcPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Serves as click listener for the player buttons and category arrows, and as the file chooser's
 * callback; the surface and navigation callbacks have empty or false bodies.
 */
public class NSTVLCPlayerSkyActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    /**
     * Read in onCreate for the pattern that timeFormatter is built from.
     */
    private static SharedPreferences prefsTimeFormat;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    boolean theFirstTime = false;
    public ListView channelList;
    public ArrayList<LiveStream> allChannels;
    public ArrayList<LiveStream> favouriteChannels;
    LiveStreamDbHelper liveStreamDb;
    ProgressBar listLoader;
    public TextView categoriesText;
    public RelativeLayout categoriesLayout;
    RecyclerView recyclerView;
    ProgressBar loader;
    Toolbar toolbar;
    SearchView searchView;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    public Context activityContext;
    LiveChannelAdapter channelAdapter;
    private SharedPreferences epgShiftPrefs;
    private SharedPreferences allowedFormatPrefs;
    public String allowedFormat;
    RelativeLayout settingsLayout;
    TextView dateText;
    TextView timeText;
    public RelativeLayout middleLayout;
    RelativeLayout videoBoxLayout;
    TextView videoWidthText;
    TextView videoHeightText;
    TextView videoMarginRightText;
    /**
     * Stays -1 until onCreate reads the uncategorized stream count; only a positive count adds the
     * uncategorized entry to the ring.
     */
    int uncategorizedCount = -1;
    public String baseUrl;
    /**
     * Stream id of the channel last sent to the player. A list click on this same id enters full
     * screen instead of restarting playback.
     */
    public int currentStreamId;
    public String currentEpgChannelId;
    private SharedPreferences loginPrefs;
    RelativeLayout playerSkyLayout;
    ProgressBar epgProgressBar;
    LinearLayout hideLayout1;
    LinearLayout hideLayout4;
    RelativeLayout hideLayout5;
    RelativeLayout hideLayout6;
    RelativeLayout footerLayout;
    private AppCompatImageView categoryBackButton;
    private AppCompatImageView categoryForwardButton;
    LinearLayout noGuideLayout;
    LinearLayout epgLoader;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    TextView epg1DateText;
    TextView epg2DateText;
    TextView epg3DateText;
    TextView epg4DateText;
    TextView epg1ProgramText;
    TextView epg2ProgramText;
    TextView epg3ProgramText;
    TextView epg4ProgramText;
    LinearLayout epg1Box;
    LinearLayout epg2Box;
    LinearLayout epg3Box;
    LinearLayout epg4Box;
    /**
     * "0" is All, "-1" Favourites, "-2" uncategorized, and any other value is a database category
     * id; onResume and showPlayerLayout branch on it.
     */
    String selectedCategoryId = "";
    String selectedCategoryName = "";
    public boolean keepPlayerOpen = true;
    public long overlayHideDelayMs = 2500L;
    public boolean isOverlayEnabled = true;
    private ArrayList<Category> allCategories;
    private ArrayList<AllowedCategory> categoryLocks;
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();  // Array List to Store Locked Category Ids
    private ArrayList<Category> unlockedCategories;  // Array List to Store Unlocked Categories
    private ArrayList<Category> visibleCategories;
    /**
     * Ring of categories that the back and forward controls step through. After onCreate, when
     * categories were loaded, index 0 holds All and index 1 Favourites.
     */
    private ArrayList<Category> navigableCategories;
    private ArrayList<Category> pendingCategories;
    private ArrayList<CategoryItem> filteredFavourites;
    private ArrayList<LiveStream> unlockedChannels;  // Array List to Store Unlocked Channels
    /**
     * Holds the same list object that excludeLockedChannels returns, which is unlockedChannels
     * itself.
     */
    private ArrayList<LiveStream> visibleChannels;
    /**
     * Channel list currently shown and played. The player's position, playingIndex and the stored
     * position preference are all indexes into it.
     */
    private ArrayList<LiveStream> currentChannels;
    private ArrayList<LiveStream> bufferedChannels;
    private CatchupDbHelper favouritesDb;
    private ArrayList<LiveStream> categoryChannels;
    private ArrayList<LiveStream> tempChannels;
    /**
     * Opened once in onCreate and reused on every channel change to store the playing stream id
     * and its list position.
     */
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public EditText searchEditText;
    public ImageView channelLogo;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    /**
     * Set by collapseSearch so that the query-change callback fired by collapsing the search view
     * is ignored once instead of refiltering the list.
     */
    boolean suppressSearchQuery = false;
    /**
     * True while setChannelList is showing the no-record message for an empty list, so that
     * collapseSearch leaves the message visible.
     */
    boolean noRecordShown = false;
    public boolean epgNotFound = true;
    /**
     * Mirrored into vlcPlayer.setPaused, which is how playFromList recovers it after the player is
     * released in onStop.
     */
    public boolean isFullscreen = false;
    /**
     * Set when the channel changes while in full screen. showPlayerLayout then reloads the list
     * and moves the selection to the playing channel.
     */
    public boolean isCategorySwitch = false;
    /**
     * True after a digit entry has played a channel; showPlayerLayout uses it to select that
     * number's row.
     */
    public boolean jumpPending = false;
    public boolean isFirstLoad = true;
    /**
     * Created once in onCreate and released in onStop and onDestroy; onResume calls play on it
     * again through playFromList.
     */
    VlcPlayer vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText, displayText;
    SeekBar vlcSeekBar;
    public LinearLayout seekbarTimeLayout;
    /**
     * Each handler carries one kind of delayed work so that it can be cancelled on its own:
     * channel-switch playback, control hiding, guide loading, now/next refresh and digit entry.
     */
    Handler channelSwitchHandler;
    Handler controlsHideHandler;
    Handler epgHandler;
    Handler playHandler;
    Handler numberJumpHandler;
    /**
     * Number that the last digit entry settled on; null until the first entry timer fires.
     */
    String jumpNumber;
    Menu optionsMenu;
    MenuItem searchMenuItem;

    /**
     * Collects the category ids whose lock status is "1". It appends to the lockedCategoryIds
     * field rather than a new list, so a repeated call adds the same ids again; the membership
     * checks that use the list give the same answers with repeats.
     */
    private ArrayList<String> loadLockedCategoryIds() {
        categoryLocks = liveStreamDb.getCategoryLocks();
        if (categoryLocks != null) {
            for (AllowedCategory item : categoryLocks) {
                if (item.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(item.getCategoryId());
                }
            }
        }

        return lockedCategoryIds;
    }

    /**
     * Resets the now/next area to its not-found texts and an empty bar; updateEpgDisplay calls it
     * when no usable current program is found.
     */
    private void showNoProgramFound() {
        epgProgressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_program_found));
        currentTimeText.setText("");

        nextProgramText.setText(getResources().getString(R.string.next_program_found));
        nextProgramTimeText.setText("");
    }

    /**
     * Called right away on every channel change so the old channel's now/next text is replaced
     * during the 300 ms before updateEpgDisplay runs.
     */
    private void showProgramLoading() {
        epgProgressBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_loading));
        currentTimeText.setText("");

        nextProgramText.setText(getResources().getString(R.string.next_loading));
        nextProgramTimeText.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Collapsing first also sets suppressSearchQuery, so the collapse itself does not refilter
        // the list.
        collapseSearch();
        searchMenuItem = item;
        int id = item.getItemId();
        // Home replaces this screen, while settings opens on top of it so that back returns here.
        if (id == R.id.nav_home) {
            Intent i = new Intent(NSTVLCPlayerSkyActivity.this, NewDashboardActivity.class);
            startActivity(i);
            finish();
        }
        if (id == R.id.nav_settings) {
            Intent i = new Intent(NSTVLCPlayerSkyActivity.this, SettingsActivity.class);
            startActivity(i);
        }
        // Logout only asks for confirmation here; the sign-out itself is done by
        // AppUtils.logoutUser.
        if (id == R.id.action_logout1) {
            if (activityContext != null) {
                new AlertDialog.Builder(activityContext, R.style.AlertDialogCustom)
                        .setTitle(getResources().getString(R.string.logout_title))
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppUtils.logoutUser(activityContext);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
        boolean rv;

        // The search item returns true without calling super. Every other id, including home,
        // settings and logout after their own action, falls through to the superclass result.
        if (id == R.id.action_search) {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // The first change after collapseSearch is swallowed and resets the flag, so
                    // later typing filters again.
                    if (suppressSearchQuery) {
                        suppressSearchQuery = false;
                    } else {
                        noRecordText.setVisibility(View.GONE);
                        if (channelAdapter != null) {
                            // Filtering is skipped while the no-stream text is visible, and also
                            // when that view is null.
                            if (noStreamText != null && noStreamText.getVisibility() != View.VISIBLE) {
                                channelAdapter.getFilter().filter(query);
                            }
                        }
                    }
                    return false;
                }
            });
            rv = true;
        } else {
            // Both refresh entries confirm first and then hand off to AppUtils, one reloading
            // channels and VOD, the other the TV guide.
            if (id == R.id.menu_load_channels_vod1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(activityContext.getResources().getString(R.string.confirm_to_refresh));
                builder.setMessage(activityContext.getResources().getString(R.string.do_you_want_toproceed));
                builder.setIcon(R.drawable.questionmark);
                builder.setPositiveButton(activityContext.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.loadChannelsAndVod(activityContext);
                            }
                        });

                builder.setNegativeButton(activityContext.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
                builder.show();

            }
            if (id == R.id.menu_load_tv_guide1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(activityContext.getResources().getString(R.string.confirm_to_refresh));
                builder.setMessage(activityContext.getResources().getString(R.string.do_you_want_toproceed));
                builder.setIcon(R.drawable.questionmark);
                builder.setPositiveButton(activityContext.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.loadTvGuide(activityContext);
                            }
                        });

                builder.setNegativeButton(activityContext.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
            rv = super.onOptionsItemSelected(item);
        }
        return rv;
    }

    /**
     * Keeps the categories whose id matches no locked id. It appends them to the
     * unlockedCategories field and returns that same list, so a caller holding the result shares
     * it with the field. Nothing here clears the field before appending.
     */
    private ArrayList<Category> excludeLockedCategories(ArrayList<Category> catList, ArrayList<String> lockIds) {
        for (Category item : catList) {
            int hasLockId = 0;
            for (String lockId : lockIds) //Iterate over different lock Id's
            {
                if (item.getCategoryId().equals(lockId)) //Check if there is any category that has locked category ID
                {
                    hasLockId = 1;
                    break;
                }
            }
            if (hasLockId == 0) {
                unlockedCategories.add(item);
            }
        }
        return unlockedCategories;
    }

    /**
     * Same filter for channels, appending to unlockedChannels and returning it; the load methods
     * clear unlockedChannels first. Example: channels in categories 5, 7 and 5 with lock id 7 give
     * the two channels of category 5.
     */
    private ArrayList<LiveStream> excludeLockedChannels(ArrayList<LiveStream> channelList, ArrayList<String> lockIds) {
        for (LiveStream item : channelList) {
            int hasLockId = 0;
            for (String lockId : lockIds) //Iterate over different lock Id's
            {
                if (item.getCategoryId().equals(lockId)) //Check if there is any channel that has locked category ID
                {
                    hasLockId = 1;
                    break;
                }
            }
            if (hasLockId == 0) {
                unlockedChannels.add(item);
            }
        }
        return unlockedChannels;
    }


    /**
     * Unlike the two filters above, builds a new list on every call, so repeated calls do not
     * accumulate entries.
     */
    private ArrayList<CategoryItem> excludeLockedFavourites(ArrayList<CategoryItem> favoursList, ArrayList<String> lockIds) {
        filteredFavourites = new ArrayList<>();
        for (CategoryItem item : favoursList) {
            int hasLockId = 0;
            for (String lockId : lockIds) //Iterate over different lock Id's
            {
                if (item.getCategoryID().equals(lockId)) //Check if there is any favourite that has locked category ID
                {
                    hasLockId = 1;
                    break;
                }
            }
            if (hasLockId == 0) {
                filteredFavourites.add(item);
            }
        }

        return filteredFavourites;
    }

    /**
     * Returns true as soon as any channel belongs to a locked category; an empty channel list or
     * lock list gives false. Number entry uses it to refuse a locked channel.
     */
    private boolean containsLockedChannel(ArrayList<LiveStream> channelList, ArrayList<String> lockIds) {
        for (LiveStream item : channelList) {
            for (String lockId : lockIds) //Iterate over different lock Id's
            {
                if (item.getCategoryId().equals(lockId)) //Check if there is any channel that has locked category ID
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Run before list changes so that a leftover search does not stay applied. The no-record text
     * is hidden only when setChannelList did not show it for an empty list.
     */
    private void collapseSearch() {
        suppressSearchQuery = true;
        toolbar.collapseActionView();
        if (noRecordText != null) {
            if (!noRecordShown) {
                noRecordText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The top box, the transport controls and the seekbar row are shown and hidden together.
     * Several handlers read the top box's visibility to tell whether the controls are up.
     */
    public void hidePlayerControls() {
        // Hide the controls from this layout
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Called after channel changes. In full screen the top box stays visible, so channel info
     * remains on screen while the seekbar row is hidden.
     */
    public void hideSeekbarTime() {
        // Hide the seekbar time; keep the top box in fullscreen
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        if (isFullscreen) {
            findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        }


    }

    public void showPlayerControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Callers pair each call with cancelControlsHide first, so only one 7 second countdown is
     * pending. Without the cancel, an older countdown could hide the controls early.
     */
    private void scheduleControlsHide() {
        controlsHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePlayerControls();
            }
        }, 7000);
    }

    private void cancelControlsHide() {
        // Null removes every pending callback and message on this handler, which carries only hide
        // tasks.
        controlsHideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only one of the play and pause buttons is visible at a time, and the visible one shows what
     * a press will do.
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
     * Also clears fullscreenEnabled so enterFullscreen will not expand an empty player.
     */
    public void showNoChannels() {
        AppState.fullscreenEnabled = false;
        hidePlayerControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        epgLoader.setVisibility(View.GONE);
    }

    /**
     * Steps the player's position back through currentChannels and wraps around, for example from
     * 0 to 4 in a five-channel list. It only moves the position; the caller starts playback.
     */
    private void previousChannel() {
        int position = vlcPlayer.getPlayingPosition();
        if (position == 0) {
            vlcPlayer.setPlayingPosition(currentChannels.size() - 1);
        } else {
            vlcPlayer.setPlayingPosition(position - 1);
        }

    }

    /**
     * Forward counterpart: in a five-channel list, position 4 wraps to 0.
     */
    private void nextChannel() {
        int position = vlcPlayer.getPlayingPosition();
        if (position == currentChannels.size() - 1) {
            vlcPlayer.setPlayingPosition(0);
        } else {
            vlcPlayer.setPlayingPosition(position + 1);
        }
    }

    /**
     * Builds a full-screen popup that lists subtitle and audio tracks as radio buttons, with delay
     * steppers and a subtitle file browser. Nothing is shown unless the media player exists and is
     * playing. Picking a track saves it to preferences, applies it, and dismisses the popup 500 ms
     * later.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null) {
            if (vlcPlayer.mediaPlayer.isPlaying()) {
                RadioGroup rg = (RadioGroup) findViewById(R.id.subtitle_radio_group);
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                View layout = inflater.inflate(R.layout.subtitle_layout, rg);
                subtitlePopup = new PopupWindow(context);
                subtitlePopup.setContentView(layout);
                subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                subtitlePopup.setFocusable(true);
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (vlcPlayer != null) {
                            vlcPlayer.hideSystemUi();
                        }
                    }
                });
                RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.rl_subtitle_layout);
                RadioGroup subtitleRadioGroup = (RadioGroup) layout.findViewById(R.id.subtitle_radio_group);
                RadioGroup audioRadioGroup = (RadioGroup) layout.findViewById(R.id.audio_radio_group);

                noAudioTrackText = (TextView) layout.findViewById(R.id.tv_no_audio_track);
                noSubtitleTrackText = (TextView) layout.findViewById(R.id.tv_no_subtitle_track);

                audioDelayPlus = layout.findViewById(R.id.audio_delay_plus);
                audioDelayText = (TextView) layout.findViewById(R.id.audio_delay_ms);
                audioDelayMinus = layout.findViewById(R.id.audio_delay_minus);

                subtitleDelayPlus = layout.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = (TextView) layout.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinus = layout.findViewById(R.id.subtitle_delay_minus);

                browseSubtitleButton = (Button) layout.findViewById(R.id.bt_browse_subtitle);

                subtitleTrackPrefs = this.getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
                // The saved track ids are read back to pre-check the matching radio button; an id
                // saved as "-1" matches a track whose id is -1.
                String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                audioTrackPrefs = this.getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
                String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                // One-element arrays keep these flags writable inside the method; they record
                // whether any radio button was added to each group.
                final boolean[] isSubtitleTrackDisplayed = {false};
                final boolean[] isAudioTrackDisplayed = {false};
                if (vlcPlayer != null && VlcPlayer.spuTracks != null && VlcPlayer.spuTracks.length > 0) {
                    for (int i = 0; i < VlcPlayer.spuTracks.length; i++) {
                        isSubtitleTrackDisplayed[0] = true;
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(VlcPlayer.spuTracks[i].name);
                        // A track id of -1 is not used as a view id, because -1 is View.NO_ID and
                        // also the value RadioGroup reports for a cleared selection. The
                        // placeholder id is mapped back to -1 in the change listener.
                        if (VlcPlayer.spuTracks[i].id == -1) {
                            radioButton.setId(111111);
                        } else {
                            radioButton.setId(VlcPlayer.spuTracks[i].id);
                        }
                        radioButton.setTextSize(18);
                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setPadding(10, 10, 15, 10);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                        if (currentSubtitleTrack != null) {
                            if (currentSubtitleTrack.equals(String.valueOf(VlcPlayer.spuTracks[i].id))) {
                                radioButton.setChecked(true);
                            }
                        }
                        subtitleRadioGroup.addView(radioButton);
                    }
                }
                if (vlcPlayer != null && VlcPlayer.audioTracks != null && VlcPlayer.audioTracks.length > 0) {
                    for (int i = 0; i < VlcPlayer.audioTracks.length; i++) {
                        isAudioTrackDisplayed[0] = true;
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(VlcPlayer.audioTracks[i].name);
                        // Audio uses a different placeholder than subtitles, and each is mapped
                        // back to -1 in its own listener.
                        if (VlcPlayer.audioTracks[i].id == -1) {
                            radioButton.setId(1111111);
                        } else {
                            radioButton.setId(VlcPlayer.audioTracks[i].id);
                        }
                        radioButton.setTextColor(getResources().getColor(R.color.black));

                        radioButton.setTextSize(18);
                        radioButton.setPadding(10, 10, 15, 10);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                        if (currentAudioTrack != null) {
                            if (currentAudioTrack.equals(String.valueOf(VlcPlayer.audioTracks[i].id))) {
                                radioButton.setChecked(true);
                            }
                        }
                        audioRadioGroup.addView(radioButton);
                    }
                }
                // The no-track labels show only when the matching track array was missing or
                // empty.
                if (!isSubtitleTrackDisplayed[0]) {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.GONE);
                    }
                }
                if (!isAudioTrackDisplayed[0]) {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.GONE);
                    }
                }
                // Fills both delay texts and also writes the current delays to preferences before
                // any change is made.
                refreshDelayText("audio");
                refreshDelayText("subtitle");

                // Each press moves the delay by 50000 units, which refreshDelayText divides by
                // 1000 and shows as 50 ms.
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
                subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The choice is saved and applied at once; the popup closes half a second
                        // later, so the new check mark stays visible briefly.
                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                        if (checkedId == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            vlcPlayer.setSubtitleTrack(-1);
                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                            vlcPlayer.setSubtitleTrack(checkedId);
                        }
                        subtitleTrackEditor.apply();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500L);
                    }
                });

                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        audioTrackEditor = audioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            vlcPlayer.setAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            vlcPlayer.setAudioTrack(checkedId);
                        }
                        audioTrackEditor.apply();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500L);
                    }
                });

                // Tapping the backdrop outside the radio groups closes the popup.
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtitlePopup.dismiss();
                    }
                });
                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFileBrowser();
                    }
                });
                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                subtitlePopup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, 0);

            }
        }
    }

    /**
     * Opens the file chooser at the external storage root only when read permission is already
     * granted. Otherwise checkStoragePermission starts a permission request and the user has to
     * press browse again.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier")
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
     * Focus listener for the track radio buttons. Gaining focus swaps in the checkbox selector
     * background; losing focus animates both scale axes back to 1.0 over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View target;

        public FocusScaleListener(View t) {
            target = t;
        }

        /**
         * One animator per axis; both start at once, so the two axes change together.
         */
        private void animateScaleX(float to) {
            ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(target, "scaleX", to);
            scaleAnimator.setDuration(150);
            scaleAnimator.start();
        }

        private void animateScaleY(float to) {
            ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(target, "scaleY", to);
            scaleAnimator.setDuration(150);
            scaleAnimator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + target.getTag());
                v.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));
            } else {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }


    /**
     * Reads the player's current delay, adds the offset and writes it back, so steps add up.
     * Example: two plus presses from 0 give 100000 and the text shows 100 ms. It needs
     * vlcPlayer.mediaPlayer to be non-null, as it was when showTrackPopup wired the buttons.
     */
    public void adjustAudioDelay(long offset) {
        long currentDelay = vlcPlayer.mediaPlayer.getAudioDelay();
        vlcPlayer.mediaPlayer.setAudioDelay(currentDelay + offset);
        refreshDelayText("audio");
    }

    /**
     * Subtitle counterpart, using the player's SPU delay.
     */
    public void adjustSubtitleDelay(long offset) {
        long currentDelay = vlcPlayer.mediaPlayer.getSpuDelay();
        vlcPlayer.mediaPlayer.setSpuDelay(currentDelay + offset);
        refreshDelayText("subtitle");
    }

    /**
     * Shows the delay divided by 1000 with an " ms" suffix using integer division, so 75000 shows
     * as 75 ms and 999 as 0 ms. It saves the raw, undivided value as a string in its own
     * preferences file. Any type other than "audio" or "subtitle" sets both texts to 0 ms and
     * touches neither the player nor preferences.
     */
    private void refreshDelayText(String type) {
        if (type.equals("audio")) {
            String delay = "" + vlcPlayer.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            delay += " ms";
            audioDelayText.setText(delay);
        } else {
            if (type.equals("subtitle")) {
                String delay = "" + vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
                subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
                subtitleDelayEditor = subtitleDelayPrefs.edit();
                subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
                subtitleDelayEditor.apply();

                delay += " ms";
                subtitleDelayText.setText(delay);
            } else {
                String delay = "0 ms";
                subtitleDelayText.setText(delay);
                audioDelayText.setText(delay);
            }
        }
    }

    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private TextView overlayInfoText;
    /**
     * Set by playFromList so that the next list-selection callback, which focusing the list can
     * trigger, does not schedule a second guide load; the callback resets it.
     */
    private Boolean skipNextSelection = false;

    /**
     * Fills up to four guide boxes: the program running now and up to three entries after it in
     * the list from getEpgByChannelId, so it relies on that list being in time order. All boxes
     * are hidden first, so a null or empty channel id, a missing database or no current program
     * leaves the guide empty. The loader that callers show before posting this is hidden here as
     * well.
     */
    private void loadEpg(final String epg_channel_id) {

        epg1Box.setVisibility(View.GONE);
        epg2Box.setVisibility(View.GONE);
        epg3Box.setVisibility(View.GONE);
        epg4Box.setVisibility(View.GONE);
        noGuideLayout.setVisibility(View.GONE);
        epgLoader.setVisibility(View.GONE);

        if (epg_channel_id != null) {
            if (!epg_channel_id.equals("")) {
                if (liveStreamDb != null) {
                    ArrayList<EpgProgram> epgPrograms = liveStreamDb.getEpgByChannelId(epg_channel_id);
                    if (epgPrograms != null) {
                        for (int i = 0; i < epgPrograms.size(); i++) {

                            String epg_start = epgPrograms.get(i).getStart();
                            String epg_stop = epgPrograms.get(i).getStop();
                            String epg_title = epgPrograms.get(i).getTitle();
                            Long start_date = AppUtils.parseEpgTime(epg_start);
                            Long stop_date = AppUtils.parseEpgTime(epg_stop);


                            // Only the first program that counts as current is used; the break
                            // ends the scan once the following entries are filled.
                            if (AppUtils.isCurrentProgram(start_date, stop_date, activityContext)) {
                                epg1DateText.setText(timeFormatter.format(start_date) + " - " + timeFormatter.format(stop_date));
                                epg1ProgramText.setText(epg_title);
                                epg1ProgramText.setSelected(true);
                                epg1Box.setVisibility(View.VISIBLE);
                                // Example: with 5 programs and the current one at index 3, only
                                // box 2 (index 4) is filled, and boxes 3 and 4 stay hidden.
                                if ((i + 1) < epgPrograms.size()) {

                                    String epg_start2 = epgPrograms.get(i + 1).getStart();
                                    String epg_stop2 = epgPrograms.get(i + 1).getStop();
                                    String epg_title2 = epgPrograms.get(i + 1).getTitle();
                                    Long start_date2 = AppUtils.parseEpgTime(epg_start2);
                                    Long stop_date2 = AppUtils.parseEpgTime(epg_stop2);
                                    epg2DateText.setText(timeFormatter.format(start_date2) + " - " + timeFormatter.format(stop_date2));
                                    epg2ProgramText.setText(epg_title2);
                                    epg2ProgramText.setSelected(true);
                                    epg2Box.setVisibility(View.VISIBLE);
                                }

                                if ((i + 2) < epgPrograms.size()) {

                                    String epg_start3 = epgPrograms.get(i + 2).getStart();
                                    String epg_stop3 = epgPrograms.get(i + 2).getStop();
                                    String epg_title3 = epgPrograms.get(i + 2).getTitle();
                                    Long start_date3 = AppUtils.parseEpgTime(epg_start3);
                                    Long stop_date3 = AppUtils.parseEpgTime(epg_stop3);
                                    epg3DateText.setText(timeFormatter.format(start_date3) + " - " + timeFormatter.format(stop_date3));
                                    epg3ProgramText.setText(epg_title3);
                                    epg3ProgramText.setSelected(true);
                                    epg3Box.setVisibility(View.VISIBLE);
                                }

                                if ((i + 3) < epgPrograms.size()) {
                                    String epg_start4 = epgPrograms.get(i + 3).getStart();
                                    String epg_stop4 = epgPrograms.get(i + 3).getStop();
                                    String epg_title4 = epgPrograms.get(i + 3).getTitle();
                                    Long start_date4 = AppUtils.parseEpgTime(epg_start4);
                                    Long stop_date4 = AppUtils.parseEpgTime(epg_stop4);

                                    epg4DateText.setText(timeFormatter.format(start_date4) + " - " + timeFormatter.format(stop_date4));
                                    epg4ProgramText.setText(epg_title4);
                                    epg4ProgramText.setSelected(true);
                                    epg4Box.setVisibility(View.VISIBLE);
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from the clock thread, so the text updates are posted to the UI thread. Exceptions
     * are swallowed so one bad formatting call does not stop later updates.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentDateTimeString = Calendar.getInstance().getTime().toString();
                    String time = AppUtils.getCurrentTime(activityContext);
                    String date = AppUtils.formatDate(currentDateTimeString);
                    if (timeText != null) {
                        timeText.setText(time);
                    }
                    if (dateText != null) {
                        dateText.setText(date);
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Background loop that refreshes the clock every 500 ms until the thread is interrupted, which
     * onDestroy does.
     */
    class ClockUpdater implements Runnable {
        @Override
        public void run() {

            Thread currentThread = Thread.currentThread();
            while (!currentThread.isInterrupted()) {
                try {
                    // Update UI with the current time
                    updateClock();

                    // An interrupt during the sleep throws and clears the thread's flag. Setting
                    // the flag again in the handler makes the while condition end the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                    // Restore the interrupted status
                    currentThread.interrupt();
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Finds views, sets listeners, builds the category ring with All and Favourites in front, and
     * works out the starting category and index from the OPENED_STREAM_ID and OPENED_CAT_ID
     * extras. Playback does not start here; onResume loads the channels and plays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcplayer_sky);
        ButterKnife.bind(this);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        //Common
        activityContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Opens the same loginPrefs file; updateEpgDisplay only checks that it is non-null.
        epgShiftPrefs = activityContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        String serverURL = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // Both extras default to 0, which selects the All category when the caller passes neither.
        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        int openedCategoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        // Prefix built from the http scheme, server and port, then /live/, username and password,
        // each followed by a slash; every play call passes it together with a stream id.
        baseUrl = "http://" + serverURL + ":" + serverPort + "/live/" + username + "/" + password + "/";
        //Initialize Live
        liveStreamDb = new LiveStreamDbHelper(this);
        favouritesDb = new CatchupDbHelper(activityContext);
        //Initialize Handler
        channelSwitchHandler = new Handler();
        controlsHideHandler = new Handler();
        epgHandler = new Handler();
        playHandler = new Handler();
        numberJumpHandler = new Handler();
        //Player
        epgProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        seekbarTimeLayout = (LinearLayout) findViewById(R.id.ll_seekbar_time);
        channelLogo = (ImageView) findViewById(R.id.iv_channel_logo);
        currentProgramText = (TextView) findViewById(R.id.tv_current_program);
        currentTimeText = (TextView) findViewById(R.id.tv_current_time);
        nextProgramText = (TextView) findViewById(R.id.tv_next_program);
        nextProgramTimeText = (TextView) findViewById(R.id.tv_next_program_time);

        categoryBackButton = (AppCompatImageView) findViewById(R.id.btn_category_back);
        categoryForwardButton = (AppCompatImageView) findViewById(R.id.btn_category_fwd);
        categoriesText = (TextView) findViewById(R.id.tv_categories_view);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        loader = (ProgressBar) findViewById(R.id.pb_loader);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        noStreamText = (TextView) findViewById(R.id.tv_noStream);
        noRecordText = (TextView) findViewById(R.id.tv_no_record_found);

        appBar = (AppBarLayout) findViewById(R.id.appbar_toolbar);
        settingsLayout = (RelativeLayout) findViewById(R.id.rl_settings);
        playerSkyLayout = (RelativeLayout) findViewById(R.id.rl_nst_player_sky_layout);
        hideLayout1 = (LinearLayout) findViewById(R.id.ll_layout_to_hide_1);
        hideLayout4 = (LinearLayout) findViewById(R.id.ll_layout_to_hide_4);
        hideLayout5 = (RelativeLayout) findViewById(R.id.rl_layout_to_hide_5);
        hideLayout6 = (RelativeLayout) findViewById(R.id.rl_layout_to_hide_6);
        footerLayout = (RelativeLayout) findViewById(R.id.rl_footer_info);
        videoBoxLayout = (RelativeLayout) findViewById(R.id.rl_video_box);
        epg1Box = (LinearLayout) findViewById(R.id.ll_epg1_box);
        epg2Box = (LinearLayout) findViewById(R.id.ll_epg2_box);
        epg3Box = (LinearLayout) findViewById(R.id.ll_epg3_box);
        epg4Box = (LinearLayout) findViewById(R.id.ll_epg4_box);
        noGuideLayout = (LinearLayout) findViewById(R.id.ll_no_guide);
        epgLoader = (LinearLayout) findViewById(R.id.ll_epg_loader);
        epg1DateText = (TextView) findViewById(R.id.tv_epg1_date);
        epg2DateText = (TextView) findViewById(R.id.tv_epg2_date);
        epg3DateText = (TextView) findViewById(R.id.tv_epg3_date);
        epg4DateText = (TextView) findViewById(R.id.tv_epg4_date);
        epg1ProgramText = (TextView) findViewById(R.id.tv_epg1_program);
        epg2ProgramText = (TextView) findViewById(R.id.tv_epg2_program);
        epg3ProgramText = (TextView) findViewById(R.id.tv_epg3_program);
        epg4ProgramText = (TextView) findViewById(R.id.tv_epg4_program);
        dateText = (TextView) findViewById(R.id.date);
        timeText = (TextView) findViewById(R.id.time);
        videoWidthText = (TextView) findViewById(R.id.tv_video_width);
        videoHeightText = (TextView) findViewById(R.id.tv_video_height);
        videoMarginRightText = (TextView) findViewById(R.id.tv_video_margin_right);
        overlayInfoText = (TextView) findViewById(R.id.player_overlay_info);
        channelJumpLayout = (LinearLayout) findViewById(R.id.ll_channel_jumping);
        channelJumpText = (TextView) findViewById(R.id.app_channel_jumping_text);
        vlcSeekBar = (SeekBar) findViewById(R.id.vlcSeekbar);
        videoSurface = (SurfaceView) findViewById(R.id.sfView);
        statusLayout = (LinearLayout) findViewById(R.id.app_video_status);
        statusText = (TextView) findViewById(R.id.app_video_status_text);
        subtitleSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        listLoader = (ProgressBar) findViewById(R.id.pb_listview_loader);
        surfaceHolder = videoSurface.getHolder();
        // VlcPlayer gets the surfaces, status text and seekbar it works with, so it must be built
        // after these views are found.
        vlcPlayer = new VlcPlayer(this, videoSurface, surfaceHolder, displayText, vlcSeekBar, subtitleSurface);


        toolbar.inflateMenu(R.menu.menu_search);
        appBar.requestFocusFromTouch();
        setSupportActionBar(toolbar);
        // Start the background thread for clock updates
        ClockUpdater clockUpdater = new ClockUpdater();
        clockThread = new Thread(clockUpdater);
        clockThread.start();
        prefsTimeFormat = activityContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String formatToUse = prefsTimeFormat.getString("timeFormat", "");
        // Used by loadEpg and updateEpgDisplay to format program start and stop times.
        timeFormatter = new SimpleDateFormat(formatToUse);
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        // isFullscreen is false here, so the video box click listener is always installed at
        // startup.
        isFullscreen = false;
        if (!isFullscreen) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        channelList = (ListView) findViewById(R.id.lv_ch);
        searchEditText = (EditText) findViewById(R.id.et_search);
        categoriesLayout = (RelativeLayout) findViewById(R.id.rl_categories_view);

        categoryBackButton.setOnClickListener(this);
        categoryForwardButton.setOnClickListener(this);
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
        // The working lists start empty so that later clear and size calls have a list to act on.
        unlockedCategories = new ArrayList<>();
        visibleCategories = new ArrayList<>();
        navigableCategories = new ArrayList<>();
        pendingCategories = new ArrayList<>();
        unlockedChannels = new ArrayList<>();
        visibleChannels = new ArrayList<>();
        currentChannels = new ArrayList<>();
        bufferedChannels = new ArrayList<>();
        categoryChannels = new ArrayList<>();
        tempChannels = new ArrayList<>();
        reserveChannels = new ArrayList<>();
        allCategories = liveStreamDb.getAllLiveCategories();
        Category allCat = new Category();
        Category favCat = new Category();
        Category unCat = new Category();
        allCat.setCategoryId("0");
        allCat.setCategoryName(getResources().getString(R.string.all));
        favCat.setCategoryId("-1");
        favCat.setCategoryName(getResources().getString(R.string.favourites));
        // Only a positive count adds the uncategorized entry. It is appended last, so after All
        // and Favourites are inserted in front its index is size minus one.
        uncategorizedCount = liveStreamDb.getStreamCountByCategory("-2", "live");
        if (uncategorizedCount != 0) {
            if (uncategorizedCount > 0) {
                unCat.setCategoryId("-2");
                unCat.setCategoryName(getResources().getString(R.string.uncategories));
                allCategories.add(allCategories.size(), unCat);
            }
        }
        // getLockCount gives the number of lock records, and only a positive count turns on
        // filtering.
        int categoryLockData = liveStreamDb.getLockCount();
        lockedCategoryIds = loadLockedCategoryIds();

        if (categoryLockData > 0 && allCategories != null) {
            if (lockedCategoryIds != null) {
                // The returned list is unlockedCategories itself, so the All and Favourites
                // inserts below also land in visibleCategories and therefore in
                // navigableCategories.
                visibleCategories = excludeLockedCategories(allCategories, lockedCategoryIds);
            }
            unlockedCategories.add(0, allCat);
            unlockedCategories.add(1, favCat);
            navigableCategories = visibleCategories;
        } else {
            if (allCategories != null) {
                allCategories.add(0, allCat);
                allCategories.add(1, favCat);
                navigableCategories = allCategories;
            }
        }
        // Maps the opened category to its ring index: 0 is All at index 0, -1 is Favourites at
        // index 1, -2 is the last entry, and any other value is resolved through the opened
        // stream's own category. If that category is not in the ring, the index keeps its initial
        // 0 while the id and name still name the stream's category.
        if (openedCategoryId == 0) {
            selectedCategoryId = "0";
            selectedCategoryName = getResources().getString(R.string.all);
            selectedCategoryIndex = 0;
        } else if (openedCategoryId == -1) {
            selectedCategoryId = "-1";
            selectedCategoryName = getResources().getString(R.string.favourites);
            selectedCategoryIndex = 1;
        } else if (openedCategoryId == -2) {
            selectedCategoryId = "-2";
            selectedCategoryName = getResources().getString(R.string.uncategories);
            selectedCategoryIndex = navigableCategories.size() - 1;
        } else {
            ArrayList<LiveStream> currentStreamCategory = liveStreamDb.getStreamsById(openedStreamId);
            if (currentStreamCategory != null && currentStreamCategory.size() > 0) {
                selectedCategoryId = currentStreamCategory.get(0).getCategoryId();
                selectedCategoryName = currentStreamCategory.get(0).getCategoryName();
                if (navigableCategories != null) {
                    for (int i = 0; i < navigableCategories.size(); i++) {
                        if (navigableCategories.get(i).getCategoryId().equals(selectedCategoryId)) {
                            selectedCategoryIndex = i;
                            break;
                        }
                    }
                }
            }
        }
        // A tap on this root layout tries to enter full screen; enterFullscreen does nothing while
        // fullscreenEnabled is false.
        playerSkyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterFullscreen();
            }
        });
    }

    /**
     * Index into navigableCategories. Field initializers run before onCreate, so the default 0 is
     * in place when onCreate assigns it.
     */
    private int selectedCategoryIndex = 0;
    /**
     * Index in the current list of the playing channel, recomputed by playFromList from
     * currentStreamId.
     */
    private int playingIndex = 0;
    Thread clockThread;
    private ArrayList<LiveStream> reserveChannels;
    /**
     * Digits typed so far in full screen; emptied when the 3 second entry timer fires.
     */
    StringBuilder jumpNumberBuilder = new StringBuilder();

    /**
     * Saves isFullscreen into the player's paused flag before release so that playFromList can
     * restore full screen on resume. It then releases the player and removes the adapter, and
     * onResume rebuilds both.
     */
    @Override
    protected void onStop() {
        vlcPlayer.setPaused(isFullscreen);
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
        super.onStop();
    }

    /**
     * Reloads the selected category's channels and plays the current stream in them. The load
     * draws the list after a 1 second delay, but currentChannels is filled synchronously, so
     * playFromList can start at once. An empty list turns off full screen and shows the no-channel
     * status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.checkAppResume(activityContext);
        collapseSearch();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
        }
        // Category "0" is All and "-1" Favourites; everything else, including "-2", goes through
        // loadCategoryChannels.
        if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("0")) {
            loadAllChannels(true);
            if (currentChannels.size() == 0) {
                AppState.fullscreenEnabled = false;
            }
            if (currentChannels != null && currentChannels.size() != 0) {
                playFromList(currentChannels);
            } else {
                showNoChannels();
            }
        } else if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("-1")) {
            loadFavouriteChannels(true);
            if (currentChannels.size() == 0) {
                AppState.fullscreenEnabled = false;
            }
            if (currentChannels != null && currentChannels.size() != 0) {
                playFromList(currentChannels);
            } else {
                showNoChannels();
            }
        } else {
            loadCategoryChannels(true);
            if (currentChannels.size() == 0) {
                AppState.fullscreenEnabled = false;
            }
            if (currentChannels != null && currentChannels.size() != 0) {
                playFromList(currentChannels);
            } else {
                showNoChannels();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Interrupting the clock thread ends its loop; the release and adapter removal repeat what
     * onStop did.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
    }

    /**
     * Loads every live stream (category "0"), drops locked categories when any lock exists, and
     * makes the result currentChannels. With value true the list is drawn after 1 second behind a
     * spinner; otherwise it is drawn at once.
     */
    public void loadAllChannels(final Boolean value) {
        if (currentChannels != null) {
            // Clearing unlockedChannels matters because excludeLockedChannels appends to it and
            // visibleChannels is that same list. Clearing currentChannels first also empties
            // whichever of these lists it currently refers to.
            if (unlockedChannels != null) {
                currentChannels.clear();
                unlockedChannels.clear();
            }
        }
        int categoryLockData = liveStreamDb.getLockCount();
        allChannels = liveStreamDb.getStreamsByCategory("0", "live");
        if (categoryLockData > 0 && allChannels != null) {
            if (lockedCategoryIds != null) {
                visibleChannels = excludeLockedChannels(allChannels, lockedCategoryIds);
            }
            currentChannels = visibleChannels;
        } else {
            currentChannels = allChannels;
        }

        if (currentChannels != null) {
            categoriesText.setText(getResources().getString(R.string.all));
            if (value) {
                if (listLoader != null) {
                    listLoader.setVisibility(View.VISIBLE);
                }
                // The delayed runnable reads the currentChannels field when it runs, not when it
                // was posted.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setChannelList(currentChannels);
                        if (listLoader != null) {
                            listLoader.setVisibility(View.GONE);
                        }
                    }
                }, 1000L);
            } else {
                setChannelList(currentChannels);
            }
        }
    }

    /**
     * Moves one step back around the category ring and loads that category, wrapping from index 0
     * to the last one, for example 0 to 5 in a six-entry ring. Index 0 reloads All only when All
     * is not already selected. Other indexes load Favourites for id "-1" and the database category
     * for any other id.
     */
    public void showPreviousCategory() {
        collapseSearch();
        if (selectedCategoryIndex != 0) {
            selectedCategoryIndex = selectedCategoryIndex - 1;
        } else {
            selectedCategoryIndex = navigableCategories.size() - 1;
        }
        if (selectedCategoryIndex == 0 && currentChannels != null) {
            if (!selectedCategoryId.equals("0")) {
                selectedCategoryId = "0";
                selectedCategoryName = getResources().getString(R.string.all);
                loadAllChannels(false);
            }
        } else if (navigableCategories != null && navigableCategories.size() > 0 && selectedCategoryIndex < navigableCategories.size()) {
            String categoryID = navigableCategories.get(selectedCategoryIndex).getCategoryId();
            String categoryName = navigableCategories.get(selectedCategoryIndex).getCategoryName();
            selectedCategoryId = categoryID;
            selectedCategoryName = categoryName;
            if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("-1")) {
                loadFavouriteChannels(false);
            } else {
                loadCategoryChannels(false);
            }

        }
    }

    /**
     * Forward counterpart, wrapping from the last index to 0. Unlike the backward path, landing on
     * index 0 reloads All even when it is already selected.
     */
    public void showNextCategory() {
        collapseSearch();
        if (selectedCategoryIndex != navigableCategories.size() - 1) {
            selectedCategoryIndex = selectedCategoryIndex + 1;
        } else {
            selectedCategoryIndex = 0;
        }
        if (selectedCategoryIndex == 0 && currentChannels != null) {
            selectedCategoryId = "0";
            selectedCategoryName = getResources().getString(R.string.all);
            loadAllChannels(false);
        } else if (navigableCategories != null && navigableCategories.size() > 0 && selectedCategoryIndex < navigableCategories.size()) {
            String categoryID = navigableCategories.get(selectedCategoryIndex).getCategoryId();
            String categoryName = navigableCategories.get(selectedCategoryIndex).getCategoryName();
            selectedCategoryId = categoryID;
            selectedCategoryName = categoryName;
            if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("-1")) {
                loadFavouriteChannels(false);
            } else {
                loadCategoryChannels(false);
            }
        }
    }

    /**
     * Loads the streams of selectedCategoryId without lock filtering and shows
     * selectedCategoryName as the header. If the database helper is missing, the earlier
     * categoryChannels list object is used again.
     */
    public void loadCategoryChannels(final Boolean value) {
        if (currentChannels != null) {
            if (unlockedChannels != null) {
                currentChannels.clear();
                unlockedChannels.clear();
            }
        }

        if (liveStreamDb != null) {
            categoryChannels = liveStreamDb.getStreamsByCategory(selectedCategoryId, "live");
        }
        if (categoriesText != null) {
            categoriesText.setText(selectedCategoryName);
            categoriesText.setSelected(true);
        }
        currentChannels = categoryChannels;
        if (value) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setChannelList(currentChannels);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000L);
        } else {
            setChannelList(currentChannels);
        }
    }

    /**
     * Starts favouriteChannels as a new empty list. loadFavourites replaces it only when it finds
     * at least one stream, so an empty favourites set shows the no-record text.
     */
    public void loadFavouriteChannels(final Boolean value) {
        if (currentChannels != null) {
            if (unlockedChannels != null) {
                currentChannels.clear();
                unlockedChannels.clear();
            }
        }

        favouriteChannels = new ArrayList<>();
        loadFavourites();

        if (categoriesText != null) {
            categoriesText.setText(getResources().getString(R.string.favourites));
            categoriesText.setSelected(true);
        }
        currentChannels = favouriteChannels;
        if (value) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setChannelList(currentChannels);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000L);
        } else {
            setChannelList(currentChannels);
        }
    }

    /**
     * Reads the live favourites, refreshes the locked ids, drops favourites in locked categories,
     * and resolves each remaining entry to its stream. Entries whose stream is not found are
     * skipped.
     */
    public void loadFavourites() {
        ArrayList<CategoryItem> favourites = new ArrayList<>();
        if (favouritesDb != null) {
            favourites = favouritesDb.getAllFavourites("live");
            ArrayList<LiveStream> tempStreams = new ArrayList<>();
            if (lockedCategoryIds != null) {
                lockedCategoryIds = loadLockedCategoryIds();
            }
            if (lockedCategoryIds != null && lockedCategoryIds.size() > 0 && favourites != null && favourites.size() > 0) {
                favourites = excludeLockedFavourites(favourites, lockedCategoryIds);
            }
            for (CategoryItem item : favourites) {
                LiveStreamDbHelper streamDb = new LiveStreamDbHelper(activityContext);
                LiveStream favouriteStream = streamDb.getFavouriteStream(item.getCategoryID(), String.valueOf(item.getStreamID()));
                if (favouriteStream != null) {
                    tempStreams.add(favouriteStream);
                }
            }
            if (tempStreams != null && tempStreams.size() != 0) {
                favouriteChannels = tempStreams;
            }
        }
    }

    /**
     * Installs a new LiveChannelAdapter for the given list and wires the selection, click,
     * long-click and search listeners; a null list instead gets an adapter over a new empty
     * favourites list. ListView positions index the adapter's filtered list when a search has
     * produced one, and currentChannels otherwise, which is why every listener checks
     * getFilteredList first.
     */
    @SuppressLint("NewApi")
    public void setChannelList(ArrayList<LiveStream> allChannelList) {
        if (allChannelList != null) {
            noRecordShown = false;
            noRecordText.setVisibility(View.GONE);
            // The empty-list message takes focus so D-pad users land on it when the list has no
            // rows.
            if (allChannelList.size() == 0) {
                if (noRecordText != null) {
                    noRecordShown = true;
                    noRecordText.setFocusable(true);
                    noRecordText.requestFocus();
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }
            channelAdapter = new LiveChannelAdapter(NSTVLCPlayerSkyActivity.this, allChannelList);
            channelAdapter.setNoRecordView(noRecordText);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
                channelList.requestFocus();
                channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Moving the selection loads the guide for the highlighted channel after 500
                    // ms. Clearing epgHandler first means fast scrolling only loads the last
                    // channel reached.
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        ArrayList<LiveStream> searchList = channelAdapter.getFilteredList();
                        String epg_channel_id = null;
                        if (skipNextSelection) {
                            skipNextSelection = false;
                        } else {
                            if (searchList != null) {
                                epg_channel_id = searchList.get(position).getEpgChannelId();
                                epgLoader.setVisibility(View.VISIBLE);
                                epgHandler.removeCallbacksAndMessages(null);
                                final String finalEpg_channel_id = epg_channel_id;
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(finalEpg_channel_id);
                                    }
                                }, 500);
                            } else {
                                epg_channel_id = currentChannels.get(position).getEpgChannelId();
                                epgLoader.setVisibility(View.VISIBLE);
                                epgHandler.removeCallbacksAndMessages(null);
                                final String finalEpg_channel_id = epg_channel_id;
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(finalEpg_channel_id);
                                    }
                                }, 500);
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // A click turns on fullscreenEnabled, so a second click on the playing
                        // channel can expand the player.
                        AppState.fullscreenEnabled = true;
                        ArrayList<LiveStream> searchList = channelAdapter.getFilteredList();
                        if (searchList != null) {
                            // Positions in a filtered list do not match currentChannels, so the
                            // channel number is mapped back with indexOfChannel. Example: a search
                            // shows channel 42 at row 0 while it sits at index 17 of
                            // currentChannels, so the player position becomes 17. getNum and
                            // getStreamId must parse as integers.
                            int channelNum = Integer.parseInt(searchList.get(position).getNum());
                            String epg_channel_id = searchList.get(position).getEpgChannelId();
                            String epg_channel_logo = searchList.get(position).getStreamIcon();
                            int channelIndex = indexOfChannel(currentChannels, channelNum);
                            // Clicking the channel that is already playing enters full screen
                            // instead of restarting it.
                            if (currentStreamId != Integer.parseInt(searchList.get(position).getStreamId())) {
                                vlcPlayer.setPlayingPosition(channelIndex);
                                vlcPlayer.showStatus(searchList.get(position).getNum() + " - " + searchList.get(position).getName());
                                currentStreamId = Integer.parseInt(searchList.get(position).getStreamId());
                                // The selected category follows the clicked stream's own category.
                                selectedCategoryId = searchList.get(position).getCategoryId();
                                selectedCategoryName = searchList.get(position).getCategoryName();
                                playHandler.removeCallbacksAndMessages(null);
                                showProgramLoading();
                                final String finalEpg_channel_id = epg_channel_id;
                                final String finalEpg_channel_logo = epg_channel_logo;
                                // The now/next text refreshes after 300 ms and the four-box guide
                                // after 500 ms. Both handlers are cleared first so an earlier
                                // pending refresh cannot overwrite this channel's data.
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateEpgDisplay(finalEpg_channel_id, finalEpg_channel_logo);
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoader.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(finalEpg_channel_id);
                                    }
                                }, 500);
                                playingIndex = channelIndex;
                                vlcPlayer.removeHideCallbacks();
                                vlcPlayer.play(baseUrl, Integer.parseInt(searchList.get(position).getStreamId()), allowedFormat, isFullscreen);
                                // The player's retry state is reset after each new play, so a new
                                // channel starts with a zero retry count.
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                hideSeekbarTime();
                                // The stream id and position are saved so showPlayerLayout can
                                // restore the selection when leaving full screen.
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(searchList.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelIndex));
                                    playingPositionEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        } else {
                            Integer.parseInt(currentChannels.get(position).getNum());
                            String epg_channel_id = currentChannels.get(position).getEpgChannelId();
                            String epg_channel_logo = currentChannels.get(position).getStreamIcon();
                            // With no filter, the row position is already an index into
                            // currentChannels and is used directly.
                            if (currentStreamId != Integer.parseInt(currentChannels.get(position).getStreamId())) {
                                vlcPlayer.setPlayingPosition(position);
                                vlcPlayer.showStatus(currentChannels.get(position).getNum() + " - " + currentChannels.get(position).getName());
                                currentStreamId = Integer.parseInt(currentChannels.get(position).getStreamId());
                                selectedCategoryId = currentChannels.get(position).getCategoryId();
                                selectedCategoryName = currentChannels.get(position).getCategoryName();
                                playingIndex = position;
                                vlcPlayer.removeHideCallbacks();
                                vlcPlayer.play(baseUrl, Integer.parseInt(currentChannels.get(position).getStreamId()), allowedFormat, isFullscreen);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                playHandler.removeCallbacksAndMessages(null);
                                showProgramLoading();
                                final String finalEpg_channel_id = epg_channel_id;
                                final String finalEpg_channel_logo = epg_channel_logo;
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateEpgDisplay(finalEpg_channel_id, finalEpg_channel_logo);
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoader.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(finalEpg_channel_id);
                                    }
                                }, 500);
                                hideSeekbarTime();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                    playingPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        }

                    }
                });
                // Opens a menu for the pressed channel to add or remove a favourite, or to hand
                // playback to an external player. Returning true consumes the long press so no
                // click follows.
                channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {
                        String streamType = "";
                        String categoryId = "";
                        ArrayList<LiveStream> searchList = channelAdapter.getFilteredList();
                        int streamId = 0;
                        String channelName = "";
                        if (searchList != null) {
                            categoryId = searchList.get(position).getCategoryId();
                            streamId = Integer.parseInt(searchList.get(position).getStreamId());
                            channelName = searchList.get(position).getName();
                        } else {
                            categoryId = currentChannels.get(position).getCategoryId();
                            streamId = Integer.parseInt(currentChannels.get(position).getStreamId());
                            channelName = currentChannels.get(position).getName();
                        }
                        PopupMenu popup = new PopupMenu(NSTVLCPlayerSkyActivity.this, v);  //Creating the instance of PopupMenu
                        popup.getMenuInflater().inflate(R.menu.menu_players_selection_with_fav, popup.getMenu()); //Inflating the Popup using xml file


                        streamType = "live";

                        // checkFavourite returns the matching favourite records; any result means
                        // the stream is already a favourite.
                        ArrayList<CategoryItem> currentStream = favouritesDb.checkFavourite(streamId, categoryId, streamType);

                        int isFav = 0;
                        if (currentStream != null && currentStream.size() > 0) {
                            isFav = 1;
                        }
                        // Shows the entry at index 3 for an existing favourite and index 2
                        // otherwise, so the menu resource must keep the add and remove entries at
                        // these positions and hidden until shown.
                        if (isFav == 1) {
                            popup.getMenu().getItem(3).setVisible(true);
                        } else {
                            popup.getMenu().getItem(2).setVisible(true);
                        }

                        final int finalStreamId = streamId;
                        final String finalCategoryId = categoryId;
                        final String finalChannelName = channelName;
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.nav_add_to_fav:
                                        addFavourite(finalCategoryId, finalStreamId, finalChannelName);
                                        break;
                                    case R.id.nav_play_with_mx:
                                        // The in-app player is released and the adapter removed
                                        // before AppUtils.playWithPlayer hands the live stream to
                                        // the player named by the string resource.
                                        if (vlcPlayer != null) {
                                            vlcPlayer.release();
                                        }
                                        channelList.setAdapter(null);
                                        playingIndex = position;
                                        AppUtils.playWithPlayer(activityContext, activityContext.getResources().getString(R.string.mx_player), finalStreamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_play_with_vlc:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.release();
                                        }
                                        channelList.setAdapter(null);
                                        playingIndex = position;
                                        AppUtils.playWithPlayer(activityContext, activityContext.getResources().getString(R.string.vlc_player), finalStreamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_remove_from_fav:
                                        removeFavourite(finalCategoryId, finalStreamId, finalChannelName);
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });
                        // System UI is hidden again after the menu closes, as the track popup also
                        // does.
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (vlcPlayer != null) {
                                    vlcPlayer.hideSystemUi();
                                }
                            }
                        });
                        popup.show();
                        return true;
                    }
                });
                // The search field filters the current adapter on every keystroke.
                searchEditText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        if (channelAdapter != null) {
                            channelAdapter.getFilter().filter(s.toString());
                        }
                    }
                });
            }
        } else {
            favouriteChannels = new ArrayList<>();
            channelAdapter = new LiveChannelAdapter(NSTVLCPlayerSkyActivity.this, favouriteChannels);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
            }
        }

    }

    /**
     * Linear search by channel number that returns the first index whose number equals channel, or
     * 0 when none does, so a missing channel falls back to the first row. Example: numbers 10, 12
     * and 15 with channel 12 give 1, while channel 13 gives 0. Every entry's number must parse as
     * an integer.
     */
    public int indexOfChannel(ArrayList<LiveStream> categoryChannels, int channel) {
        for (int i = 0; i < categoryChannels.size(); i++) {
            if (Integer.parseInt(categoryChannels.get(i).getNum()) == channel) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Stores a live favourite keyed by category and stream id, redraws the list and confirms with
     * a toast. It does nothing if the context, adapter or favourites helper is missing, and a
     * favourites list shows the change only after its next load.
     */
    private void addFavourite(String categoryID, int streamID, String streamName) {
        if (activityContext != null) {
            if (channelAdapter != null) {
                if (favouritesDb != null) {
                    CategoryItem currentStream = new CategoryItem();

                    currentStream.setCategoryID(categoryID);
                    currentStream.setStreamID(streamID);
                    favouritesDb.addToFavourite(currentStream, "live");
                    channelAdapter.notifyDataSetChanged();
                    AppUtils.showToast(activityContext, streamName + getResources().getString(R.string.add_fav));
                }
            }
        }
    }

    /**
     * Deletes the live favourite for this stream and category, redraws and confirms with a toast.
     * The shown list keeps its rows until the next load.
     */
    private void removeFavourite(String categoryID, int streamID, String streamName) {
        if (activityContext != null) {
            if (channelAdapter != null) {
                if (favouritesDb != null) {
                    favouritesDb.deleteFavourite(streamID, categoryID, "live");
                    channelAdapter.notifyDataSetChanged();
                    AppUtils.showToast(activityContext, streamName + getResources().getString(R.string.rem_fav));
                }
            }
        }
    }

    /**
     * Returns true when read access to external storage is already granted. On API 23 and above a
     * missing grant starts an asynchronous request with request code 1 and returns false, so the
     * caller cannot go on during this call.
     */
    public boolean checkStoragePermission() {
        boolean isPermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isPermissionGranted = true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isPermissionGranted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            isPermissionGranted = true;
        }
        return isPermissionGranted;
    }

    /**
     * Fills the now/next panel and the channel logo for a channel. It looks for the first current
     * program with nonzero progress, shows its title, times and remaining share of the bar, and
     * shows the next list entry as next. Any missing input, or no matching program, leaves
     * epgNotFound true and shows the not-found texts.
     */
    public void updateEpgDisplay(String epgChannelID, String epgChannelLogo) {
        epgNotFound = true;
        if (liveStreamDb != null) {
            if (epgShiftPrefs != null) {
                if (epgChannelID != null) {
                    if (!epgChannelID.equals("")) {
                        ArrayList<EpgProgram> epgPrograms = liveStreamDb.getEpgByChannelId(epgChannelID);
                        if (epgPrograms != null) {
                            for (int i = 0; i < epgPrograms.size(); i++) {

                                String epg_start = epgPrograms.get(i).getStart();
                                String epg_stop = epgPrograms.get(i).getStop();
                                String epg_title = epgPrograms.get(i).getTitle();
                                Long start_date = AppUtils.parseEpgTime(epg_start);
                                Long stop_date = AppUtils.parseEpgTime(epg_stop);


                                if (AppUtils.isCurrentProgram(start_date, stop_date, this)) {
                                    int progress = AppUtils.getProgressPercent(start_date, stop_date, this);
                                    // A zero progress keeps searching the following programs
                                    if (progress != 0) {
                                        // The bar shows what remains, not what has passed: with
                                        // progress 30 the bar is set to 70.
                                        int remainingProgress = 100 - progress;
                                        // A finished program or a blank title also counts as not
                                        // found, and the scan stops here instead of trying later
                                        // programs.
                                        if (remainingProgress != 0 && epg_title != null && !epg_title.equals("")) {
                                            epgNotFound = false;
                                            epgProgressBar.setProgress(remainingProgress);
                                            currentProgramText.setText(activityContext.getResources().getString(R.string.now) + epg_title);
                                            currentTimeText.setText(timeFormatter.format(start_date) + " - " + timeFormatter.format(stop_date));
                                            // Picasso loads the logo with a placeholder. Without a
                                            // logo URL the placeholder is set directly, and only
                                            // on Lollipop and later, because the two-argument
                                            // getDrawable needs that API.
                                            if (epgChannelLogo != null && !epgChannelLogo.equals("")) {
                                                Picasso.with(activityContext)
                                                        .load(epgChannelLogo)
                                                        .placeholder(R.drawable.logo_placeholder_white)
                                                        .into(channelLogo);
                                            } else {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    channelLogo.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                                }
                                            }
                                            // If the current program is the last entry, the next
                                            // line keeps its earlier text, which on the usual call
                                            // paths is the loading text set by showProgramLoading.
                                            if ((i + 1) < epgPrograms.size()) {
                                                String epg_start2 = epgPrograms.get(i + 1).getStart();
                                                String epg_stop2 = epgPrograms.get(i + 1).getStop();
                                                String epg_title2 = epgPrograms.get(i + 1).getTitle();
                                                Long start_date2 = AppUtils.parseEpgTime(epg_start2);
                                                Long stop_date2 = AppUtils.parseEpgTime(epg_stop2);
                                                nextProgramTimeText.setText(timeFormatter.format(start_date2) + " - " + timeFormatter.format(stop_date2));
                                                nextProgramText.setText(activityContext.getResources().getString(R.string.next) + epg_title2);
                                            }
                                            break;
                                        }
                                        epgNotFound = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            epgNotFound = true;
                        }
                    } else {
                        epgNotFound = true;
                    }
                } else {
                    epgNotFound = true;
                }
            }
        }
        if (epgNotFound) {
            showNoProgramFound();
        }
    }

    /**
     * Plays the stream identified by currentStreamId within playList, so after a reload the same
     * channel resumes even if its index changed. The index is found by channel number, and the
     * stored ids, status text and guide refreshes follow as on a list click.
     */
    private void playFromList(final ArrayList<LiveStream> playList) {
        if (playList != null && playList.size() > 0) {
            // the list may be another than the one the playing channel was picked from
            ArrayList<LiveStream> playing = liveStreamDb.getStreamsById(currentStreamId);
            if (playing.size() > 0) {
                // Example: channel 12 at index 4 of playList gives playingIndex 4; if number 12 is
                // missing, indexOfChannel returns 0 and the first channel plays.
                playingIndex = indexOfChannel(playList, Integer.parseInt(playing.get(0).getNum()));
            }
            int channelNum = Integer.parseInt(playList.get(playingIndex).getNum());
            String streamName = playList.get(playingIndex).getName();
            int streamId = Integer.parseInt(playList.get(playingIndex).getStreamId());
            final String epg_channel_id = playList.get(playingIndex).getEpgChannelId();
            final String epg_channel_logo = playList.get(playingIndex).getStreamIcon();
            vlcPlayer.setPlayingPosition(playingIndex);
            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playList.get(playingIndex).getStreamId()));
                playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(playingIndex));
                playingPositionEditor.apply();
            }
            currentStreamId = streamId;
            currentEpgChannelId = epg_channel_id;
            vlcPlayer.showStatus(channelNum + " - " + streamName);
            // Every setPaused call in this class passes isFullscreen, so isPaused reads back the
            // full-screen state saved in onStop; the branch amounts to copying that flag.
            if (vlcPlayer.isPaused()) {
                isFullscreen = vlcPlayer.isPaused();
            } else {
                isFullscreen = false;
            }
            vlcPlayer.removeHideCallbacks();
            vlcPlayer.play(baseUrl, streamId, allowedFormat, isFullscreen);
            vlcPlayer.retryCount = 0;
            vlcPlayer.retrying = false;
            playHandler.removeCallbacksAndMessages(null);
            showProgramLoading();
            playHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateEpgDisplay(epg_channel_id, epg_channel_logo);
                }
            }, 300);
            epgLoader.setVisibility(View.VISIBLE);
            epgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadEpg(currentEpgChannelId);
                }
            }, 500);
            if (channelList != null) {
                channelList.requestFocus();
            }
            skipNextSelection = true;
            // Controls start hidden after a resume or reload.
            hidePlayerControls();
        }
    }

    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingPositionPrefs;
    private SimpleDateFormat timeFormatter;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;

    /**
     * The surface callbacks are implemented with empty bodies, so surface events cause no action
     * here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Handles the player buttons and category arrows. Player buttons act in two steps: while the
     * controls are hidden a press only reveals them and restarts the 7 second hide timer. Only a
     * press with the controls visible plays, pauses, switches channel, cycles the aspect ratio or
     * opens the track popup.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_video_box:
                enterFullscreen();
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (playButton != null) {
                            // Play is issued only when the media player exists. Swapping the
                            // buttons moves focus to pause, so the next center press undoes the
                            // action.
                            vlcPlayer.mediaPlayer.play();
                            showPauseButton();
                            pauseButton.requestFocus();
                        }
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
                    if (vlcPlayer.mediaPlayer != null) {
                        if (pauseButton != null) {
                            vlcPlayer.mediaPlayer.pause();
                            showPlayButton();
                            playButton.requestFocus();
                        }
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Each press cancels the previous pending play. Pressing prev three times
                        // within 1.5 s therefore plays only the channel reached by the third
                        // press, while the status text updates on every press.
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        previousChannel();
                        // Marks the switch so that leaving full screen reloads the list and
                        // selects the new channel.
                        isCategorySwitch = true;
                        final int position = vlcPlayer.getPlayingPosition();
                        if (currentChannels != null) {
                            // When the player's position is outside currentChannels, the status,
                            // play and guide steps are all skipped.
                            if (position <= currentChannels.size() - 1) {
                                String nowChannelName = currentChannels.get(position).getName();
                                String nowChannelNum = currentChannels.get(position).getNum();
                                vlcPlayer.showStatus(nowChannelNum + " - " + nowChannelName);
                                vlcPlayer.removeHideCallbacks();
                                channelSwitchHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.play(baseUrl, Integer.parseInt(currentChannels.get(position).getStreamId()), allowedFormat, isFullscreen);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                    }
                                }, 1500);
                                playHandler.removeCallbacksAndMessages(null);
                                showProgramLoading();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // These runnables look up currentChannels at run time
                                        // using the captured position.
                                        updateEpgDisplay(currentChannels.get(position).getEpgChannelId(), currentChannels.get(position).getStreamIcon());
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoader.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(currentChannels.get(position).getEpgChannelId());
                                    }
                                }, 500);
                                // currentStreamId changes at once, before the delayed play, so a
                                // list click on this channel during the delay enters full screen
                                // instead of restarting it.
                                currentStreamId = Integer.parseInt(currentChannels.get(position).getStreamId());
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));

                                    playingPositionEditor.apply();
                                }

                                channelAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        channelSwitchHandler.removeCallbacksAndMessages(null);
                        isCategorySwitch = true;
                        nextChannel();
                        final int position = vlcPlayer.getPlayingPosition();
                        if (currentChannels != null) {

                            if (position <= currentChannels.size() - 1) {
                                String nowChannelName = currentChannels.get(position).getName();
                                String nowChannelNum = currentChannels.get(position).getNum();
                                vlcPlayer.showStatus(nowChannelNum + " - " + nowChannelName);
                                vlcPlayer.removeHideCallbacks();
                                channelSwitchHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.play(baseUrl, Integer.parseInt(currentChannels.get(position).getStreamId()), allowedFormat, isFullscreen);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                    }
                                }, 1500);
                                playHandler.removeCallbacksAndMessages(null);
                                showProgramLoading();
                                playHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateEpgDisplay(currentChannels.get(position).getEpgChannelId(), currentChannels.get(position).getStreamIcon());
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoader.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpg(currentChannels.get(position).getEpgChannelId());
                                    }
                                }, 500);

                                currentStreamId = Integer.parseInt(currentChannels.get(position).getStreamId());
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));

                                    playingPositionEditor.apply();
                                }


                                channelAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            // Shows or hides the app bar and moves focus to it, without the two-step control
            // check.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (vlcPlayer.mediaPlayer.isPlaying()) {
                            // The aspect ratio only cycles while the stream is playing.
                            vlcPlayer.cycleAspectRatio();
                        }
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
                    showTrackPopup(activityContext);
                } else {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.btn_category_back:
                showPreviousCategory();
                break;
            case R.id.btn_category_fwd:
                showNextCategory();
                break;
            default:
                break;
        }
    }

    /**
     * Expands the video box to fill the screen and hides the surrounding panels, but only while
     * fullscreenEnabled is true after a channel click or resume. The video box click listener is
     * removed so taps on full-screen video do not re-enter, and showPlayerLayout puts it back. The
     * controls show for 7 seconds, with focus on the button that matches the play state.
     */
    public void enterFullscreen() {
        if (AppState.fullscreenEnabled) {
            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.GONE);
            }
            vlcPlayer.hideSystemUi();
            findViewById(R.id.app_video_box).setOnClickListener(null);
            hideLayout1.setVisibility(View.GONE);
            hideLayout4.setVisibility(View.GONE);
            hideLayout5.setVisibility(View.GONE);
            hideLayout6.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoBoxLayout.setLayoutParams(params);
            FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            videoSurface.setLayoutParams(surfaceParams);
            settingsLayout.setVisibility(View.GONE);
            isFullscreen = true;
            // Stored in the player so that the full-screen state survives the stop and resume
            // cycle.
            vlcPlayer.setPaused(isFullscreen);
            cancelControlsHide();
            showPlayerControls();
            scheduleControlsHide();
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }
        }

    }

    /**
     * Restores the split layout when leaving full screen. After channel changes made in full
     * screen, it also brings the list in line with what is playing. All or Favourites is reloaded
     * when selected, and the selection then moves to the number-entry channel if one is pending,
     * or else to the saved playing position.
     */
    private void showPlayerLayout() {
        if (AppState.fullscreenEnabled) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }

        hideLayout1.setVisibility(View.VISIBLE);
        hideLayout4.setVisibility(View.VISIBLE);
        hideLayout5.setVisibility(View.VISIBLE);
        hideLayout6.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
        settingsLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = 0;
        videoBoxLayout.setLayoutParams(params);

        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(surfaceParams);

        isFullscreen = false;
        vlcPlayer.setPaused(isFullscreen);
        if (isCategorySwitch) {
            if (selectedCategoryId != null && !selectedCategoryId.equals("")) {
                if (selectedCategoryId.equals("0")) {
                    selectedCategoryIndex = 0;
                    loadAllChannels(false);
                } else if (selectedCategoryId.equals("-1")) {
                    selectedCategoryIndex = 1;
                    loadFavouriteChannels(false);
                }
            }
            // jumpPending is only set after jumpNumber is assigned, and the && stops before
            // jumpNumber.equals when it is false, so the null starting value is not dereferenced.
            // Example: digits 1 and 2 entered in full screen select the row of channel 12 in the
            // reloaded All list, or row 0 if 12 is absent.
            if (isCategorySwitch && jumpPending && !jumpNumber.equals("")) {
                int position = 0;
                try {
                    position = indexOfChannel(currentChannels, Integer.parseInt(jumpNumber));
                } catch (NumberFormatException e) {
                }
                channelList.setSelection(position);

            } else {
                // Otherwise the position saved by the last channel change is selected; it indexes
                // the list as it was when it was saved.
                playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
                String currentlyPlayingVideoPosition = playingPositionPrefs.getString("currentlyPlayingVideoPosition", "");
                if (currentlyPlayingVideoPosition != null) {
                    if (!currentlyPlayingVideoPosition.equals("")) {
                        channelList.setSelection(Integer.parseInt(currentlyPlayingVideoPosition));
                    }
                }
            }
            if (channelList != null) {
                channelList.requestFocus();
            }
            // Both flags are cleared so a later return from full screen without a channel change
            // leaves the list as it is.
            jumpPending = false;
            isCategorySwitch = false;
        } else {
            if (channelList != null) {
                channelList.requestFocus();
            }
        }
        hideSeekbarTime();
    }

    /**
     * Switches between GONE and VISIBLE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * The menu key goes straight to onKeyDown and onKeyUp so this activity handles it before
     * default dispatch; all other keys take the normal route.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean is_handled = false;
        int keyCode = event.getKeyCode();
        boolean is_key_down = (event.getAction() == KeyEvent.ACTION_DOWN);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (is_key_down) {
                is_handled = onKeyDown(keyCode, event);
            } else {
                is_handled = onKeyUp(keyCode, event);
            }
        } else {
            is_handled = super.dispatchKeyEvent(event);
        }

        return is_handled;
    }

    /**
     * Inflates the search menu into the toolbar and keeps the menu so the remote's menu key can
     * open the R.id.empty entry. The second menu item must carry a submenu that contains
     * R.id.empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchMenuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);

            // Center the action menu vertically in the toolbar
            if (v instanceof ActionMenuView) {
                Toolbar.LayoutParams lp = (Toolbar.LayoutParams) v.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
            }
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Channel up and down switch channels only in full screen but are consumed either way. The
     * controls are shown before the click because exo_next and exo_prev only switch while the
     * controls are visible; otherwise the click would just reveal them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean is_handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (isFullscreen) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_next).performClick();
                }
                is_handled = true;
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (isFullscreen) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_prev).performClick();
                }
                is_handled = true;
                break;
            default:
                is_handled = super.onKeyDown(keyCode, event);
                break;
        }
        return is_handled;
    }

    /**
     * False after an up press while the toolbar has focus, which stops left and right from
     * switching categories while the user is in the toolbar; a down press sets it back to true.
     */
    boolean canNavigateDown = true;

    /**
     * Handles most remote keys on release. Keys with a case here are reported as handled even when
     * nothing happened, while all other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean is_handled = true;
        // A repeat count of 0 marks the first event of a press rather than an auto-repeat.
        final boolean firstPress = (event.getRepeatCount() == 0);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and enter toggle the controls in full screen only; in the split view they
                // are consumed with no action here.
                if (isFullscreen) {
                    if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                        hidePlayerControls();
                    } else {
                        cancelControlsHide();
                        showPlayerControls();
                        scheduleControlsHide();
                        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                            pauseButton.requestFocus();
                        } else {
                            playButton.requestFocus();
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (canNavigateDown) {
                    // In full screen, left and right only restart the hide timer, without showing
                    // the controls.
                    if (isFullscreen) {
                        cancelControlsHide();
                        scheduleControlsHide();
                    } else {
                        showPreviousCategory();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (canNavigateDown) {
                    if (isFullscreen) {
                        cancelControlsHide();
                        scheduleControlsHide();
                    } else {
                        showNextCategory();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down in full screen steps to the previous channel, matching channel down, and up
                // steps to the next.
                if (isFullscreen) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_prev).performClick();
                } else {
                    // Leaving the toolbar downwards collapses any open search before focus returns
                    // to the list.
                    if (!canNavigateDown) {
                        collapseSearch();
                    }
                    canNavigateDown = true;
                    channelList.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (toolbar.hasFocus()) {
                    canNavigateDown = false;
                }

                if (isFullscreen) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_next).performClick();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.empty, 0);
                }
                break;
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
                // Digits only work in full screen. Each digit cancels the pending lookup and
                // restarts a 3 second timer, so 1 and then 2 pressed within 3 s are looked up
                // together as "12".
                if (isFullscreen) {
                    numberJumpHandler.removeCallbacksAndMessages(null);
                    if (keyCode == KeyEvent.KEYCODE_0) {
                        jumpNumberBuilder.append(0);
                    } else if (keyCode == KeyEvent.KEYCODE_1) {
                        jumpNumberBuilder.append(1);
                    } else if (keyCode == KeyEvent.KEYCODE_2) {
                        jumpNumberBuilder.append(2);
                    } else if (keyCode == KeyEvent.KEYCODE_3) {
                        jumpNumberBuilder.append(3);
                    } else if (keyCode == KeyEvent.KEYCODE_4) {
                        jumpNumberBuilder.append(4);

                    } else if (keyCode == KeyEvent.KEYCODE_5) {
                        jumpNumberBuilder.append(5);

                    } else if (keyCode == KeyEvent.KEYCODE_6) {
                        jumpNumberBuilder.append(6);
                    } else if (keyCode == KeyEvent.KEYCODE_7) {
                        jumpNumberBuilder.append(7);
                    } else if (keyCode == KeyEvent.KEYCODE_8) {
                        jumpNumberBuilder.append(8);

                    } else if (keyCode == KeyEvent.KEYCODE_9) {
                        jumpNumberBuilder.append(9);
                    }

                    channelJumpText.setText(jumpNumberBuilder.toString());
                    channelJumpLayout.setVisibility(View.VISIBLE);
                    numberJumpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jumpNumber = jumpNumberBuilder.toString();
                            channelJumpText.setText("");
                            channelJumpLayout.setVisibility(View.GONE);
                            ArrayList<LiveStream> tempNumStreams = liveStreamDb.getStreamsByNum(jumpNumber, "live");
                            // The builder is emptied right after its text is captured, so digits
                            // typed after the timer fires start a new number.
                            jumpNumberBuilder.setLength(0);
                            if (tempNumStreams != null && tempNumStreams.size() != 0) {
                                int categoryLockData = liveStreamDb.getLockCount();
                                int isStreamLocked = 0;
                                // Any match in a locked category blocks the jump, even when the
                                // database holds another, unlocked stream with the same number.
                                if (categoryLockData > 0 && tempNumStreams != null && lockedCategoryIds != null) {
                                    isStreamLocked = containsLockedChannel(tempNumStreams, lockedCategoryIds) ? 1 : 0;
                                }
                                // Plays the first match directly rather than through
                                // currentChannels, and marks the All category so showPlayerLayout
                                // reloads All and selects this number when leaving full screen.
                                if (isStreamLocked == 0) {
                                    isCategorySwitch = true;
                                    jumpPending = true;
                                    selectedCategoryId = "0";
                                    cancelControlsHide();
                                    showPlayerControls();
                                    scheduleControlsHide();
                                    String streamIdText = tempNumStreams.get(0).getStreamId();
                                    String streamName = tempNumStreams.get(0).getName();
                                    final String epg_channel_id = tempNumStreams.get(0).getEpgChannelId();
                                    final String epg_channel_logo = tempNumStreams.get(0).getStreamIcon();
                                    vlcPlayer.showStatus(jumpNumber + " - " + streamName);
                                    vlcPlayer.removeHideCallbacks();
                                    vlcPlayer.play(baseUrl, Integer.parseInt(streamIdText), allowedFormat, isFullscreen);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                    playHandler.removeCallbacksAndMessages(null);
                                    showProgramLoading();
                                    // Unlike the other paths, the guide is refreshed at once
                                    // instead of after a delay.
                                    updateEpgDisplay(epg_channel_id, epg_channel_logo);
                                    epgHandler.removeCallbacksAndMessages(null);
                                    epgLoader.setVisibility(View.VISIBLE);
                                    loadEpg(epg_channel_id);
                                    currentStreamId = Integer.parseInt(streamIdText);
                                    if (playingVideoEditor != null) {
                                        playingVideoEditor.putString("currentlyPlayingVideo", streamIdText);
                                        playingVideoEditor.apply();
                                    }
                                    channelAdapter.notifyDataSetChanged();
                                    tempNumStreams.clear();
                                } else {
                                    // Locked and unknown numbers both show the no-channel message
                                    // for 1 second.
                                    channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                    channelJumpLayout.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            channelJumpText.setText("");
                                            channelJumpLayout.setVisibility(View.GONE);
                                        }
                                    }, 1000L);
                                }
                            } else {
                                channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000L);
                            }
                        }
                    }, 3000);
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The toggle keys play on the first press while paused and pause otherwise, so a
                // held key's repeats pause playback. Example: a first press while paused plays,
                // and any press while playing pauses.
                if (firstPress && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (vlcPlayer.mediaPlayer != null) {
                    cancelControlsHide();
                    showPlayerControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause only pause, and only on the first press while playing; the player
                // is not released here.
                if (firstPress) {
                    if (vlcPlayer.mediaPlayer != null) {
                        if (vlcPlayer.mediaPlayer.isPlaying()) {
                            cancelControlsHide();
                            showPlayerControls();
                            scheduleControlsHide();
                            vlcPlayer.mediaPlayer.pause();
                            showPlayButton();
                            playButton.requestFocus();
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Play resumes only on the first press while paused.
                if (firstPress) {
                    if (vlcPlayer.mediaPlayer != null) {
                        if (!vlcPlayer.mediaPlayer.isPlaying()) {
                            cancelControlsHide();
                            showPlayerControls();
                            scheduleControlsHide();
                            vlcPlayer.mediaPlayer.play();
                            showPauseButton();
                            pauseButton.requestFocus();
                        }
                    }
                }
                break;
            default:
                is_handled = super.onKeyUp(keyCode, event);
                break;
        }
        return is_handled;
    }

    /**
     * In full screen, back works in two steps: the first press hides visible controls, and the
     * next restores the toolbar and the split layout. Outside full screen the activity closes with
     * the fade transition.
     */
    @Override
    public void onBackPressed() {

        if (isFullscreen) {
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hidePlayerControls();
            } else {
                if (rlToolbar != null) {
                    rlToolbar.setVisibility(View.VISIBLE);
                }
                showPlayerLayout();
                hidePlayerControls();
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }


    /**
     * Navigation drawer selections are not handled and report false.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

}
