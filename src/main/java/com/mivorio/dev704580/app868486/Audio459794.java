/*
 * Shows one screen's audio playlist and opens a track details dialog for a chosen row. onCreate
 * registers a local broadcast receiver and asks the manager service to load the saved file. The
 * receiver either adopts the manager's current playlist or, when nothing was loaded, asks for an
 * expansion from resource arrays; onStop hands the list back for saving. A context menu choice
 * stores pendingItem and shows the progress dialog, whose onPrepareDialog starts a metadata fetch.
 * The result fills the trackInfo fields, and onPrepareDialog copies those into the details dialog.
 * The playlist reaches the manager through its static current playlist, not through intent extras.
 */
package com.mivorio.dev704580.app868486;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the playlist that Audio459794_PlaylistManager loads, expands (the refresh action) and
 * saves, and plays a tapped row through AudioService. A row's track info is fetched by the
 * metadata tasks, which report to AudioLoadListener (live streams) and AudioInfoListener (files);
 * TrackInfoRunnable stands in when an asset cannot be opened, TrackInfoErrorRunnable when no row
 * is pending.
 */
public class Audio459794
    extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix of the manager's action and broadcast names; each suffix added below, such as
     * broadcast.ERROR, forms the full name the receiver's filter and the manager's intents use.
     */
    private static final String MANAGER = "com.mivorio.dev704580.app868486.Audio459794.PlaylistManager.";
    /**
     * Prefix of the extra keys read by the manager; unlike MANAGER it carries no screen name.
     */
    private static final String EXTRA = "com.mivorio.dev704580.app868486.PlaylistManager.extra.";
    /**
     * The one file name this screen passes to the manager for loading at start, saving on stop and
     * writing after an expansion.
     */
    private static final String PLAYLIST_FILE = "Audio459794_playlist.json";
    /**
     * Ids of the two managed dialogs, passed to showDialog and removeDialog and told apart in
     * onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESSBAR_DIALOG = 3;
    
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    // Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before the details dialog is shown and cleared by its OK button or by a cancel;
     * onPrepareDialog refills the dialog only while it is true, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo;
    
    /**
     * The stream whose status page last failed; its track info is shown without asking again.
     */
    volatile String lastBadHtml;
    
    /**
     * Inflated in onCreateDialog for the details dialog; it stays null until that dialog is first
     * created, so setContentVisibility and setPlayerPressCoordinates do nothing before then.
     */
    private View trackInfoView;
    // Item whose track info is being fetched
    private AudioItem pendingItem;
    /**
     * The fetch now running, kept so a cancel of the progress dialog or onDestroy can stop it;
     * resetTrackInfo clears it when a result arrives.
     */
    private MetadataTask metadataTask;
    private final Handler handler = new Handler();
    
    /**
     * The playlist shown and played; it stays null until the manager hands one over, so until then
     * onStop saves nothing and an asset is opened by its bare url.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the bind connects; until then onItemClick ignores taps.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio459794_activity_title);
        
        // Restores what onSaveInstanceState wrote, under the keys the other screens use, so a
        // track info dialog shown again keeps its text and a fetch under way goes on.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // An asset's path needs the playlist's folder before the manager hands the list over.
            playlist = Audio459794_PlaylistManager.getCurrentPlaylist();
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio459794));
        
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        // Registered once here and unregistered in onDestroy, so manager broadcasts still arrive
        // while the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        
        // While the manager loads or expands, its broadcast brings the playlist.
        if (!Audio459794_PlaylistManager.isLoadingOrExpanding(this))
        {
            startService(Audio459794_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }
    
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Bound on every start with BIND_AUTO_CREATE, which creates the service if it is not
        // running; the service reference arrives later, in onServiceConnected.
        bindService(new Intent("com.mivorio.dev704580.app868486.audio.action.START", null, this, AudioService.class),
            serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    
    @Override
    public void onStop()
    {
        super.onStop();
        // No save overlaps another save or an expansion.
        if (playlist != null && !Audio459794_PlaylistManager.isSavingOrExpanding(this))
        {
            // The SAVE intent carries only the file name, so the list to save reaches the manager
            // through its current playlist, which must be set before startService.
            Audio459794_PlaylistManager.setCurrentPlaylist(playlist);
            startService(new Intent(MANAGER + "action.SAVE", null, this, Audio459794_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
        }
        // onStart binds each time, so each stop unbinds, also a bind that has not connected yet.
        unbindService(serviceConnection);
        serviceBound = false;
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }
    
    
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            // A fetch still running when the screen is destroyed is cancelled and its reference
            // dropped.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        super.onDestroy();
    }
    
    
    private final ServiceConnection serviceConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder holds a reference to the service; it is read once here and kept in
                // audioService for onItemClick.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
            }
            
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };
    
    
    /**
     * The manager expands the resource arrays into the playlist, with the asset folder and this
     * screen's id from the template playlist, and saves it; PLAYLIST_EXPANDED or ERROR answers.
     */
    private void startPlaylistExpand()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio459794/playlist_19";
        expander.playlistId = getClass().getName();
        // Set before startService so the template is already in place when the manager handles the
        // EXPAND action.
        Audio459794_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio459794_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio459794_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio459794_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio459794_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio459794_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item shows its action view while the expansion runs, and the receiver
        // collapses it on the answer. The item is null before the options menu is built;
        // onCreateOptionsMenu expands it then if the manager is still expanding.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Traced by action: PLAYLIST_LOADED adopts the list and leaves the refresh view as it
            // is; PLAYLIST_EXPANDED adopts and collapses; ERROR only collapses;
            // PLAYLIST_NOT_LOADED starts an expansion, whose answer comes back here.
            String action = intent.getAction();
            if (action.equals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED"))
            {
                startPlaylistExpand();
                return;
            }
            // A null current playlist leaves the list already on screen untouched.
            if (Audio459794_PlaylistManager.getCurrentPlaylist() != null && !action.equals(MANAGER + "broadcast.ERROR"))
            {
                playlist = Audio459794_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
            // An expansion ends here, with or without a playlist.
            if (refreshMenuItem != null && !action.equals(MANAGER + "broadcast.PLAYLIST_LOADED"))
            {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The refresh action is this screen's only one.
        for (int id : new int[] { R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode })
        {
            menu.removeItem(id);
        }
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (Audio459794_PlaylistManager.isExpanding(this))
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.refresh)
        {
            startPlaylistExpand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    @Override
    public final void onItemClick(int position)
    {
        // A tap is dropped when the row has no item or the service has not connected yet.
        AudioItem item = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(position);
        if (item != null && audioService != null)
        {
            // The service gets this playlist with the tapped row as current before the play intent
            // starts it, and the same row also travels as the TRACK_INDEX extra. Example: tapping
            // row 3 sets index 3 on the playlist and sends 3 in the extra.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app868486.extra.TRACK_INDEX", position);
            startService(intent);
        }
    }
    
    
    /**
     * Group 6 is the track info entry, as on the other screens; the item id is the row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }
    
    
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items outside group 6 go to the base class.
        if (item.getGroupId() != 6)
        {
            return super.onContextItemSelected(item);
        }
        // Stored before showDialog because onPrepareDialog starts the fetch from pendingItem.
        pendingItem = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(item.getItemId());
        showDialog(PROGRESSBAR_DIALOG);
        return true;
    }
    
    
    // True if the url is not the one whose info last failed to load
    private boolean isNewUrl(String url)
    {
        // Example: a null url, or one equal to lastBadHtml, gives false, and the stream's dialog
        // opens with no fetch.
        return url != null && !url.equals(lastBadHtml);
    }
    
    
    /**
     * A live stream's status, reported by AudioLoadListener or, for a stream that failed before,
     * given empty. The dialog work is posted to the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        handler.post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it anew; resetTrackInfo then ends the fetch before the fields are
                    // rewritten.
                    removeDialog(PROGRESSBAR_DIALOG);
                    resetTrackInfo();
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    // Compared by identity, so only the very instance from empty() skips the
                    // status block; null skips it too.
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: a row titled Radio playing Tune gives Radio, a blank line, then
                        // Tune.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        // Five lines joined by the line separator: online or offline by a non-zero
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // from a format string.
                        trackInfoShoutcast =
                            getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Empty strings hide the artist, album and year sections for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The fields go into the view of the dialog already built, which is then
                    // scrolled to its top; on first use the view is null, and onPrepareDialog
                    // fills the new view because showingTrackInfo is set before showDialog.
                    setContentVisibility();
                    showingTrackInfo = true;
                    setPlayerPressCoordinates();
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
    }
    
    
    /**
     * The fetch is over: a later cancel of the progress dialog has nothing to stop.
     */
    void resetTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }
    
    
    /**
     * Each section of the track info dialog shows only when its text is non-empty.
     */
    void setContentVisibility()
    {
        if (trackInfoView != null)
        {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }
    
    
    private void showSection(int headingId, int lineId, int textId, String text)
    {
        // Null and empty both hide the heading, rule line and text; the text is still set, so no
        // earlier value lingers in a hidden view.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
    
    
    /**
     * A track info dialog shown again starts at its top.
     */
    void setPlayerPressCoordinates()
    {
        if (trackInfoView != null)
        {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }
    
    
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == TRACK_INFO_DIALOG)
        {
            // Kept in a field so the fill methods can reach it; this managed dialog is built once
            // and reused until removeDialog drops it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // The OK button and a cancel both clear the flag, so a later prepare does
                        // not refill a closed dialog and the saved state does not reopen it.
                        showingTrackInfo = false;
                    }
                };
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, closed)
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        }
        if (id == PROGRESSBAR_DIALOG)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch, so no track info dialog follows.
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no task, as when the asset could not be opened or no row was
                        // pending, a cancel only dismisses the dialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            resetTrackInfo();
                            removeDialog(PROGRESSBAR_DIALOG);
                        }
                    }
                });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }
    
    
    /**
     * The fetch starts each time the progress dialog is prepared; failures are posted, so they
     * run after the dialog has shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // showDialog runs this after onCreateDialog on each call, so a new or a reused dialog is
        // refilled here.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo)
        {
            setContentVisibility();
        }
        else if (id == PROGRESSBAR_DIALOG)
        {
            AudioItem item = pendingItem;
            // No pending row: the error toast is posted instead of starting a fetch.
            if (item == null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
            else if (item.streamType.isLive())
            {
                if (isNewUrl(item.url))
                {
                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(new AudioLoadListener(this, item));
                    metadataTask = task;
                    task.execute(item.url);
                }
                else
                {
                    showTrackInfo(item, ShoutcastMetadata.empty());
                }
            }
            else if (item.isAsset())
            {
                AssetMetadataTask task = new AssetMetadataTask(new AudioInfoListener(this, item));
                try
                {
                    // Asset paths sit under the playlist's folder.
                    AssetFileDescriptor descriptor = getAssets().openFd(playlist != null ? playlist.folder + "/" + item.url : item.url);
                    // Stored only after openFd succeeds, so an open failure leaves no task for a
                    // cancel to stop.
                    metadataTask = task;
                    task.execute(descriptor);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    handler.post(new TrackInfoRunnable(this, item));
                }
            }
            else
            {
                // Neither live nor an asset: the remote task reads the url and answers the same
                // listener type as an asset.
                RemoteMetadataTask task = new RemoteMetadataTask(new AudioInfoListener(this, item));
                metadataTask = task;
                task.execute(item.url);
            }
        }
    }
    
    
    /**
     * Posted when the progress dialog is prepared with no pending row; it keeps a reference to the
     * activity until the handler runs it.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio459794 audio;
        TrackInfoErrorRunnable(Audio459794 audio) {
            this.audio = audio;
        }
        @Override
        public final void run() {
            // Dialog 3 is dismissed first, then a long toast reports the failure.
            audio.removeDialog(PROGRESSBAR_DIALOG);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Posted when an asset cannot be opened, so the details dialog still opens with the row's
     * title and description.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Audio459794 audio;
        final AudioItem item;
        TrackInfoRunnable(Audio459794 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }
        @Override
        public final void run() {
            // Same dialog as AudioInfoListener, but with only the title and description. The press
            // coordinates are set before the fields here rather than after.
            audio.removeDialog(PROGRESSBAR_DIALOG);
            audio.resetTrackInfo();
            audio.setPlayerPressCoordinates();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.setContentVisibility();
            audio.showingTrackInfo = true;
            audio.showDialog(TRACK_INFO_DIALOG);
        }
    }
}
