/*
 * Shows a playlist of audio tracks in a RecyclerView and drives three services: a bound
 * AudioService for playback, AudioCacheService for downloads, and Audio461694_PlaylistManager for
 * loading, expanding and saving the playlist file. The services answer with local broadcasts, and
 * inner receivers turn these into updates of the seek bar, times, title, play/pause buttons and
 * rows; the manager hands finished playlists over through a static last-playlist field. onStart
 * binds the services and registers the receivers, onStop undoes both and saves an expandable
 * playlist, and onServiceConnected reconciles the screen's playlist with the service's. Shuffle
 * and repeat modes are stored in private preferences and applied to both the local playlist and
 * the service's playlist. Context-menu actions set ringtone, notification or alarm sounds once the
 * write-settings and storage permissions are granted; they also share, download, and open a
 * track-info dialog filled by background metadata tasks.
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
import android.text.format.DateUtils;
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

public class Audio461694 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // ACTIVITY LIFECYCLE

    private static boolean defaultEnabled = true;
    private final static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Delegates to the one static ParentChecker, passing this activity and the fixed key
     * "material"; every instance of this screen shares that checker and whatever state it keeps.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource, so the list
     * changes in resources rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This screen is the playlist itself, so it reports that it is not a detail screen.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio461694_activity_title);
    }

    /**
     * The same literal that getEventKey lower-cases into its key.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The base class is told not to handle a custom window color; colors are applied through
     * onToolbarSwatchReady and applyColors instead.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 marks "not yet read". onCreate fills it once from AppUtils.getAccentColor, and the share
     * texts pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * The layout must provide the recycler view, which onCreate and several receivers use without
     * a null check; the other ids looked up in this class are checked for null.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Left empty, so leaving the screen through Home triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * Either argument is -1 when the swatch has no color for it. A -1 background leaves
     * toolbarColor and the controls bar untouched. A -1 foreground still reaches applyColors,
     * which then derives both colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Looked up again on each call; if no view carries this id, the background tint is
            // skipped without error.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(foregroundColor);
    }

    /**
     * Computes activeColor, then inactiveColor, and tints the player controls with them. Given -1,
     * activeColor comes from the control color of a context built on the toolbar_theme attribute;
     * if that attribute resolves to 0, the previous activeColor is kept. inactiveColor starts as a
     * copy of activeColor and is replaced by a muted version only when the theme attribute exists.
     * Buttons, title and both times get the active color. The shuffle and repeat indicators start
     * with the inactive color until their update methods tint them for an enabled mode.
     */
    private void applyColors(int foregroundColor)
    {
        if (foregroundColor == -1)
        {
            int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, id));
            }
        }
        else
        {
            activeColor = foregroundColor;
        }
        // Must follow the activeColor step above, because the muted color is derived from it.
        // Without a theme attribute the two colors stay equal, so shuffle on and shuffle off then
        // get the same tint.
        inactiveColor = activeColor;

        int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.createThemedContext(this, id), activeColor);
        }

        // Each view is optional; a layout without it simply skips that tint.
        ImageView playButtonExtra = (ImageView) findViewById(R.id.play);
        if (playButtonExtra != null)
        {
            playButtonExtra.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonExtra = (ImageView) findViewById(R.id.pause);
        if (pauseButtonExtra != null)
        {
            pauseButtonExtra.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextViewExtra = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextViewExtra != null)
        {
            trackTitleTextViewExtra.setTextColor(activeColor);
        }

        TextView currentTimeTextViewExtra = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextViewExtra != null)
        {
            currentTimeTextViewExtra.setTextColor(activeColor);
        }

        ImageView prevButtonExtra = (ImageView) findViewById(R.id.prev);
        if (prevButtonExtra != null)
        {
            prevButtonExtra.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonExtra = (ImageView) findViewById(R.id.next);
        if (nextButtonExtra != null)
        {
            nextButtonExtra.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorExtra = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorExtra != null)
        {
            // Indicators start with the inactive color; updateShuffleIndicator and
            // updateRepeatIndicator switch them to activeColor when a mode is on.
            shuffleIndicatorExtra.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorExtra = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorExtra != null)
        {
            repeatIndicatorExtra.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextViewExtra = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextViewExtra != null)
        {
            totalTimeTextViewExtra.setTextColor(activeColor);
        }
    }

    /**
     * Yields "audio_event": the lower-cased activity type plus a fixed suffix. No argument or
     * field affects the result.
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // CONSTANTS

    private static final int GET_TRACK_INFO_ID = 3;
    /**
     * Ids for the two managed dialogs. GET_TRACK_INFO_ID is the progress dialog whose
     * onPrepareDialog starts the metadata fetch. TRACK_INFO_DIALOG_ID is the dialog that then
     * shows the results. showDialog, removeDialog and both dialog callbacks must agree on these
     * values.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    // Request codes

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound type (request code 1 to 3) and which
     * playlist position are waiting on a rationale dialog, a runtime permission result or the
     * system write-settings screen. -1 means nothing is pending. Every cancel, deny and completion
     * path resets both fields to -1.
     */
    private int pendingValue = -1;

    /**
     * These three codes serve both as the code passed to requestPermissions and as the key that
     * onRequestPermissionsResult and saveAsSoundWithPermission switch on to pick TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM. REQUEST_WRITE_SETTINGS_CODE (50) is kept apart from them
     * because it identifies the activity result from the settings screen, not a permission.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    // Request write settings

    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    // Settings keys

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in the getPrefs file. The stored values are enum names that are read back with valueOf,
     * so renaming an enum constant breaks reading a value stored under the old name.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    // Other

    private int toolbarColor;
    /**
     * Starting value for both tint colors until applyColors assigns them. activeColor keeps it
     * when the toolbar theme attribute is missing.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // SERVICE FIELDS

    private boolean serviceBound = false;
    /**
     * bindRequested is set before bindService is called and stays set until onStop, so onStart and
     * playTrack do not bind the same connection twice while it is pending. serviceBound is true
     * only between onServiceConnected and either onServiceDisconnected or onStop. onStop unbinds
     * when either flag is set, then clears both.
     */
    private boolean bindRequested = false;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. After onStop it can still point at
     * the service while serviceBound is false, so code guards on null rather than on serviceBound.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while this receiver is registered with localBroadcastManager: onStart
     * registers only when the field is null, and onStop unregisters and nulls it. This keeps
     * registration and unregistration paired, and the other receiver fields follow the same
     * pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Null until cacheConnection connects. While it is null, the context-menu download and delete
     * actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /**
     * Set on cache connect and cleared on disconnect and in onStop; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;

    private MetadataLoader pendingMetadata;

    /**
     * Looked up lazily here and in updatePlayPauseButtons; after each update, exactly one of play
     * and pause is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // PLAYLIST

    private boolean ringtoneMenuEnabled = false;
    /**
     * Each flag both adds the matching context-menu entry and lets onContextItemSelected act on
     * it, so switching one on needs no other change. Ringtone, notification and alarm are off;
     * share is on.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options-menu share item is always shown as an action with the share icon;
     * when false, the item is removed from the menu.
     */
    private boolean shareMenuAction = true;

    /**
     * The list this screen shows. It can be replaced by the service's own instance when both are
     * the same playlist. It can also be replaced by the playlist manager's last playlist after a
     * load or expansion broadcast.
     */
    private Playlist playlist;

    /**
     * Every receiver in this class is registered through this local manager, so only in-process
     * broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one task runs: the cache receiver starts a new one only when this field is null or
     * the task has finished, and onStop cancels and clears it.
     */
    private Audio461694.CacheStateTask cacheTask;

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads its scroll view to keep the scroll
     * offset across recreation.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog and its scroll offset. All of them are saved and restored
     * through the instance state, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched; non-null means a fetch was asked for. It is saved in
     * the instance state, and on recreation its presence also forces an immediate playlist reload
     * in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose metadata query failed; a later request for the same URL
     * shows empty stream info instead of querying again. Being volatile makes a write from a
     * metadata callback visible to whichever thread reads the field next.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist's track types need expansion by the playlist manager. It turns on the
     * refresh action and the file load and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    private boolean autoPlayFirst;
    private boolean retainingConfig;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * cleared after one use, so a reconnect or adapter refresh does not start the track again.
     */
    private int autoPlayIndex = -1;

    /**
     * onCreate assigns it; several receivers and playTrack call getAdapter on it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the menu has no refresh item or before the menu is created; showRefreshItem and
     * hideRefreshItem handle both cases.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays the request once refreshItem is found. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    // AudioServiceReceiver receiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's broadcasts, but ignores them all unless the service is
         * playing this screen's playlist, so playback started from another screen does not change
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be a PlaybackState constant name, because valueOf throws
                // for null or any other string.
                final String state = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.STATE");

                intent.getIntExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: the title is updated, the position shows zero, and the pause
                    // button already appears for the coming playback.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: refreshPlayerUi rereads duration and position and, because the
                    // service is playing, schedules the one-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Paused: the blinker makes the current-time label flash until resetBlinker
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // The title is blanked unless it currently shows the no_track placeholder,
                        // which is then left in place.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored while seekBar is null, which is the case from onStop until
                // refreshPlayerUi looks the bar up again.
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app868486.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String buttonText = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows the no_track placeholder. Non-empty text while the
                // service is stopped is shown only if the title currently reads no_track;
                // otherwise the title is blanked. Example: stopped, title "Song", new text "Song
                // B" gives an empty title.
                if (buttonText == null || buttonText.length() == 0)
                {
                    buttonText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            buttonText = "";
                        }
                    }
                }

                setTrackTitle(buttonText);
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app868486.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                final String message = intent.getStringExtra("com.mivorio.dev704580.app868486.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // PlaylistManagerReceiver receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. A loaded or expanded playlist replaces this
         * screen's list, a failed load starts an expansion, and an expansion error stops the
         * refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. A service with no playlist counts as
                // playing this one, so an idle service also receives the new list below.
                boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes replace whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands its result over through a static field rather than through the
                // intent; a null result leaves the current list and UI untouched.
                Playlist loadedPlaylist = Audio461694_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track and playback state onto the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    // Update adapter
                    updateAdapter();
                    updateIndicators();

                    // Writes the loaded list straight back through the manager's save action.
                    savePlaylistToFile();

                    // Uses the snapshot taken before the replacement rather than
                    // isPlayingThisPlaylist(), which would now compare the service against the new
                    // list.
                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A track of this list that is already paused makes the current-time label
                    // blink again.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }

            }
            else if ("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored playlist could be loaded, the list is built by expansion instead;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a loaded list, but without a save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Audio461694_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update adapter
                    updateAdapter();
                    updateIndicators();

                    if (isPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not an expanded list arrived, so the refresh progress always
                // stops here.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // affects the screen, by stopping the refresh progress that expandPlaylist
                // started.
                final String statusString = intent.getStringExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            // Ignore
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            // Ignore
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    // SetRingtoneReceiver receiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives the ringtone service's result broadcasts; neither outcome changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Cache service

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * On the cache's LOADED broadcast, starts a CacheStateTask unless one is still running.
         * For every cache broadcast, including DOWNLOADED and DELETED, all rows are redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED".equals(intent.getAction()) && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED))
            {
                cacheTask = new CacheStateTask();
                // The task reads the activity through this field, so it must be set before
                // execute.
                cacheTask.activity = Audio461694.this;
                cacheTask.execute();
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    // DELAYED INITIALIZATION

    @Override
    public void onDelayedAdLoad()
    {
        // The ad container is looked up again here; the same call is also made at the end of
        // onCreate.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ACTIVITY LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wires the controls, restores saved state, and then gets the playlist in one of three
        // ways. An expandable playlist is requested from the playlist manager's file and arrives
        // later through PlaylistManagerReceiver. Any other playlist is built at once from the
        // resource arrays. When the manager is already loading or expanding, the screen only waits
        // for its broadcast.
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461694_activity_title);

        // If inflating the stub yields no view, the stub is set to GONE so it takes no space.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Music player buttons

        if (playButton == null)
        {
            // Any of these buttons may be missing from the controls layout. Each listener is set
            // only when its button is found, and all clicks go to onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize declares that adapter changes do not change the RecyclerView's own size,
        // so notifyDataSetChanged does not relayout the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        // Read once per instance; -1 is the not-yet-read marker.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // The keys read here must match those written in onSaveInstanceState; a missing key yields
        // false, null or the given default.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was still open, so wasShowingTrackInfo
            // is forced true, which sets the file age limit below to 0.
            if (pendingItem != null)
            {
                wasShowingTrackInfo = true;
                // An asset's path needs the playlist's folder before the manager hands the list over.
                playlist = Audio461694_PlaylistManager.getLastPlaylist();
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText is restored and pushed to the title view, so the title survives rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch reads the auto-play extra. After recreation the index stays -1, so
        // rotating the screen does not restart a track.
        autoPlayIndex = -1;

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, this screen starts the work itself; otherwise the manager's
        // pending broadcast delivers the playlist.
        if (Audio461694_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Determine if we need a "pre-load" state, with remote playlists submitted to the
            // playlist manager for expanding.

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461694_track_types, R.array.Audio461694_track_files);
            // Expandable: the stored file is requested with a one-day age limit (DAY_IN_MILLIS,
            // 86,400,000 ms), or with a limit of 0 when a track info fetch was pending. The answer
            // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
            // expansion.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (wasShowingTrackInfo)
                {
                    maxAgeMillisecs = 0L;
                }

                loadPlaylistFile(maxAgeMillisecs);
            }
            else
            {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with the same file name, load mode and class-name id that expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio461694/playlist_63";
                expander = expander.fromResources(this, R.array.Audio461694_track_files, R.array.Audio461694_track_titles, R.array.Audio461694_track_descriptions, R.array.Audio461694_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                // The adapter is created or refreshed at once, because no broadcast will deliver
                // this list.
                updateAdapter();
            }
        }
        else
        {
            // With saved state the restored flags stay. Only a fresh launch recomputes them, and
            // needRefreshAction then follows playlistExpandable.
            if (savedInstanceState == null)
            {
                // The service is already loading or expanding but the activity wasn't running so set the playlistExpandable flag appropriately.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio461694_track_types, R.array.Audio461694_track_files);
            }

            // While the manager is expanding, the refresh progress is requested; before the menu
            // exists, this only sets startProgressWhenReady.
            if (Audio461694_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The current display rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch color.
        applyColors(-1);
    }

    /**
     * Binds to AudioService, registers the four local receivers, starts and binds the cache
     * service, and refreshes the player controls. Each step is guarded by a flag or a null field
     * so it runs once per start, and onStop undoes each one.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /////////////////////////////////////////////////////////////////////////////
        // Bind to the audio service                                               //
        /////////////////////////////////////////////////////////////////////////////

        if (serviceBound == false && bindRequested == false)
        {
            // Set before bindService, so a second request does not bind again while the connection
            // is still pending.
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; conn's callbacks then set
            // audioService.
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }

        /////////////////////////////////////////////////////////////////////////////
        // Register for service broadcasts                                         //
        /////////////////////////////////////////////////////////////////////////////

        if (audioServiceReceiver == null)
        {
            // Only these five actions reach AudioServiceReceiver, so a new action needs both a
            // filter entry here and a branch there.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app868486.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /////////////////////////////////////////////////////////////////////////////
        // Register for ringtone setting broadcasts                                //
        /////////////////////////////////////////////////////////////////////////////

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app868486.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /////////////////////////////////////////////////////////////////////////////
        // Register for playlist manager broadcasts                                //
        /////////////////////////////////////////////////////////////////////////////

        if (playlistReceiver == null)
        {
            // The manager's five result actions; the SAVED action is received and ignored.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service is started as well as bound, so downloads it runs outlive the screen.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null)
        {
            // LOADED starts the cache state check; DOWNLOADED and DELETED only redraw the rows.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app868486.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev704580.app868486.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // On the first start audioService is still null, so this shows the idle state (disabled
        // bar, 0:00 times, no_track) until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * For an expandable playlist, catches up on what the manager reports after the screen was
     * stopped. An EXPANDED status starts another expansion, a SAVED status reloads the file with
     * the one-day limit, and any other status does nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();
        }

        if (playlistExpandable)
        {
            PlaylistStatus status = Audio461694_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is stored before the screen leaves, so restoreListPosition can
        // return to it.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is written back on every stop, except while the manager is still
        // saving or expanding.
        if (playlistExpandable && Audio461694_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylistToFile();
        }

        // Cancels the running cache check; cancel(true) may interrupt its background loop, which
        // also checks isCancelled before each item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only if a bind was made or requested, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(conn);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cache connection is unbound and cacheBound is cleared, so onStart starts and binds
        // the cache service anew.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped, so the next refreshPlayerUi and setTrackTitle look them up
        // again. This also ends the progress updater's chain, which stops when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears any deferred request, so a stale request does
        // not reappear on return.
        hideRefreshItem();
    }

    @Override
    public void onDestroy()
    {
        // Cancels an unfinished metadata fetch and drops the item and service references before
        // the base class tears the screen down.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        // blinker is assigned when the activity is constructed, so it is not null here.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the screen is being kept across a configuration change; onPause resets the
        // flag to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back, so a key added here needs the matching read
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    //
    // Music service connection
    //

    private ServiceConnection conn = new ServiceConnection()
    {
        // Takes the service from the binder and reconciles playlists. If the service's list
        // isSamePlaylist as this one, it replaces the local instance so both sides share one
        // object. If the service has no list or an empty one, it receives the local list. If the
        // service holds some other non-empty list, that list is left alone. Then a pending
        // auto-play index, or the auto-play-first flag, starts a track, and the indicators are
        // refreshed.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // Later steps still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            refreshPlayerUi();

            // A track of this list that is already paused when the screen connects makes the
            // current-time label blink.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // From here on the local field and the service share one Playlist object, so
                    // index and mode changes made on either side are seen by both.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Playlists are equivalent

                        playlist = servicePlaylist;
                        // startIndex 0 and a cleared start-pending flag are set each time this
                        // screen hands over or adopts a playlist.
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Also reached when the service's list exists but is empty.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                }

                // Example: launched with AutoPlayTrack 3, track 3 plays once connected and the
                // index resets to -1, so a later reconnect does not replay it.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // Kick off our first track.

                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Holds cacheService while the cache service is bound; the context-menu actions and
     * CacheStateTask read that field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // The shared cache file is selected first; this screen's own cache file name then goes
            // to mergeAndDeleteCache, so that call works against the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio461694_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            // pendingMetadata is dropped along with the connection.
            pendingMetadata = null;
        }
    };

    /**
     * Starts a background expansion of the playlist through the manager. The template stored with
     * setLastPlaylist carries only file name, load mode, modes and id. The track data goes to the
     * manager as resource ids in the intent, together with the file name and the request to save
     * afterwards. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and the
     * refresh progress shows in the meantime.
     */
    private void expandPlaylist()
    {
        // Start expanding playlist

        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461694_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio461694/playlist_63";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio461694_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461694_track_files);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461694_track_titles);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461694_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461694_track_types);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use, afterwards only swaps its playlist, and then scrolls back
     * to the saved row. With the service connected, a pending auto-play index (or auto-play-first)
     * starts a track only when the service is stopped, or paused on a different list. Example:
     * with the service paused on this list and autoPlayIndex 2, nothing plays and the index is
     * cleared.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // This activity serves as context, item click listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461694));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The position was saved by saveListState in this activity's private preferences.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean doesPlaylistMatch = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && doesPlaylistMatch == false))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (autoPlayFirst)
            {
                // Kick off our first track.

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean doesPlaylistMatch = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && doesPlaylistMatch == false))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local list to the position. When the adapter has an item there and the service is
     * known, it then hands the list to the service and sends the service's play action with the
     * track index. If the service is not bound yet, the same intent is also bound with conn;
     * otherwise the controls refresh at once. Without a service reference, only the local index
     * changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(position);
        }

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the title view is looked up again on the next setTrackTitle.
            trackTitleView = null;

            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(intent, conn, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A named file rather than getPreferences, so the stored modes do not depend on which activity
     * class reads them; the list position uses getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev704580.app868486.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores it with
     * commit, which writes before returning. A null or empty feedback message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE_KEY, repeatMode.name());
                edit.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showToast(feedbackMessage);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list. SHUFFLE reshuffles the local
     * list, and it reshuffles the service's list separately only when isIdenticalTo reports false,
     * so a list both sides share is not shuffled twice. SEQUENTIAL only changes the mode field
     * here. The indicator and the stored preference follow.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedbackMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean match = false;
                if (playlist != null)
                {
                    match = servicePlaylist.isIdenticalTo(playlist);
                }

                if (!match)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                edit.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showToast(feedbackMessage);
        }
    }

    /**
     * Prefers the stored preference, which reads back as OFF when nothing has been stored. The
     * playlist, the service and finally OFF are used only when the preferences cannot be opened,
     * because loadRepeatMode returns null only then. Example: nothing stored gives "OFF", which
     * gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
        {
            // valueOf throws if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
        {
            // valueOf throws if the stored text is not a ShuffleMode name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences (0 when absent) and jumps to that
     * row without animation.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row. -1, meaning no row is fully visible (as in an empty
            // list), is stored as 0.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1)
            {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", idx);
                    if (playlist != null)
                    {
                        // The playlist's playback state name and current index are written
                        // together with the scroll position in one commit.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    //
    // Menu handler
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the list menu and then shapes it. The share item becomes an always-shown action
        // with the share icon, or is removed. The refresh item is kept only while
        // needRefreshAction is set, and a refresh progress requested before the menu existed is
        // shown now. The base class receives the inflater and the menu, with false as the third
        // argument.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == false)
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
        if (playlistMode != null)
        {
            SubMenu sub = playlistMode.getSubMenu();
            if (sub != null)
            {
                int resId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = sub.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null)
            {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = sub.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ret stays false for the shuffle items and for repeat items without a playlist, so those
        // items also reach the base class.
        boolean ret = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            // Sends the service's stop action; ret is true even when there is no service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
            // With a loaded track, the share text is the service's now-playing text wrapped in
            // listening_to (unless it is the no_track placeholder), followed by the current item's
            // URL when that is shareable. Without a loaded track, the local list's current item
            // goes through buildNowPlayingText. An empty result falls back to listening_to with
            // the app name. Example: now playing "Song A" with a shareable URL gives
            // listening_to("Song A"), a space, then the URL.
            case R.id.share:
            {
                String msg = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false)
                    {
                        msg = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable())
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Build "Now playing" text from track info.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Create the share Intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(shareIntent);
                ret = true;
                break;
            }
            // The scroll position is saved first, because the expanded list replaces the adapter's
            // data and updateAdapter scrolls back to the stored row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            default:
                break;
        }

        // Items not handled above go to the base class.
        return ret || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both a service and a local list exist and the local list isSamePlaylist as
     * the service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    //
    // Context menu handler
    //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // Every entry uses the row position as its item id and an action code as its group id;
        // onContextItemSelected switches on the group and reads the position back from the id. The
        // groups are: 6 track info; Menu.FIRST (1) to Menu.FIRST + 3 ringtone, notification, alarm
        // and share; 11 and 12 download with or without playback; 13 cancel download; 19 delete
        // download. An invalid position gets no entries.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the item exists; a null item gets the
                    // generic header.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone needs telephony; hasPhone also counts a missing TelephonyManager as a
                // phone.
                if (ringtoneMenuEnabled && hasPhone())
                {
                    menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                {
                    menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
                }

                // A remote file gets the cache entries onContextItemSelected handles, by its state.
                AudioItem cacheEntry = playlist != null ? playlist.getItem(position) : null;
                // Only downloadable, non-live items get cache entries, and exactly one variant of
                // them. A cached item gets delete, a queued or downloading item gets cancel, and
                // any other item gets the two download choices. Example: an item in state QUEUED
                // gets only "cancel download".
                if (cacheEntry != null && cacheEntry.isDownloadable() && !cacheEntry.streamType.isLive())
                {
                    // Without a bound cache service the state counts as NONE, so the download
                    // choices appear.
                    CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(cacheEntry.url).state : CacheItem.CacheState.NONE;
                    if (cacheService != null && cacheService.isCached(cacheEntry.url))
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Reads the playlist position from the item id and the action from the group id; an id of -1
     * goes straight to the base class. Handled groups return true even when a precondition fails
     * and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId())
        {
            // Playlist menu items
            case Menu.FIRST:
                if (ringtoneMenuEnabled)
                {
                    // From API 23 on, the app also needs the write-settings grant. Without it, the
                    // request is parked in requestWriteSettings and resumed from onActivityResult.
                    if (canWriteSettings())
                    {
                        saveAsSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, position);
                    }
                }

                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveAsSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                    }
                }

                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveAsSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                    }
                }

                break;
            case Menu.FIRST + 3:
                if (shareMenuEnabled)
                {
                    // The share text is built from the selected item; an empty text falls back to
                    // listening_to with the app name.
                    if (playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Build "Now playing" text from track info.
                            String msg = buildNowPlayingText(audioItem);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            // Create the share Intent
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                            intent = shareIntent;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog for
                        // GET_TRACK_INFO_ID starts the fetch from pendingItem.
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_ID);
                    }
                }
                break;
            case 11:
                // Download and play when ready
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // A play intent for AudioService is wrapped in a PendingIntent and given to
                    // the cache service as the autoplay intent for the download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents whose intents differ only in extras count as the same,
                        // and with flags 0 getService returns an existing one with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev704580.app868486.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            // The extras give the service the track index, the playlist id, the
                            // manager's action prefix and the title.
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_MANAGER_PREFIX", Audio461694_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev704580.app868486.extra.TITLE", title);
                        }

                        // A second PendingIntent carries the manager's load intent for this
                        // screen's playlist file and travels inside the play intent.
                        Intent loadIntent = Audio461694_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.url, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Reached only when getService returns null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // The download runs without playback, again through the bound service or, failing
            // that, through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev704580.app868486.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the position.
            case 14:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the item is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setStartPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current track of this list, the player seeks to 0 and the stored
            // progress is reset. For any other item only the stored progress is reset, which needs
            // the cache service. Rows redraw only when something was reset.
            case 18:
                // Rewind to the start of the track
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        positionReset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(position), 0);
                        positionReset = true;
                    }

                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Goes through the bound cache service, or through a DELETE intent when the service is
            // not bound.
            case 19:
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app868486.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app868486.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request as pending, then checks the storage permission. If it is granted, the
     * sound is applied at once and the pending values are cleared. If not, either a rationale
     * dialog whose OK asks for the permission is shown, or the permission is requested directly.
     * The answer comes to onRequestPermissionsResult under the same request code.
     */
    private void saveAsSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingValue = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingValue = -1;

                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, which holds the code recorded
                                        // at the start of this method unless a newer request
                                        // replaced it.
                                        ActivityCompat.requestPermissions(Audio461694.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingValue = -1;

                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingValue = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Only request codes 1 to 3 apply a sound; any other code just clears the pending
            // values.
            switch (requestCode)
            {
            case REQUEST_PERMISSION_SET_RINGTONE:
                applySound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                applySound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                applySound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingValue = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The granted position comes from pendingValue, which was set before the request. Both pending
     * values are cleared afterwards whatever the result, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingValue, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingValue, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingValue = -1;
    }

    /**
     * Parks the request and asks the user to allow changes to system settings. OK opens the system
     * write-settings screen for this app with REQUEST_WRITE_SETTINGS_CODE; cancel, back or any
     * other button clears the pending values.
     */
    private void requestWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingValue = position;

        // Show a confirmation dialog, similar to the custom rationale used for requestPermissions
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app868486"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingValue = -1;
                    }
                });

        // Now user should be able to enable "Allow modify system settings" in settings for app.
    }

    /**
     * The settings screen's result code is not used; canWriteSettings is checked again instead. If
     * the grant now exists, the parked request resumes through saveAsSoundWithPermission, which
     * then checks the storage permission. Example: ringtone for row 3 parks (1, 3), opens settings
     * and returns with the grant; saveAsSoundWithPermission(1, 3) then calls applySound(3,
     * TYPE_RINGTONE) once storage access is granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_CODE:
                if (canWriteSettings())
                {
                    // We are good to proceed with the original action.
                    if (pendingRequestCode != -1 && pendingValue != -1)
                    {
                        saveAsSoundWithPermission(pendingRequestCode, pendingValue);
                    }

                }
                else
                {
                    // We were not granted permission.
                    pendingRequestCode = -1;
                    pendingValue = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings()
    {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ret = Settings.System.canWrite(this);
        }

        return ret;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as having no phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService after checks
     * that each show a message on failure. External storage must be mounted, a playlist must
     * exist, the position must be valid, the item must not be a live stream, and a ringtone needs
     * a phone. Notification and alarm sounds are allowed without a phone.
     */
    private void applySound(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    if (audioItem.streamType.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasPhone())
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_ITEM", audioItem);
                                intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.mivorio.dev704580.app868486.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                startService(intent);
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String ret = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return ret;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        /* Checks if external storage is available for read and write */
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for an item: its title, then album, artist and year in parentheses
     * (comma-separated, empty ones left out), then the URL when it is shareable. An item without a
     * title uses its URL alone, with no parentheses. Example: title "T", album "A", no artist and
     * year "Y" give "T (A, Y)". The result is always wrapped in the listening_to string, even for
     * a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String msg = "";

        if (audioItem != null)
        {
            String createdText = audioItem.title;

            if (createdText == null || createdText.length() == 0)
            {
                createdText = audioItem.url;
                if (createdText != null && createdText.length() > 0)
                {
                    createdText = audioItem.url;
                }
                else
                {
                    createdText = "";
                }
            }
            else
            {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasShoutcast = false;

                String albumText = audioItem.album;
                String artistText = audioItem.artist;
                // This third part is read from the item's year field.
                String shoutcastText = audioItem.year;

                if (albumText != null && albumText.length() > 0)
                {
                    hasAlbum = true;
                }
                if (artistText != null && artistText.length() > 0)
                {
                    hasArtist = true;
                }
                if (shoutcastText != null && shoutcastText.length() > 0)
                {
                    hasShoutcast = true;
                }

                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    createdText += " (";
                    if (hasAlbum)
                    {
                        createdText += albumText;
                        if (hasArtist)
                        {
                            createdText += ", " + artistText;
                        }
                        if (hasShoutcast)
                        {
                            createdText += ", " + shoutcastText;
                        }
                    }
                    else if (hasArtist)
                    {
                        createdText += artistText;
                        if (hasShoutcast)
                        {
                            createdText += ", " + shoutcastText;
                        }
                    }
                    else if (hasShoutcast)
                    {
                        createdText += shoutcastText;
                    }

                    createdText += ")";
                }

                if (audioItem.isUrlShareable())
                {
                    if (createdText.length() > 0)
                    {
                        createdText += " ";
                    }
                    createdText += audioItem.url;
                }
            }

            msg = createdText;
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Play hands the local list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service when it plays this list; otherwise they only move the
     * local index and redraw the rows, or show an error when there is no list. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app868486.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is not playing this list, previous only changes which row is
            // current and does not start playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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
     * Expands the refresh item's action view when the menu already has that item; otherwise
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always drops any deferred request.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is compared
     * against the no_track string to decide whether a new title may replace it, and it is saved
     * across recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service plays this list, the bar is enabled; with a track loaded, it is set to the duration
     * and current position, and a playing track schedules the progress updater one second later.
     * Otherwise the controls show the idle state and the rows are redrawn. Nothing happens when
     * the layout has no seek bar.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                final int duration;

                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's text replaces the title only when no title view has been found
                    // yet, no status is stored, or the placeholder is shown; an error message or
                    // other status stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position, which is shown as 0 and
                    // "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. Only user drags seek, and only
                // while the service still plays this list at that moment; the time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The same file name is used for loading, saving and expanding, and for the load intent
     * attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio461694_playlist.json";

    /**
     * Asks the manager to load the stored playlist if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxFileAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.action.LOAD", null, this, Audio461694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list reaches the manager through setLastPlaylist, which is set before the SAVE intent is
     * sent; a null playlist is passed on as is.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivorio.dev704580.app868486.Audio461694.PlaylistManager.action.SAVE", null, this, Audio461694_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app868486.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio461694_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new list to playlist before calling, so the identity check below
        // compares the service's list with the new list. A service holding a different playlist
        // returns early, untouched. Example: the service plays item X at index 4 of its list and
        // the new list has X at index 2; the item at 4 differs, indexOf finds 2, and the new
        // list's current index becomes 2.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.verify();

                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's stored index is trusted only if the new list's item at that
                    // index is the item the service is actually playing. Otherwise the item is
                    // looked up in the new list, first as an item and then by uri, so a reordered
                    // or re-expanded list still lands on the track that is playing.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        //  Index is -1 or service item does not match audio item, so search for matching item.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            serviceTrackIndex = newPlaylist.indexOf(audioItem);
                            if (serviceTrackIndex == -1)
                            {
                                serviceTrackIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else
                        {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // The service's playback state is copied whether or not the index search ran.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist; the new list is then simply handed
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist's fields.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only when isPlaying is true and the service plays this list; in every
     * other case the play button shows. When both buttons exist, exactly one of them is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL, or any other
     * value, resets the shuffle icon with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF, or any other value, shows the plain repeat icon with the inactive color. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * A null or empty message shows nothing; otherwise the single reused Toast gets the new text.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }

    }

    /**
     * Looked up lazily and then cached. Unlike trackTitleView, onStop does not clear totalTimeView
     * or currentTimeView.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is stored in statusText before the view lookup, so it is kept for the saved state
     * even when the layout has no title view.
     */
    private void setTrackTitle(String msg)
    {
        statusText = msg;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(msg);
        }
    }

    // True if the cache service knows a file for the path and that file exists.
    private boolean isCached(String path)
    {
        // The file name is resolved against the cache service's directory; a null service, or a
        // null or empty name, gives false.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Brings the cache records of every playlist item in line with the files on disk and, when an
     * audio service is connected, with the current playback. It runs off the UI thread, reads the
     * activity's fields through activity, and returns whether any record changed; onPostExecute
     * then redraws the rows. Cancellation is checked before each item.
     */
    final class CacheStateTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio461694 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service, the task changes nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() serves as the current
                    // item, so no row matches as now playing.
                    AudioItem currentlyPlayingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count; idx++)
                    {
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null)
                        {
                            String itemUrl = audioItem.url;

                            boolean isNowPlayingItem = audioItem.isSameTrack(currentlyPlayingItem);

                            if (activity.cacheService.hasItem(itemUrl))
                            {
                                // Check cache status.

                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A record marked downloaded whose file is missing, or with
                                // caching disabled, loses the flag. A record in state DOWNLOADED
                                // without the flag gets it when the file exists, and drops to NONE
                                // when it does not. Example: with caching disabled, isCached is
                                // false for every item, so every downloaded flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    boolean isCached = cacheEnabled && activity.isCached(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.cacheService.setDownloadedFlag(itemUrl, false);

                                        changed = true;
                                    }
                                } else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached = cacheEnabled && activity.isCached(cacheItem.fileName);
                                        if (isCached)
                                        {
                                            activity.cacheService.setDownloadedFlag(itemUrl, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Check service state.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download enabled, queued items that are downloadable
                                // and not live start downloading.
                                if (queueEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (audioItem.streamType.isLive() == false)
                                        {
                                            activity.cacheService.download(audioItem.url);
                                        }
                                    }
                                } else
                                {
                                    // A record still marked PLAYING or STREAMING for an item that
                                    // is no longer current becomes STOPPED.
                                    if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                    {
                                        // Handle the case where the current item changed.
                                        if (!isPlayingThisPlaylist || !isNowPlayingItem)
                                        {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item's record becomes STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused. In any other state the
                            // item is skipped without marking a change.
                            if (isPlayingThisPlaylist && isNowPlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run and playback states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count; idx++)
                    {
                        if (isCancelled() == true)
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(idx);
                        if (audioItem != null)
                        {
                            String itemUrl = audioItem.url;
                            if (activity.cacheService.hasItem(itemUrl))
                            {
                                // Check cache status.

                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean isCached = cacheEnabled && activity.isCached(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setDownloadedFlag(itemUrl, false);

                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = cacheEnabled && activity.isCached(cacheItem.fileName);
                                        if (isCached)
                                        {
                                            activity.cacheService.setDownloadedFlag(itemUrl, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }

                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Rows redraw only when the task was not cancelled and reported a change.
            if (isCancelled() == false && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // Progress updater
    //

    private final Handler uiHandler = new Handler();

    /**
     * Cleared in onStop and looked up again by refreshPlayerUi and by the receiver's Stopped
     * branch; the progress updater's chain ends while it is null.
     */
    private SeekBar seekBar;

    /**
     * Each run flips the current-time label between visible and invisible, so a running blinker
     * makes it flash. The Paused handling starts the blinker and resetBlinker stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {

                boolean display = blinkState;

                if (display)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * Acts only when the current-time view has been looked up; it then stops the blinker and
     * leaves the label visible.
     */
    private void resetBlinker()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the position, updates the bar and the label, and re-posts itself one second later
     * while the service is playing. The chain stops when the service is not playing, when no
     * service is known, or when seekBar is null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    final boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // Rotation
    //

    private int lastRotation = -1;

    //
    // Show track info dialog
    //

    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * and clears showingTrackInfo on OK or cancel. The progress dialog's cancel listener cancels a
     * running fetch, drops the pending item and removes the dialog, so the next showDialog builds
     * a fresh one. That listener does nothing when no task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dlg;

        switch (id)
        {

        case TRACK_INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dlg = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case GET_TRACK_INFO_ID:
            final ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_ID);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the title and shows artist, album,
     * year, stream info and description, each with its heading and line, only when non-empty. For
     * the progress dialog it starts the metadata fetch for pendingItem: stream metadata for live
     * items, asset metadata for assets, and remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        textView.setText(trackTitle);
                    } else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog and the restored offset
                            // after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_ID)
        {
            // With no pending item, only an error toast is posted.
            if (pendingItem == null)
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Audio461694.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return;
            }

            if (pendingItem.streamType.isLive())
            {
                // A stream whose query failed last time is not queried again. Its info is shown
                // with ShoutcastMetadata.empty().
                if (differsFromLastHtml(pendingItem.url))
                {
                    final AudioItem item = pendingItem;

                    MetadataTask.Listener callback = new MetadataTask.Listener()
                    {
                        @Override
                        public void onMetadataLoaded(final ShoutcastMetadata streamInfo)
                        {
                            // A success clears the failure mark, so a later request for the failed
                            // stream queries it again.
                            lastBadHtml = null;

                            showTrackInfo(item, streamInfo);
                        }

                        @Override
                        public void onMetadataFailed(String reason, int code)
                        {
                            // The failed URL is recorded, so the next request for it skips the
                            // query.
                            lastBadHtml = item.url;

                            pendingItem = null;
                            metadataTask = null;

                            if (uiHandler != null)
                            {
                                // Dialog removal and the toast are posted to uiHandler.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(GET_TRACK_INFO_ID);
                                        Toast.makeText(Audio461694.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    ShoutcastMetadataTask streamTask = new ShoutcastMetadataTask(callback);
                    metadataTask = streamTask;

                    streamTask.execute(pendingItem.url);
                } else
                {
                    showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                }
            }
            else
            {
                final AudioItem item = pendingItem;

                MetadataTask.Listener callback = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataLoaded(final ShoutcastMetadata streamInfo)
                    {
                        showTrackInfo(item, streamInfo);
                    }

                    @Override
                    public void onMetadataFailed(String reason, int code)
                    {
                        pendingItem = null;
                        metadataTask = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GET_TRACK_INFO_ID);
                                    Toast.makeText(Audio461694.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };

                if (pendingItem.isAsset())
                {
                    AssetMetadataTask theMetadata = new AssetMetadataTask(callback);
                    metadataTask = theMetadata;

                    AssetFileDescriptor assetInfo = null;

                    try
                    {
                        String url = pendingItem.url;

                        String path = url;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3"; without a
                        // folder, "a.mp3" is opened as is.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                        {
                            path = playlist.folder + "/" + url;
                        }

                        assetInfo = getAssets().openFd(path);
                        theMetadata.execute(assetInfo);
                    }
                    catch (IOException e)
                    {
                        // If we could not get asset info, kill our task and don't start the dialog.
                        e.printStackTrace();
                        // On failure the task and the pending item are cleared, and only a toast
                        // is posted.
                        metadataTask = null;

                        pendingItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(Audio461694.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteMetadataTask theMetadata = new RemoteMetadataTask(callback);
                    metadataTask = theMetadata;

                    theMetadata.execute(pendingItem.url);
                }
            }
        }
    }

    /**
     * Clears the fetch state at once; then, on uiHandler, removes the progress dialog, fills the
     * dialog fields and shows the info dialog. Real stream info adds the current song to the title
     * and builds five summary lines: status, current and unique listeners, peak, maximum, and
     * bitrate. ShoutcastMetadata.empty() or null gives the plain title and no stream info. Artist,
     * album and year are always cleared, the description comes from the item, and the scroll
     * offset restarts at 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_ID);

                    // empty() is recognized by reference, so only that exact instance counts as
                    // "no info".
                    if (info != null && info != ShoutcastMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song title "Song" give "Radio", a
                            // blank line, then "Song".
                            trackTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();

                        // A non-zero status reads as online, and zero as offline.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);

                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);

                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);

                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);

                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackShoutcast = builder.toString();
                    } else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;


                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from the last failed one. Example: with
     * lastBadHtml null, any URL gives true; a null URL gives false.
     */
    private boolean differsFromLastHtml(String html)
    {
        return (html != null && (!html.equals(lastBadHtml)));
    }
}
