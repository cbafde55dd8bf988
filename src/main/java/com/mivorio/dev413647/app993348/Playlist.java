/*
 * Holds an in-memory track list with a current index, and turns repeat mode and playback order
 * into next and previous moves. Under SHUFFLE, an array maps playing positions to track indexes;
 * it is rebuilt whenever it is missing or its length differs from the track count. PlaylistBuilder
 * fills the track list from string arrays and fetches .m3u lists over HTTP for remote playlist
 * entries. PlaylistLoader writes the fields, including the shuffle array and current index, to
 * JSON and reads them back. Both helpers keep volatile state so another thread can cancel them or
 * check their progress.
 */
package com.mivorio.dev413647.app993348;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, moved on under a repeat mode and a playback
 * order. PlaylistBuilder makes one from the R.array.*_track_* arrays (expanding remote playlist
 * entries into their tracks); PlaylistLoader saves one to and reads one from a JSON file in the
 * app's files:
 * <pre>
 * {"header": {"savedTime": 1700000000000, "id": ..., "name": ..., "currentIndex": 0,
 *             "repeatMode": "OFF", "playbackOrder": "SHUFFLE", "shuffleOrder": [2, 0, 1], ...},
 *  "tracks": [{"title": ..., "description": ..., "uri": ..., "type": "ASSET", "artist": ..., ...}, ...]}
 * </pre>
 */
public class Playlist {

    public enum PlaybackOrder {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC: the builder expands remote playlist entries as it adds them. */
    public enum ExpandMode {AUTOMATIC}

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * The identity used by isSameAs; with a null id a playlist is the same as no other playlist,
     * not even itself.
     */
    public String id;
    public String name;
    /** Asset folder of the ASSET tracks: the part of the name before its last '/', else null. */
    public String folder;
    /** Descriptive fields, carried over by the playlist managers when they expand a playlist. */
    public String artist, album, genre, imageUrl, description, subtitle, options;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The builder and the loader each hand in a fresh list, and nothing in this class adds or
     * removes tracks after construction.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track; advance from -1 starts at the first playing position.
     */
    private int currentIndex = -1;
    /** Playing position -> track index under SHUFFLE, made by shuffle(). */
    private int[] shuffleOrder;
    /**
     * Shared by all playlists for shuffle().
     */
    private static final Random random = new Random();

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Example: "music/rock/list" gives the folder "music/rock"; "list" and "/list" (slash at
        // 0) both give null.
        int slash = name == null ? -1 : name.lastIndexOf('/');
        folder = slash > 0 ? name.substring(0, slash) : null;
    }

    /** Called before one playlist is merged into another; every playlist is whole in memory, so there is nothing to wait for. */
    public static void ensureLoaded() {
    }

    /** Whether the track arrays hold an entry that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // The loop stops at the shorter array, so unmatched entries are ignored, and an expandable
        // type with an empty file name does not count. An unknown type name throws
        // IllegalArgumentException from valueOf.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same playlist (by id), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Needs a non-null id on this side; the tracks and the current index do not matter.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same playing order, current track and modes. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist pl = (Playlist) other;
        // The cheap field checks come before the track-by-track comparison.
        return isSameAs(pl) && currentIndex == pl.currentIndex && repeatMode == pl.repeatMode
                && playbackOrder == pl.playbackOrder && hasSameTracks(pl);
    }

    /** The same tracks, played in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares in playing order, so under SHUFFLE this can create a shuffle order on either
        // playlist through trackAt. Two lists with the same tracks but different shuffles are not
        // the same.
        for (int position = 0; position < size(); position++) {
            if (!getItem(trackAt(position)).matches(other.getItem(other.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        // Indexes out of range, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Sets the current track; -1 means none, other invalid indexes are ignored. */
    public void setCurrentIndex(int index) {
        // Example with 3 tracks: 1 is taken, -1 clears the current track, and 3 or -2 leave the
        // current index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 check stops -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches with AudioItem.matches, not equals; the first match wins, so later
            // duplicates are never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match on the uri; tracks with a null uri are skipped, and a null
            // argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key under which a track's cache entry and resume position are kept: its uri. */
    public String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Makes a new random playing order for SHUFFLE, starting with the current track. */
    public void shuffle() {
        // Collects every index except the current one, shuffles them, then puts the current track
        // at position 0 so that it keeps playing. Example: with 4 tracks and current track 2, the
        // result is [2, then 0, 1 and 3 in random order]; with no current track, all four are
        // shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int position = 0; position < shuffleOrder.length; position++) {
            shuffleOrder[position] = order.get(position);
        }
    }

    /**
     * Moves to the next track in playing order. A track that COMPLETED under ONE_TRACK is played
     * again; past the last track the list starts over unless the repeat mode is OFF.
     *
     * @return false at the end of the list under OFF (the current track stays)
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist never moves.
        if (items.isEmpty()) {
            return false;
        }
        // From no current track, the first track in playing order starts, whatever the reason and
        // repeat mode.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // ONE_TRACK repeats only when a track completes; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Works in playing positions, not indexes: under SHUFFLE [2, 0, 1] with current track 0,
        // position 1 + 1 = 2 gives track 1. A current index that is not in the order gives
        // position -1, so the next position is 0.
        int next = positionOf(currentIndex) + 1;
        // Past the end, OFF stops and keeps the current track, while ONE_TRACK and ALL_TRACKS wrap
        // to position 0.
        if (next >= items.size()) {
            if (!isRepeating()) {
                return false;
            }
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /** Moves to the previous track in playing order; before the first one it wraps unless the repeat mode is OFF. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track, the first position is chosen rather than the last.
        int previous = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        // Example with 3 tracks at position 0: ALL_TRACKS or ONE_TRACK goes to position 2, and OFF
        // stays at position 0.
        if (previous < 0) {
            previous = isRepeating() ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(previous);
    }

    private boolean isRepeating() {
        return repeatMode == RepeatMode.ONE_TRACK || repeatMode == RepeatMode.ALL_TRACKS;
    }

    /** The track index played at a position of the playing order. */
    private int trackAt(int position) {
        // SEQUENTIAL maps each position straight to the same index.
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            return position;
        }
        // A missing order, or one whose length no longer matches the tracks (such as an order read
        // from a file with a different count), is rebuilt here, which also moves the current track
        // to position 0.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder[position];
    }

    private int positionOf(int index) {
        // A linear scan of the playing order; gives -1 when the index is not in it, for example -1
        // itself.
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    static AudioItem.TrackType trackType(String name) {
        // Trims spaces around the name; an unknown name throws IllegalArgumentException and a null
        // one throws NullPointerException.
        return AudioItem.TrackType.valueOf(name.trim());
    }

    /**
     * Makes a playlist from track arrays: files[i] is an asset name or a web address,
     * types[i] an AudioItem.TrackType name. Under ExpandMode.AUTOMATIC a REMOTE_PLAYLIST entry is
     * fetched (an .m3u list) and replaced by its tracks, so addTracks with such an entry belongs on
     * a worker thread; cancel() from another thread stops it, and build() then returns null.
     */
    public static class PlaylistBuilder {
        public String name, id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist, album, genre, imageUrl, description, subtitle, options;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a UI thread can check isRunning or isPending, and so that a cancel from
         * another thread is seen by the loops that check cancelled.
         */
        private volatile boolean running, cancelled, failed, built;
        /**
         * The connection of the fetch in progress, if there is one, so that cancel() can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * Takes a context but keeps nothing from it; id and name stay null until they are set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                                         int descriptionsArrayRes, int typesArrayRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(typesArrayRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running stays true for the whole call, and finally clears it even when an exception
            // other than IOException escapes.
            running = true;
            try {
                // types must have an entry for every file, while missing titles and descriptions
                // default to the empty string. The loop stops early once cancel() has been called.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = trackType(types[i]);
                    String description = i < descriptions.length ? descriptions[i] : "";
                    if (type.isExpandable() && expandMode == ExpandMode.AUTOMATIC) {
                        // Every track of the fetched list gets this entry's description.
                        items.addAll(fetchPlaylist(files[i], description));
                    } else {
                        items.add(new AudioItem(i < titles.length ? titles[i] : "", description, files[i], type));
                    }
                }
            } catch (IOException e) {
                // a cancel() disconnects a running fetch: that is no failure
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Reads an .m3u list: "#EXTINF:&lt;seconds&gt;,&lt;title&gt;" lines name the entry that follows
         * (-1 seconds: a live stream), other lines not starting with '#' are addresses, relative
         * ones taken from the list's own address.
         */
        private List<AudioItem> fetchPlaylist(String address, String description) throws IOException {
            // A malformed address throws MalformedURLException, which is an IOException, and so
            // marks the builder as failed.
            URL base = new URL(address);
            List<AudioItem> tracks = new ArrayList<>();
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Set before the blocking calls so that cancel() can disconnect them.
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // A status other than 200 fails the whole build, not just this entry.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + conn.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String title = null;
                AudioItem.TrackType type = AudioItem.TrackType.REMOTE_FILE;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // An #EXTINF line sets the type and title for the next address only:
                        // "#EXTINF:-1,Live" marks a live stream titled "Live", "#EXTINF:215,Song"
                        // marks a remote file titled "Song", and a line with no comma gives no
                        // title.
                        type = line.startsWith("#EXTINF:-1") ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE;
                        title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative addresses resolve against the list's own URL, so "b.mp3" in a
                        // list at .../dir/list.m3u becomes .../dir/b.mp3. Without an #EXTINF
                        // title, the address itself becomes the title. A malformed line throws
                        // MalformedURLException and fails the build.
                        tracks.add(new AudioItem(title != null ? title : line, description, new URL(base, line).toString(), type));
                        // Reset so that the next address does not inherit this entry's title or
                        // type.
                        title = null;
                        type = AudioItem.TrackType.REMOTE_FILE;
                    }
                }
            } finally {
                // Cleared before disconnecting so that a later cancel() does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
            return tracks;
        }

        /** The playlist, or null when adding tracks failed or was cancelled. */
        public Playlist build() {
            // A cancelled or failed builder never gives a partial playlist.
            if (cancelled || failed) {
                return null;
            }
            // Copies the tracks, so calls to addTracks after build do not change the playlist.
            Playlist pl = new Playlist(id, name, new ArrayList<>(items));
            pl.repeatMode = repeatMode;
            pl.playbackOrder = playbackOrder;
            pl.artist = artist;
            pl.album = album;
            pl.genre = genre;
            pl.imageUrl = imageUrl;
            pl.description = description;
            pl.subtitle = subtitle;
            pl.options = options;
            // Marks the builder as done, for isPending.
            built = true;
            return pl;
        }

        public void cancel() {
            // Set before disconnecting, so the IOException that the disconnect causes in addTracks
            // is taken as a cancellation and not a failure.
            cancelled = true;
            // Read once into a local, because the worker may set the field to null at any moment.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True both before addTracks and after a successful addTracks that has not been built
            // yet.
            return !running && !built && !cancelled && !failed;
        }
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in the app's files. Reading is done in
     * two steps: readHeader (which gives the save time, so a stale file need not be read further)
     * and readPlaylist. Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so that CANCELLED, when set by another thread, is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;

        /**
         * The playlist to write; null for a loader made to read.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept between readHeader and readPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void readHeader(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts does nothing and leaves json null, so a later
            // readPlaylist throws.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // The cancel state is checked between 8 KB chunks, so a cancel stops the read
                // after the current chunk.
                for (int n; state != LoaderState.CANCELLED && (n = in.read(chunk)) != -1; ) {
                    text.write(chunk, 0, n);
                }
                // When the read is cancelled partway, the partial text is dropped, the state stays
                // CANCELLED and json stays null.
                if (state != LoaderState.CANCELLED) {
                    json = new JSONObject(text.toString("UTF-8"));
                    // A file without a header object or a savedTime is rejected here as not a
                    // playlist file.
                    timestamp = json.getJSONObject("header").getLong("savedTime");
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors set FAILED and are rethrown as IOException.
                throw new IOException(fileName + " is not a playlist file", e);
            } finally {
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // readHeader must have run to completion first; otherwise json is null.
            if (json == null) {
                throw new IOException("no playlist header read");
            }
            try {
                JSONObject header = json.getJSONObject("header");
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required, so a track without them fails the whole file; the
                    // other fields default to null.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), trackType(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist pl = new Playlist(header.optString("id", null), header.optString("name", null), items);
                // setCurrentIndex ignores an index outside the tracks read, which leaves no
                // current track.
                pl.setCurrentIndex(header.optInt("currentIndex", -1));
                JSONArray order = header.optJSONArray("shuffleOrder");
                // The saved order is taken as it is; trackAt rebuilds it if its length does not
                // match the tracks.
                if (order != null) {
                    pl.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        pl.shuffleOrder[i] = order.getInt(i);
                    }
                }
                // An unknown mode name throws IllegalArgumentException from valueOf, which is
                // caught below as a bad file.
                pl.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                pl.playbackOrder = PlaybackOrder.valueOf(header.getString("playbackOrder"));
                pl.artist = header.optString("artist", null);
                pl.album = header.optString("album", null);
                pl.genre = header.optString("genre", null);
                pl.imageUrl = header.optString("imageUrl", null);
                pl.description = header.optString("description", null);
                pl.subtitle = header.optString("subtitle", null);
                pl.options = header.optString("options", null);
                state = LoaderState.DONE;
                return pl;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file", e);
            }
        }

        public void writePlaylist(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // The same time goes into the file and into timestamp, so a later readHeader gives
            // back this value.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject header = new JSONObject()
                        .put("savedTime", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("currentIndex", playlist.currentIndex)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("shuffleOrder", playlist.shuffleOrder == null ? null : new JSONArray(playlist.shuffleOrder))
                        .put("artist", playlist.artist)
                        .put("album", playlist.album)
                        .put("genre", playlist.genre)
                        .put("imageUrl", playlist.imageUrl)
                        .put("description", playlist.description)
                        .put("subtitle", playlist.subtitle)
                        .put("options", playlist.options);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("uri", item.uri)
                            .put("type", item.trackType.name()));
                }
                // Indented by one space per level. The whole document is built before the file is
                // opened, so a JSON error leaves any existing file untouched.
                byte[] text = new JSONObject().put("header", header).put("tracks", tracks).toString(1).getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file with this name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot write " + fileName, e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
