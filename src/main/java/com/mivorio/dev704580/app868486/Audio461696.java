/*
 * Shows a playlist of audio tracks in a RecyclerView under player controls, playing through a
 * bound AudioService and caching through a started and bound AudioCacheService. The playlist comes
 * from resource arrays or from the Audio461696_PlaylistManager service, which loads, expands and
 * saves it, answers by local broadcast and hands the list over through its static getLastPlaylist
 * and setLastPlaylist slot. onStart binds both services and registers four local receivers; onStop
 * undoes them. Shuffle and repeat modes persist in a private preferences file. Row long-presses
 * open a context menu whose group ids select track info, ringtone setting, sharing or downloads.
 */
package com.mivorio.dev704580.app868486;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player button and also the adapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, both further down.
 */
public class Audio461696 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics type, and also the base of the event name built by getEventName.
     */
    private final static String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Used as the builder's fileName both when the list is built from resources and when
     * expandPlaylist seeds the manager; the manager's load and save requests carry
     * PLAYLIST_FILENAME instead.
     */
    private final static String PLAYLIST_ID = "Audio461696/playlist_65";
    private final static String PLAYLIST_FILENAME = "Audio461696_playlist.url";

    private static boolean enabledByDefault = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461696_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the type and appends a suffix, so the result is "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the button listeners, restores the saved dialog and title
     * state, then takes one of three playlist paths: ask the manager to load an expandable list,
     * build a fixed list straight from the resource arrays, or, when the manager is already busy,
     * wait for its broadcast. Services are not bound yet at this point, since binding starts in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461696_activity_title);
        // The controls come from a ViewStub; with NO_ID the inflated root keeps the id from its
        // own layout rather than taking one from the stub, and if inflation yields nothing the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // playButton and pauseButton are cached fields; when one is still null it is looked up
        // here, and updatePlayPauseButtons repeats the lookup later if the view was missing.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: this cast and several later calls such as
        // playTrack and the receivers use recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not read yet, so it is fetched once per instance; it is
        // later handed to AppUtils.getAppName for the share fallback text.
        if (appAccentColor == -1) {
            appAccentColor = AppUtils.getAccentColor(this);
        }
        boolean restoredShowingTrackInfo;
        // Reads back each value onSaveInstanceState wrote, under the same keys; the two methods
        // must stay in step or a value silently restores as its default.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean(PARAM_SHOWING_TRACK_INFO);
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(PARAM_LAST_BAD_HTML);
            // A non-null pendingItem means a track-info lookup was in progress;
            // restoredShowingTrackInfo becomes true so the playlist load below is asked with a
            // maximum age of 0.
            pendingItem = savedInstanceState.getParcelable(PARAM_TRACK_INFO_TASK);
            if (pendingItem != null) {
                restoredShowingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461696_PlaylistManager.getLastPlaylist();
            }
            // Missing keys restore as null strings, and the scroll offset defaults to 0 when the
            // dialog was not open at save time.
            trackInfoTitle = savedInstanceState.getString(PARAM_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PARAM_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PARAM_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PARAM_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PARAM_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PARAM_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PARAM_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PARAM_STATUS_TEXT);
            // A restored status text is pushed straight into the title view, so error or
            // now-playing text survives a rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PARAM_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(PARAM_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PARAM_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoredShowingTrackInfo = false;
        }
        // Save auto play track.
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra; after recreation the field keeps its -1
        // default, so the same extra is not acted on twice. setupPlaylistAdapter and
        // onServiceConnected consume a value of 0 or more and reset it to -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoLoadPending = false;

        // When the manager is idle this activity decides how the playlist is made; when it is
        // already loading or expanding, the result arrives later through PlaylistManagerReceiver
        // instead.
        if (!Audio461696_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not using autosync playlist loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461696_track_types, R.array.Audio461696_track_files);
            if (playlistExpandable) {
                // If we're expandable, run the playlist service.
                needRefreshAction = true;
                // The age limit is one day (86400000 ms) in the normal case and 0 when the info
                // dialog is showing or a lookup was restored; it travels to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = !showingTrackInfo && !restoredShowingTrackInfo ? MAX_PLAYLIST_AGE : 0L;
                loadPlaylist(maxAge);
            } else {
                // Not using autosync and not expandable. Just create the playlist from the XML arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = PLAYLIST_ID;
                builder = builder.
                        fromResources(this, R.array.Audio461696_track_files, R.array.Audio461696_track_titles, R.array.Audio461696_track_descriptions, R.array.Audio461696_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();

                // The fully qualified class name serves as the playlist id, the same id
                // expandPlaylist sets.
                builder.playlistId = getClass().getName();
                playlist = builder.build();

                // audioService is still null during onCreate, so the auto-play part of
                // setupPlaylistAdapter cannot fire here; onServiceConnected handles a pending
                // auto-play once the service binds.
                setupPlaylistAdapter();
            }
        } else {
            // Autosync playlist.
            if (savedInstanceState == null) {
                // Only recomputed on a fresh start; after recreation the restored expandable and
                // refresh flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461696_track_types, R.array.Audio461696_track_files);
                // Require refresh action if expandable.
                needRefreshAction = playlistExpandable;
            }
            // The menu may not exist yet, in which case showRefreshAction only records
            // startProgressWhenReady and onCreateOptionsMenu shows the spinner later.
            if (Audio461696_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors read the accent from the toolbar theme.
        applyToolbarColors(-1);
    }


    /**
     * accentColor tints play, pause, previous, next and the title and time texts; defaultColor, a
     * muted form of the accent taken from the toolbar theme, tints the shuffle and repeat icons,
     * which the icon update methods retint to the accent when a mode is on. Given -1 and no
     * toolbar_theme attribute, accentColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        // -1 means the color is read from the toolbar theme.
        if (color == -1) {
            final int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            accentColor = color;
        }

        // Without a toolbar theme the muted color simply equals the accent.
        defaultColor = accentColor;
        final int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            defaultColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Holds the last vibrant swatch color applied as the controls' background.
     */
    private int toolbarColor;

    /**
     * A vibrantColor of -1 leaves the controls' background untouched; lightVibrantColor is passed
     * on, where -1 again means the accent is read from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(lightVibrantColor);
    }


    /**
     * Binds the player service, registers the four local receivers, starts and binds the cache
     * service, then refreshes the controls. Each receiver registration is guarded by its null
     * field, so an extra onStart does not register twice; onStop unregisters each one and nulls
     * the field again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind in flight, so neither a second onStart nor playTrack binds
        // again before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startAudioServiceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            startAudioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            bindService(startAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The player service's state, position, now-playing text, track and error broadcasts all
        // go to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // The manager's loaded, not-loaded, saved, expanded and error broadcasts all go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheServiceBound) {
            // cacheServiceBound turns true only inside cacheConnection's callback, and onStop sets
            // it back to false.
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache loaded, downloaded and deleted broadcasts refresh the list; a loaded broadcast
        // also starts a CacheSyncTask.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Until the player service first connects, audioService is null, and this shows the idle
        // state: disabled seek bar, both times 0:00 and the no_track title.
        updatePlayerControls();
    }

    /**
     * Only an expandable playlist is refreshed on restart: the manager's stored status picks
     * between re-expanding and reloading the saved file with the one-day limit, and any other
     * status leaves the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio461696_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row so setupPlaylistAdapter can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels a cache sync, unbinds both services, unregisters the receivers and drops
     * the cached title and seek bar views. audioService itself is only cleared in onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save state of expandable playlist if applicable.
        if (playlistExpandable && !Audio461696_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) makes isCancelled true, which ends the task's loops and suppresses its list
        // refresh in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is included because a bind may have been requested without
        // onServiceConnected having run yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clearing these makes the next setTrackTitle and updatePlayerControls look the views up
        // again; a null trackTitleView also makes updatePlayerControls retake the title from the
        // service.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running metadata lookup and stops the blink timer before super, so no callback
     * touches dialogs of a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * pendingItem is written only while a lookup is in flight. The dialog's scroll offset is read
     * from the live view only when the info dialog is showing; otherwise no offset is written and
     * onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(PARAM_TRACK_INFO_TASK, pendingItem);
        }
        outState.putString(PARAM_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PARAM_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(PARAM_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PARAM_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PARAM_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PARAM_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PARAM_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PARAM_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PARAM_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PARAM_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(PARAM_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PARAM_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PARAM_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's shared slot with a playlist built without resources but carrying the
     * current modes and id, then asks the manager to expand the four resource arrays into
     * PLAYLIST_FILENAME and save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461696_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.playlistId = getClass().getName();
        // The manager reads this seeded playlist from its static slot, since the intent carries
        // only resource ids and the file name.
        Audio461696_PlaylistManager.setLastPlaylist(builder.build());
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461696_track_files);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461696_track_titles);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461696_track_descriptions);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461696_track_types);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
     * position, then consumes a pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, and the request is cleared either way. Example:
     * launched with AutoPlayTrack 2 while the service is paused on this same list, nothing plays
     * and the index resets to -1.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio461696));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the "listIndex" row that saveListPosition stored, or row 0 when none is
        // stored.
        restoreListPosition();

        // Both the playlist and a bound service are needed; otherwise the auto-play request waits
        // for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean similarPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !similarPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoLoadPending = false;
            } else if (autoLoadPending) {
                boolean similarPlaylist =
                        (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !similarPlaylist)) {
                    playTrack(0);
                }
                autoLoadPending = false;
            }
        }
    }


    ///////////////////////////////////////////////////
    // PlaylistAdapter.ItemClickListener methods
    ///////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////
    // End of PlaylistAdapter.ItemClickListener methods
    ///////////////////////////////////////////////////

    private void playTrack(int position) {
        // Moves the activity's playlist cursor first, then, if the adapter has an item at that
        // position and the service is bound, hands the service this playlist and starts playback
        // with a TRACK_INDEX intent. With no item or no service, only the cursor moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // startIndex and the start-pending flag are reset before the play intent, the same
            // pair onClick and the context-menu handlers set before acting on the service.
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            final Intent startStreamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startStreamIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(startStreamIntent);
            // Forces updatePlayerControls to take the title from the service's now-playing text
            // instead of keeping the old status.
            trackTitleView = null;
            // When not yet bound, the same play intent is also used to bind, and
            // onServiceConnected refreshes the controls; otherwise they refresh right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startStreamIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * A private file holding the shuffle and repeat enum names under PLAYLIST_MODE and
     * REPEAT_MODE, separate from the activity's own getPreferences file.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, retints the icon, persists the enum
     * name synchronously with commit, and shows a toast only for non-empty text; menu choices pass
     * null to skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PARAM_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }


    /**
     * Shuffling happens at switch time: the local list reshuffles, and the service's list
     * reshuffles too unless it is identical to the local one. Switching to SEQUENTIAL only changes
     * the flag on both lists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Convert positions to shuffled sequence.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Apply shuffle mode to the playlist of the service as well.
        Playlist state = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist may be a different object from the local one, so its mode is set
        // separately.
        if (state != null) {
            state.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't reshuffle if identical lists are being played.
                if ((playlist == null) ? true : !state.isIdenticalTo(playlist)) {
                    // With no local playlist there is nothing to compare, so the service's list is
                    // shuffled.
                    state.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PARAM_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }


    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Codes 1 to 3 go to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult; 50 goes to startActivityForResult for the write-settings screen
     * and comes back in onActivityResult.
     */
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Package-private; stays -1 until onCreate reads the accent.
     */
    int appAccentColor = -1;
    /**
     * Overwritten by applyToolbarColors when it gets a color or the theme defines toolbar_theme;
     * until then this initial value is used for tinting.
     */
    private int accentColor = -536870913;
    private int defaultColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingConfig;
    /**
     * Both are -1 when nothing is pending; otherwise they hold the request code (1 to 3) and the
     * playlist position of the item to set as a sound, carried across the permission dialogs and
     * the settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a renamed key restores as its
     * default.
     */
    private static final String PARAM_STATUS_TEXT = "StatusText";
    private static final String PARAM_TRACK_INFO_TASK = "GettingTrackInfo";
    private static final String PARAM_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PARAM_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PARAM_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PARAM_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PARAM_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PARAM_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PARAM_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PARAM_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PARAM_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PARAM_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PARAM_LAST_BAD_HTML = "LastBad7Html";
    private static final String PARAM_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Sent as MAX_AGE_MILLISECS by loadPlaylist from onCreate and onRestart.
     */
    private static final long MAX_PLAYLIST_AGE = 86400000L; // 1 day

    private static final String PARAM_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PARAM_REPEAT_MODE = "REPEAT_MODE";
    /**
     * One Toast is reused, so repeated mode taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * The three sound flags and shareEnabled gate both the context-menu entries and their handlers
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item, forced to always show, or removes
     * it.
     */
    private boolean shareActionVisible = true;
    private boolean blinkVisible = false;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding covers the gap between bindService and the callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private MetadataLoader metadataLoader;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so runnables posted from metadata callbacks run on the thread
     * that created the activity, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * True while the info dialog should be open; cleared by its OK button or cancel and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    // View for track info.
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, set from context-menu group 6 and cleared once the
     * result or a failure is handled.
     */
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * isNewTrackInfo compares a stream URL with this value; a match skips the network lookup and
     * the dialog shows only the item's own title and description.
     */
    volatile String lastBadHtml;
    // Current screen orientation.
    private int displayRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    // Whether or not we will have a playlist in the future.
    private boolean playlistExpandable;

    /**
     * When true and no auto-play index is set, track 0 plays once the service and playlist are
     * both present.
     */
    private boolean autoLoadPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the refresh spinner is requested before the menu exists, so onCreateOptionsMenu can
     * expand it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Links the activity to AudioService and reconciles the two playlists once the binding
     * completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference whose get may yield null; the
            // checks below tolerate a null audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            isLoggingEnabled();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An idle service (no list or an empty one) receives this playlist. A service playing
            // the same list donates its instance, so the activity, adapter and service share one
            // Playlist object and cursor. A service playing another list is left alone.
            if ((playlist != null) && (audioService != null)) {
                // Apply playlist that is currently being played by the service, if any.
                Playlist state = audioService.getPlaylist();
                if (state == null || state.size() == 0) {
                    // Service is not playing anything yet.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(isCacheSyncEnabled());
                } else if (playlist.isSamePlaylist(state)) {
                    // From here on, changes to playlist act directly on the service's list.
                    playlist = state;
                    audioService.startIndex = 0;
                    audioService.setStartPending(isCacheSyncEnabled());
                    isCacheSyncEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(state);
                    }
                }
                isCacheSyncEnabled();

                // Unlike setupPlaylistAdapter, auto-play here starts without checking whether the
                // service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    playTrack(0);
                    autoLoadPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Links the activity to AudioCacheService; cacheServiceBound reflects only this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before the per-activity cache file is passed to
            // mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio461696_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The metadata loader is dropped together with the cache binding.
            metadataLoader = null;
            isCacheSyncEnabled();
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips visibility; blinkVisible holds the state to show next, so ticks
            // alternate visible and invisible. Nothing happens until setCurrentTime has looked up
            // currentTimeView.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label once a second and reschedules itself through the seek
     * bar only while the service reports playing, so the chain ends by itself after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar == null) {
                isLoggingEnabled();
                return;
            }
            // A position of -1 is written to the bar as is while the label shows 0:00.
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                progressBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                progressBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which blocks ringtone setting and hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, an item at a valid index, not
     * a live stream, and for ringtones a phone radio. The first failing check shows a long toast
     * and stops. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file, so it is refused with a message naming the
                    // sound type.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // ringtones are refused.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Anything other than MEDIA_MOUNTED, including read-only media, counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; album without artist gives "Song (Album, 1999)"; year alone gives "Song (1999)".
     * A shareable URL is appended after a space. Without a title the URL alone is used, whether
     * shareable or not; a null item yields the listening_to text around an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String nameAndAuthor = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Empty strings count as missing, so no empty parentheses or stray commas appear.
                nameAndAuthor = track;
                if (hasArtist || hasAlbum || hasYear) {
                    nameAndAuthor += " (";
                    if (hasArtist) {
                        nameAndAuthor += artist;
                        if (hasAlbum) {
                            nameAndAuthor += ", " + album;
                        }
                        if (hasYear) {
                            nameAndAuthor += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nameAndAuthor += album;
                            if (hasYear) {
                                nameAndAuthor += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nameAndAuthor += year;
                            }
                        }
                    }
                    nameAndAuthor += ")";
                }
                // The URL is added only when the item allows it.
                if (item.isUrlShareable()) {
                    if (nameAndAuthor.length() > 0) {
                        nameAndAuthor += " ";
                    }
                    nameAndAuthor += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nameAndAuthor = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nameAndAuthor);
    }

    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and resumes at the playlist's current index (0
        // without a playlist). Previous and next move the service when it is playing this list;
        // otherwise only the local cursor moves and the list redraws, without starting playback.
        // Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is asked for index 0.
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist guarantees audioService is non-null in this branch.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode rather than the playlist's field, so it follows
            // what was last persisted.
            if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances one step and shows a toast naming the new mode.
            switch (getRepeatModeOrDefault()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reacts to the player service's broadcasts, but only while the service is playing this
     * activity's playlist; broadcasts about another list are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first, so a different activity's playback never changes these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is loading: take its title, show the pause button, stop blinking
                    // and zero the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is cleared unless it already reads no_track, so the no-track text
                    // is not replaced with blank.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        // Compared with the localized no_track text, the same marker
                        // updatePlayerControls and the now-playing branch use.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlayerControls sets the seek bar maximum and position and starts
                    // progressUpdater.
                    case Playing:
                        isProgressUpdateEnabled();
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    // The pause button hides and the current time starts blinking until a reset.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is dropped; the next updatePlayerControls reads
                // it from the service.
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    isLoggingEnabled();
                }

            } else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and the title shows
                // something else, the title is blanked instead of showing the new text.
                if ((text == null) || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                // Erase status message.
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Track error in the title area.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: every broadcast redraws the rows, and a
     * LOADED broadcast starts a sync task when none exists or the previous one has finished, so at
     * most one runs at a time.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio461696.this;
                cacheSyncTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            isCacheSyncEnabled();
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes over playlists the manager has loaded or expanded, falls back to expanding when
     * loading failed, and collapses the spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // started is computed before playlist is replaced, against the old list: true when
                // the service has no list or the same one, false when it is unbound.
                boolean started = (audioService != null) ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) : false;
                Playlist.RepeatMode storedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode storedShuffleMode = getPlaylistModeOrDefault();
                // The manager hands the list over through its static slot rather than in the
                // broadcast intent.
                Playlist loadedPlaylist = Audio461696_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;
                    // The stored modes are applied before syncServicePlaylist, so the service
                    // receives the list with the user's current shuffle and repeat choice.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();

                    // Saved right after loading, so the file picks up the modes just applied.
                    savePlaylist();
                    // Hands the new list to the service again when it was idle or on the same
                    // list, making both point at the loaded instance.
                    if (started) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isProgressUpdateEnabled();
                    updatePlayerControls();
                    isLoggingEnabled();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }

            } else if ("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for a loaded list, except no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean started = (audioService != null) ? ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))) : false;
                Playlist.RepeatMode storedRepeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode storedShuffleMode = getPlaylistModeOrDefault();
                Playlist expandedPlaylist = Audio461696_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();

                    if (started) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                // Collapses the spinner even when no expanded playlist could be fetched.
                hideRefreshAction();

            } else if ("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has run, refreshItem is null and only the flag is set; the menu
     * then expands the spinner when it is built.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service is playing this list, the bar is
     * enabled, sized to the duration and positioned, the times and title refresh, and
     * progressUpdater starts if playing; otherwise the controls fall back to the idle, no-track
     * state. Nothing happens when the layout has no seek bar.
     */
    private void updatePlayerControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // isPlayingPlaylist already requires a bound service, so the audioService check is
            // repeated only for readability.
            if ((audioService != null) && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, the status is
                    // empty or reads no_track, so an error message stays visible.
                    if ((trackTitleView == null) || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTime(TimeFormatter.format(maxPos));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Posted only while playing; a paused track keeps a static position.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is installed on each call; user drags seek only while this list
                // is playing, but always update the time label.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, both times 0:00, no_track title and the time label
                // made visible again.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.action.LOAD", null, this, Audio461696_PlaylistManager.class);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The SAVE intent carries only the file name, so the list goes into the manager's static slot
     * before the service starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev704580.app868486.Audio461696.PlaylistManager.action.SAVE", null, this, Audio461696_PlaylistManager.class);
        i.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio461696_PlaylistManager.setLastPlaylist(playlist);
        startService(i);
    }

    /**
     * The central gate for controls and broadcasts: true only with a bound service whose playlist
     * isSamePlaylist matches this activity's list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Exactly one of the two buttons is visible: pause while this list plays, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Buttons swap only if the current playlist is playing.
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes use the plain shuffle icon in the muted color; SHUFFLE only
     * retints, keeping the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the muted color, ONE_TRACK the repeat-one
     * icon in the accent color, ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN accent filter on the next line replaces this one, so the accent
                    // color is what shows.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Mirrors the title text even when the view is missing; it is saved across recreation and
     * compared with no_track to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * statusText is set before the view lookup, so the text is remembered even when no title view
     * exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only acts once currentTimeView has been found, then stops the timer and leaves the time
     * visible.
     */
    private void resetBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Zeroes the bar and label without touching the maximum.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the stored modes, not necessarily the playlist's own fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    // Hands the given playlist to the service, keeping the position of the item the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field playlist before calling, so the isIdenticalTo check compares
        // the service's list with the new list itself. An identical list needs no remapping. A
        // service list that isSamePlaylist does not match ends the method and the service keeps
        // its list. A service with no list gets the new one without any state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verify();
                if (!current.isIdenticalTo(playlist)) {
                    // Returning here also skips setPlaylist, so the service keeps playing its own
                    // list.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // This re-maps the playing position onto the new list. Example: the service is
                    // at index 3 of its list, but index 3 of newPlaylist does not hold the
                    // service's current item, which sits at index 5 there. Then the new position
                    // becomes 5.
                    int position = current.getCurrentIndex();
                    // A position of -1, or a newPlaylist item at that position that differs from
                    // the service's current item, forces a search. The search looks for the same
                    // item first, then for the same URL.
                    if (position == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A failed search (-1) leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores as "playerState".
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset after every handover, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file is
     * looked up under the cache directory.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Falls back from preferences to the playlist, then the service, then OFF. Since
     * getStoredRepeatMode supplies OFF when nothing is stored, the later fallbacks are reached
     * only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode storedRepeatMode = getStoredRepeatMode();
        if (storedRepeatMode == null) {
            if (playlist != null) {
                // Use playlist setting.
                storedRepeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    // Last service state.
                    storedRepeatMode = audioService.getRepeatMode();
                } else {
                    storedRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return storedRepeatMode;
    }

    /**
     * Same fallback chain as the repeat mode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        Playlist.ShuffleMode storedPlaylistMode = getStoredPlaylistMode();
        if (storedPlaylistMode == null) {
            if (playlist != null) {
                // Use playlist setting.
                storedPlaylistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    // Last service state.
                    storedPlaylistMode = audioService.getShuffleMode();
                } else {
                    storedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return storedPlaylistMode;
    }

    /**
     * Returns null only when the preferences object is null.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // Defaults to OFF if first access.
            String modeString = preferences.getString(PARAM_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name; setRepeatMode writes name(), so its own values round-trip.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode getStoredPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            // Defaults to SEQUENTIAL if first access.
            String modeString = preferences.getString(PARAM_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Uses the activity's own preferences file, separate from the mode file; with no stored index
     * the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int position = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is stored instead of -1.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////
    // Options menu methods
    ///////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh items are kept or removed according to the flags; the refresh spinner
        // is expanded here when it was requested before the menu existed.
        MenuInflater supportMenuInflater = getMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item also caches it in refreshItem for showRefreshAction and
        // hideRefreshAction.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find shuffle mode item and update check state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is shown, so the checked submenu entries follow modes changed by
        // the buttons as well.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = subMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        // Find repeat mode item and update check state.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem selected;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId;
                // An unknown mode falls through to the OFF entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                selected = subMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super also gets the item.
        boolean handled = false;
        Intent i;
        switch (item.getItemId()) {
            // Saves the scroll position first, since setupPlaylistAdapter restores it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only with a playlist; without one the item passes to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            // Builds the share text from the service's now-playing text and a shareable URL when a
            // track is loaded; otherwise from the playlist's current item; and as a last resort
            // the listening_to text around the app name.
            case R.id.share:
                String itemName = "";
                // The no_track text is not shared as a track name.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track))) {
                        itemName = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (itemName.length() > 0) {
                            itemName += " ";
                        }
                        itemName += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Only when the playlist has a current index.
                    itemName = buildListeningText(playlist.getCurrentItem());
                }
                // Both earlier sources can leave the text empty.
                if (itemName.length() == 0) {
                    itemName = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                }
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, itemName);
                startActivity(i);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////
    // End of options menu
    ///////////////////////////////////////////


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the row position, which onContextItemSelected
        // reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 19 delete
        // download, 13 cancel download, 11 download and play, 12 download.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Only rows with an item get the track info entry and their own title as the header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone entries also need telephony, checked again when the sound is set.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // A remote file gets the cache entries onContextItemSelected handles, by its state.
        AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
        // Cache entries apply only to downloadable items that are not live streams.
        if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive()) {
            // With the cache service unbound the state counts as NONE, so download entries are
            // offered and handled later by intent.
            CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
            // A cached file offers deletion, a queued or running download offers cancel, anything
            // else offers both download choices.
            if (audioCacheService != null && audioCacheService.isCached(cacheEntry.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id; -1 means an item not added by
        // onCreateItemContextMenu and goes to super.
        boolean result = true;
        Intent i;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 14 to 18 act on the playing track or start playback; the rest match the entries
        // onCreateItemContextMenu adds.
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Write-settings access is checked first; without it the settings screen is offered,
            // and onActivityResult re-enters the storage permission step on return.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                    }
                }
                break;
            // Shares the selected row's text, not the playing track's.
            case 4:
                if (shareEnabled) {
                    i = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String itemName = buildListeningText(selectedItem);
                            if (itemName.length() == 0) {
                                itemName = getString(R.string.listening_to, AppUtils.getAppName(this, appAccentColor));
                            }
                            i = new Intent(android.content.Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(android.content.Intent.EXTRA_TEXT, itemName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                }
                break;
            // Rewinds a track: the playing one is sought to 0 and its cached progress reset; for
            // other rows only the cached progress resets. The list redraws when something changed.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setStartPending(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Builds a PLAY intent for this row and the playlist, wraps it in a PendingIntent and
            // hands it to the cache so playback starts when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                            // Each PendingIntent takes its own code from RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent audioServiceIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461696_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                            }
                            // The nested load intent lets the service reload this playlist file
                            // from the manager.
                            Intent playlistLoadIntent = Audio461696_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            audioServiceIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            // Flags 0 keep the platform's default PendingIntent behaviour.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                            if (pendingIntent != null) {
                                // The download starts playback through the pending intent when it is done.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.url, false, true, pendingIntent);
                                } else {
                                    // With the cache unbound, the same request goes to the cache
                                    // service by intent with AUTOPLAY set.
                                    Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Plain download without autoplay, by direct call or, when unbound, by intent.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                }
                break;
            // Deletes the downloaded file by direct call or, when the cache is unbound, by a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Explicit call to delete an existing downloaded file.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", selectedItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Remembers the request code and row first so later callbacks can finish the job. Without
     * storage permission a rationale dialog or the system prompt follows and the result arrives in
     * onRequestPermissionsResult; with it the sound is set at once and both pending values reset
     * to -1.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        // Store requested code so that it can be re-submitted if the user grants the permission.
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows only when the platform says it should; otherwise the
            // system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any other button drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest holds the same code stored at
                                        // the top of the method.
                                        ActivityCompat.requestPermissions(Audio461696.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button clears the pending
                                // request as well.
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
            } else {
                // The result of this request also reaches onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                default:
                    break;
                case REQUEST_RINGTONE_PERMISSION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared so a later settings return cannot repeat the action.
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The position comes from pendingPermissionResult, stored before the prompt. Any result,
     * including a denial or an empty array after a cancelled prompt, clears both pending values at
     * the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes outside 1 to 3 go to super.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending request and result indexes.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }


    /**
     * Stores the pending request, then offers the system write-settings screen; onActivityResult
     * checks the outcome.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Store requested code so that it can be re-submitted if the user grants the permission.
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                i.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    ////////////////////////////////////////////////////////////
    // Track info display.
    ////////////////////////////////////////////////////////////

    private void showStreamInfo(final AudioItem item, final ShoutcastMetadata info) {
        // Clears the task and item at once, then moves the dialog work onto the handler, since the
        // metadata callback may not run on that thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed rather than dismissed, so onCreateDialog builds a
            // fresh one next time.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Streams get a status block built from the server metadata, while artist, album and year are
     * always emptied.
     */
    private void applyStreamInfo(AudioItem item, ShoutcastMetadata info) {
        // The empty info object is compared by reference, so only the shared ShoutcastMetadata.empty()
        // instance takes the no-data path.
        if ((info != null) && (info != ShoutcastMetadata.empty())) {
            // Example: item title "Station" and song "Tune" give "Station", a blank line, then
            // "Tune", using the platform line separator.
            String ls = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + ls + ls + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; listener counts and bitrate each go on their own
            // line.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(ls)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(ls)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(ls)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(ls)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL, or one equal to lastBadHtml, counts as not new.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: each id is built once here and refreshed in onPrepareDialog on every show;
     * removeDialog forces a rebuild. Id 2 is the info dialog, id 3 the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Each build replaces trackInfoView, which onSaveInstanceState reads the scroll
                // offset from.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the spinner cancels the lookup only while a task exists.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields; id 3 starts the lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, server data, description) shows with its
                // heading and divider only when its text is non-empty, and is hidden otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the text has been laid out;
                                    // restores the offset saved across recreation.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // A final copy for the callbacks, since pendingItem is cleared when the result
                // arrives.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Three lookup paths: live streams ask the server, assets read the file from
                    // the APK, other items read the remote file.
                    if (item.streamType.isLive()) {
                        if (isNewTrackInfo(item.url)) {
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata info) {
                                    showStreamInfo(item, info);
                                }
                            });
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            // A known-bad or null URL skips the network and shows only the item's
                            // own title and description.
                            showStreamInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Shared by the asset and remote paths; it fills artist, album and year,
                        // or empty strings when metadata is null, and opens the info dialog on the
                        // handler.
                        MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(final ShoutcastMetadata metadata) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = metadata != null ? metadata.getArtist() : "";
                                            trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
                                            trackInfoYear = metadata != null ? metadata.getYear() : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
                            metadataTask = assetInfoTask;
                            try {
                                String fileName = item.url;
                                // Asset paths are relative to the playlist folder: folder "tracks"
                                // and url "a.mp3" open "tracks/a.mp3"; a null or empty folder
                                // leaves the url as it is.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still opens with the
                                // title and description only.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Show what is known about the item without reading the file.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(callback);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the spinner is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Only the write-settings return is handled here; it re-enters the storage permission step
     * when both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionResult != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                // Clear pending request and result indexes.
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio461696 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when a cache state changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each playlist item's cache record with the disk and, with a bound player,
         * with playback. A downloaded flag whose file is gone is cleared; a DOWNLOADED state is
         * confirmed or reset to NONE. With the player bound, queued items start downloading when
         * allowed, stale PLAYING or STREAMING marks become STOPPED, and the current item becomes
         * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, every track is compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Example: an item flagged downloaded whose file was deleted gets
                                // the flag cleared and changed set to true.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled, and never for live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.streamType.isLive()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track that is no longer
                                    // current is reset.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is rewritten on each pass, so changed is
                            // true whenever it is playing or paused.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped current track is skipped, leaving its record
                                    // unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the disk check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded item whose file still exists needs no update and
                                // does not set changed.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadedFlag(url, false);
                                } else {
                                    // Items neither flagged downloaded nor in the DOWNLOADED state
                                    // are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloadedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
