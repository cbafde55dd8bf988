/*
 * Shows one playlist in a RecyclerView and offers a track-info dialog through each row's context
 * menu. onCreate asks Audio550979_PlaylistManager to load a saved playlist, and the service
 * answers by local broadcast. A PLAYLIST_NOT_LOADED answer triggers an expand request built from
 * resource arrays, while a loaded or expanded answer hands the playlist to the adapter. Picking
 * the menu entry stores the track in pendingTrackInfoItem and shows progress dialog 3, whose
 * onPrepareDialog starts a background lookup. The lookup's results come back through the
 * main-thread handler to swap dialog 3 for dialog 2, and the track fields are saved with the
 * instance state so either dialog can return after recreation.
 */
package com.mivorio.dev413647.app993348;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivorio.dev413647.app993348.MivorioActivity.ParentChecker;
import com.mivorio.dev413647.app993348.Playlist.PlaylistBuilder;

import java.io.IOException;

/**
 * Lists the tracks of its playlist, which Audio550979_PlaylistManager loads (or expands from the
 * R.array.Audio550979_track_* arrays and saves), and shows a track's info on a long press. It has
 * no player controls.
 */
public class Audio550979 extends MivorioActivity implements PlaylistAdapter.TrackContextListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog 3 is the indeterminate progress dialog shown while a lookup runs, and dialog 2 shows
     * the result; onCreateDialog and onPrepareDialog switch on these ids.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so one checker and anything it holds is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView trackList;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the manager's first PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is received,
     * so every reader checks for null.
     */
    private Playlist playlist;

    // The following variables allow the track info dialog to
    // show again when the Activity is recreated.
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of dialog 2's scroll view. It is captured on save and reapplied after
     * layout, and 0 means the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose lookup is running or about to start. A non-null value is saved, and
     * startTrackInfoLookup reads it whenever dialog 3 is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Any of the three lookup tasks (MetadataTask, AssetInfoTask, StreamInfoTask), held so that
     * cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoHolder trackInfoTask;
    /**
     * URI of a live stream whose status page was not usable; a stream with this URI gets empty
     * info instead of another fetch. The value survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, null until that dialog is first created; updateTrackInfoViews and
     * onSaveInstanceState both check it.
     */
    private View trackInfoView;

    /**
     * Created with the activity on the main thread, so runnables posted here can change dialogs
     * and views.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550979_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550979_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip resizing itself when the adapter's contents
        // change.
        trackList.setHasFixedSize(true);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        boolean restoringTrackInfo = false;
        // Every key read here must match one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog is being restored when dialog 2 was open or a lookup was pending at save
            // time, and this choice sets the playlist age passed below.
            restoringTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key, as when dialog 2 was not showing at save time, restores the scroll to
            // the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // While the manager is already loading, no second load is started. The result arrives
        // through the PLAYLIST_LOADED broadcast registered in onStart.
        if (!Audio550979_PlaylistManager.isLoading(this))
            // Accept a saved playlist up to one day old, unless track info is being restored
            loadPlaylist(!restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check stops a repeated onStart from registering twice, and onStop clears the
        // field so the next onStart registers again.
        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter(
                "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The receiver listens only between onStart and onStop, so a manager broadcast sent while
        // the activity is stopped is not received here.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The track info task is cancelled so its callback does not post a dialog for this
        // instance after it is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already run by the time onDestroy runs, so clearing the item
        // here does not stop it being restored.
        pendingTrackInfoItem = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when an item is pending, and onCreate reads a missing key as
        // null.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Hold track info for future dialog restoration
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The text fields are always written, even when no dialog is showing, and null values stay
        // null after restore.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // Before the playlist has loaded, a long press adds no menu entry.
        if (playlist == null)
            return;

        // A null item for this index leaves the menu empty.
        AudioItem ai = playlist.getItem(index);
        if (ai != null) {
            // The group id chooses the action in onContextItemSelected, and the item id
            // carries the track index.
            menu.setHeaderTitle(ai.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Group 6 marks the entry added in onCreateTrackContextMenu, and all other groups go to
        // the superclass.
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem ai = playlist.getItem(item.getItemId());
            if (ai != null) {
                // The item must be stored before showDialog, because preparing dialog 3 reads
                // pendingTrackInfoItem to start the lookup; the menu item id is the track index.
                pendingTrackInfoItem = ai;
                showDialog(DIALOG_GET_TRACK_INFO);
            }
            // The selection is consumed even when the index no longer yields an item, in which
            // case nothing is shown.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the manager's three broadcasts while the activity is started, running on the main
     * thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist was usable, so one is built from resources instead, and a
                // PLAYLIST_EXPANDED broadcast follows.
                expandPlaylist();

            } else {

                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both leave the playlist in the manager.
                Playlist list = Audio550979_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the list as it was.
                if (list != null) {
                    playlist = list;
                    refreshTrackList();
                }
            }
        }
    }

    /**
     * Called only from the receiver, after the playlist field has been set to a non-null list.
     */
    private void refreshTrackList() {

        // The adapter is created once. Later calls only swap its playlist. A tap plays nothing here.
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, null, this, playlist,
                R.layout.audio_list_row_audio550979));
        else
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
    }

    /**
     * Asks the service to load the saved playlist, where maxAgeMillisecs limits how old the saved
     * copy may be. It receives DateUtils.DAY_IN_MILLIS (86,400,000 ms) on a normal start and 0
     * while a dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent(
            "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.action.LOAD", null,
            this, Audio550979_PlaylistManager.class);
        // expandPlaylist names the same file and asks the service to save there after expanding,
        // so a later load can find the result.
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
            "Audio550979_playlist.json");
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The manager is seeded with a playlist carrying the name and id but no tracks. The service
     * fills it from the resource arrays, saves it, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        // The intent uses the application context, whereas loadPlaylist uses the activity.
        Intent intent = new Intent(
            "com.mivorio.dev413647.app993348.Audio550979.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio550979_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        // The part before the '/' is the playlist's asset folder.
        builder.name = "Audio550979/playlist_993348_413647_550979";
        builder.id = getClass().getName();
        // The seeded playlist is set before startService so the service finds it when it handles
        // EXPAND.
        Audio550979_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio550979_track_files);
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio550979_track_titles);
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio550979_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio550979_track_types);
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.FILENAME",
            "Audio550979_playlist.json");
        intent.putExtra(
            "com.mivorio.dev413647.app993348.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

        case DIALOG_TRACK_INFO:

            // Each creation replaces trackInfoView, which is the only handle updateTrackInfoViews
            // and onSaveInstanceState have on the dialog's contents.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing clears the flag so recreation does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case DIALOG_GET_TRACK_INFO:

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog builds and
            // prepares it fresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no task stored, the result has already been cleared and posted, and the
                    // posted runnable (as in showTrackInfo) removes dialog 3 itself.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }

        // Any other id goes to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, not only at creation, so each show of dialog 2
        // refreshes its views and each show of dialog 3 starts a new lookup.
        if (id == DIALOG_TRACK_INFO)
            updateTrackInfoViews();
        else if (id == DIALOG_GET_TRACK_INFO)
            startTrackInfoLookup();
    }

    /**
     * Starts the lookup of pendingTrackInfoItem while dialog 3 shows: a live stream's status, an
     * asset's tags through its file descriptor, any other track's tags from its address.
     */
    private void startTrackInfoLookup() {

        // A null item at this point ends in the failure runnable posted at the end of the method.
        final AudioItem audioItem = pendingTrackInfoItem;
        if (audioItem != null) {
            // Live streams get a status-page lookup through MetadataTask, whose result arrives at
            // TrackInfoLoadListener.
            if (audioItem.trackType.isLiveStream()) {

                // A stream URI equal to lastBadHtml is not fetched again; empty info is shown
                // instead.
                if (audioItem.uri != null && !audioItem.uri.equals(lastBadHtml)) {
                    MetadataTask metadataTask = new MetadataTask(
                        new TrackInfoLoadListener(this, audioItem));
                    // The task is stored before execute so that cancelling dialog 3 can reach it
                    // at once.
                    trackInfoTask = metadataTask;
                    metadataTask.execute(audioItem.uri);
                    return;
                }

                // Empty info makes showTrackInfo open dialog 2 with just the item's title and
                // description.
                showTrackInfo(audioItem, TrackInfo.empty());
                return;
            }

            // One callback serves both the asset lookup and the address lookup, since both produce
            // TrackMetadata.
            TrackMetadataListener callback = new TrackMetadataListener(this, audioItem);
            if (audioItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;
                try {
                    // A playlist still loading (as after a rotation) has no folder yet.
                    String folder = playlist != null ? playlist.folder : null;
                    // With a folder, the asset path is "folder/uri".
                    String name = folder != null && !"".equals(folder)
                        ? folder + "/" + audioItem.uri : audioItem.uri;
                    // For folder "Audio550979" and uri "intro.mp3" the asset
                    // "Audio550979/intro.mp3" is opened, while an empty or null folder leaves just
                    // "intro.mp3". The task then owns the descriptor and closes it.
                    assetTask.execute(getAssets().openFd(name));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Both fields are cleared so a state save does not restore dialog 3 for a
                    // lookup that never started.
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                    // Posted because this runs inside onPrepareDialog for dialog 3.
                    handler.post(new ShowTrackInfoRunnable(this, audioItem));
                }
                return;
            }

            // Any other track is read from its URI by StreamInfoTask and reported to the same
            // callback.
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(audioItem.uri);
            return;
        }

        // With no track to look up, the failure is posted for the same reason.
        handler.post(new UnableToGetTrackInfoRunnable(this));
    }

    /** A status lookup's result; null (the lookup failed) ends in the unable_to_get_track_info toast. */
    void onTrackInfoLoaded(AudioItem audioItem, TrackInfo info) {
        if (info != null) {
            showTrackInfo(audioItem, info);
            return;
        }
        // The state is cleared before posting so a save in between does not bring dialog 3 back.
        clearTrackInfoState();
        handler.post(new UnableToGetTrackInfoRunnable(this));
    }

    /**
     * Swaps dialog 3 for dialog 2 showing a live stream's status. Task and pending item are
     * cleared first, so a save after this does not restore the progress dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {

        clearTrackInfoState();

        // All dialog work is posted to the handler, which was created on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Dialog 3 is removed rather than dismissed, so its next show builds a fresh
                // progress dialog and prepares it again.
                removeDialog(DIALOG_GET_TRACK_INFO);

                // The status text stays empty for null or empty info, which hides the status row
                // in dialog 2.
                String shoutcast = "";
                // TrackInfo.empty() is recognised by identity: it means no status.
                if (info != null && info != TrackInfo.empty()) {

                    // The status text joins five lines with this separator: online or offline,
                    // then current and unique listeners, peak, maximum and bitrate. A status of 0
                    // reads offline even when listeners are counted.
                    String crLf = System.getProperty("line.separator");
                    String title = info.getSongTitle();
                    // With a song title the dialog title reads "Item title", a blank line,
                    // then "Song title"; otherwise it is just the item title.
                    trackInfoTitle = title.length() > 0
                        ? audioItem.title + crLf + crLf + title : audioItem.title;

                    // Any non-zero status counts as online.
                    shoutcast = getString(info.status != 0
                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        + crLf + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
                        + crLf + getString(R.string.metadata_peak_listeners,
                            info.peakListeners)
                        + crLf + getString(R.string.metadata_max_listeners,
                            info.maxListeners)
                        + crLf + getString(R.string.metadata_bitrate,
                            info.bitrate);

                } else {

                    // Null or empty info still opens dialog 2, showing only the title and
                    // description.
                    trackInfoTitle = audioItem.title;
                }

                // Artist, album and year are blanked so the dialog hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = shoutcast;
                trackInfoDescription = audioItem.description;
                resetTrackInfoScroll();
                // The flag is set before showDialog so that the updateTrackInfoViews call in
                // onPrepareDialog fills the views.
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** No lookup is pending any more. */
    void clearTrackInfoState() {
        // Forgets the task without cancelling it; callers use this once a result has arrived or a
        // lookup could not start.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New info opens scrolled to the top. */
    void resetTrackInfoScroll() {
        // The new offset takes effect through the posted scrollTo in updateTrackInfoViews.
        trackInfoScrollY = 0;
    }

    /** Fills dialog 2's views from the trackInfo fields. */
    void updateTrackInfoViews() {

        // Fields are filled only while showingTrackInfo is set, which is set before showDialog.
        if (!showingTrackInfo || trackInfoView == null)
            return;

        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));

        // Each row hides its heading, line and text views when the value is null or empty, so
        // blank fields take no space.
        showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            trackInfoShoutcast);
        // The saved scroll offset is applied only when the description row is shown.
        if (showTrackInfoRow(R.id.description_heading, R.id.description_line,
                R.id.description_text, trackInfoDescription)) {
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                // Scrolling is posted so it runs after layout; before that the saved offset cannot
                // take effect.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
    }

    /** Shows a row of dialog 2 with its text, or hides it when the text is empty. */
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        // Null and empty text count the same, and the return value tells the caller whether the
        // row is visible.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null)
            heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null)
            line.setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        if (tv != null) {
            // Text is set only for a shown row; a hidden row keeps its old text but is GONE.
            if (shown)
                tv.setText(text);
            tv.setVisibility(visibility);
        }
        return shown;
    }
}
