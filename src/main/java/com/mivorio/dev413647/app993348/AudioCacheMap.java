/*
 * Holds one cache file's entries in memory and converts them to and from a versioned binary
 * stream. Single-entry accessors are synchronized on the map, and itemFor creates missing entries
 * under that same lock. Only setState and merge release the lock before calling out, to the state
 * callback or to FileDeleter, so those callbacks never run while the map is locked. The cache
 * folder lives on external storage, while the map's own file is kept in the app's private files by
 * the loader and saver.
 */
package com.mivorio.dev413647.app993348;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, track URI to CacheItem. AudioCacheService changes it on
 * the main thread while the loader, saver and updater read and write it on theirs, so every access
 * holds the map's lock; the listeners are called outside it.
 *
 * File format (readFrom/writeTo, a DataOutputStream): int version (1), int count, then per entry
 * UTF uri, UTF state name, boolean cached, UTF fileName, int progress.
 */
public class AudioCacheMap {

    /** Told of the deletions the map makes itself: a merge drops superseded files. */
    public interface Listener {
        void onDeleteResult(String fromUri, String toPath, boolean ok);
    }

    /** The "no map" placeholder, compared by identity. */
    public static final AudioCacheMap INERT = new AudioCacheMap(null);

    /**
     * readFrom rejects any stream whose first int differs from this, and writeTo always writes it.
     */
    private static final int VERSION = 1;

    /**
     * Read only when a merge's deletion finishes, not when the map is built, so it may be assigned
     * after construction.
     */
    public Listener listener;
    public AudioCacheListener.Callback stateListener;

    /**
     * Insertion order is kept, so writeTo stores entries in the order they were first added or
     * read.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /** The audio cache folder, in the app's folder on external storage. */
    public String getDirectory() {
        // Rebuilt on every call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * Callers must already hold the map's lock, since this reads and may add to items.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * An unknown key yields a fresh CacheItem that is not stored, so writes to it are lost and
     * repeated calls return different objects.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** A file has been recorded for the URI; the file itself may still be downloading. */
    public synchronized boolean isInCache(String uri) {
        // Relies on fileName never being null; both CacheItem's default and setFilePath give a
        // non-null string.
        return getItem(uri).fileName.length() > 0;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    /**
     * The absolute path of the URI's file, or "" when none is recorded. A key that names no entry
     * is taken as a file name in the cache folder (the screens pass CacheItem.fileName).
     */
    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        final String name = item != null ? item.fileName : key;
        // Example: an entry whose fileName is "a.mp3" gives getDirectory() + "/a.mp3"; an unknown
        // URI is taken as the name but contains '/', so it gives "". An empty name also gives "".
        return name != null && name.length() > 0 && name.indexOf('/') < 0
            ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized void setFilePath(String uri, String path) {
        // Only the last path segment is kept, so any path from createFilePath round-trips through
        // getFilePath.
        itemFor(uri).fileName = new File(path).getName();
    }

    /** A path in the cache folder where no file exists yet, named after the URI. */
    public synchronized String createFilePath(String uri) {
        // The hex hash of the URI keeps different URIs that share a guessed file name apart.
        final String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        // Example: if "h-song.mp3" exists, "1-h-song.mp3" is tried, then "2-h-song.mp3", until a
        // name is free. Nothing is created, so two calls before either file is written can return
        // the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getPath();
    }

    /**
     * The state is set under the lock, but the callback runs after the lock is released, so a
     * callback that calls back into the map cannot be running while the lock is held.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(uri).state = state;
        }
        // Read once into a local so the null check and the call see the same listener even if the
        // field changes meanwhile.
        final AudioCacheListener.Callback callback = stateListener;
        if (callback != null) {
            callback.onStateChanged(uri, state);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).cached = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * Takes over the entries of other, which win over entries of this map under the same URI.
     * A file of this map is deleted when such an entry names another file instead.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its own lock, so the loop below never holds
        // both locks. The CacheItem objects themselves are shared, so after a merge both maps see
        // each other's changes to those entries.
        final Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
            final String uri = entry.getKey();
            // Read before the put, while this map's old entry, or the URI as a file name, still
            // decides the path.
            final String oldPath = getFilePath(uri);
            synchronized (this) {
                items.put(uri, entry.getValue());
            }
            final String newPath = getFilePath(uri);
            // A file is removed only when both paths are real, they differ, and the old file is
            // still on disk. An entry that newly names no file, or keeps the same file, deletes
            // nothing.
            if (oldPath.length() > 0 && newPath.length() > 0 && !oldPath.equals(newPath) && new File(oldPath).exists()) {
                new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onResult(boolean result) {
                        // Reads listener when the deletion reports back, not when the merge
                        // started.
                        if (listener != null) {
                            listener.onDeleteResult(uri, oldPath, result);
                        }
                    }
                }).execute(oldPath);
            }
        }
    }

    public synchronized void readFrom(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        // The stream must start with the version int, or nothing is read.
        if (data.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // Entries are added to what the map already holds; a zero or negative count adds none.
        for (int count = data.readInt(); count > 0; count--) {
            final CacheItem item = new CacheItem();
            final String uri = data.readUTF();
            try {
                // A state name this build of CacheState does not know aborts the read as an
                // IOException. Entries read before it stay in the map.
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
            item.cached = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            // A URI repeated in the stream, or already present, is overwritten by the later entry.
            items.put(uri, item);
        }
    }

    /**
     * The whole write runs under the map's lock, so the stream holds one consistent snapshot. A
     * string whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.cached);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        // Flushes but does not close; the caller owns and closes the stream.
        data.flush();
    }
}
