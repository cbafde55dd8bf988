/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras, addToMediaStore creates the media entry and copyTrack fills it with the track's bytes;
 * only then is the entry made the default. The broadcast action starts as ERROR and switches only
 * after every step succeeds, so an early exit or an exception reports failure. The entry's Uri is
 * the one piece of state passed between the steps, and it also lets the catch block undo the
 * insert.
 */
package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The screens start it
 * with AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder, may be null) and RINGTONE_TYPE (a
 * RingtoneManager type: 1, 2 or 4). The track, an asset or a remote file, is added to the media
 * store in the shared Ringtones, Notifications or Alarms folder, copied there and made the
 * type's default; RINGTONE_SET, or ERROR when a step fails, is broadcast locally.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev413647.app993348.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // -1 when the extra is missing; addToMediaStore then returns null, and ERROR is sent
        // without touching the media store.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

        String action = PREFIX + "ERROR";
        Uri mediaUri = null;
        try {
            mediaUri = addToMediaStore(item, type);
            if (mediaUri != null) {
                copyTrack(item, folder, mediaUri);
                // Runs only after the copy has finished, so the default is set only on an entry
                // that holds the whole track.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound", e);
            // A half-written entry is removed again.
            if (mediaUri != null)
                getContentResolver().delete(mediaUri, null, null);
        }

        Intent result = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does, so a receiver must list
        // the default category in its filter to get the result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds an entry for the track in the shared folder of the type, flagged for that type only.
     * Before Android 10 the entry names its file; from 10 on the media store places it in the
     * folder itself. Returns null for an unknown type.
     */
    private Uri addToMediaStore(AudioItem item, int type) throws IOException {
        String directory;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directory = Environment.DIRECTORY_RINGTONES;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            break;
        default:
            // Any other value, such as -1 for a missing extra, creates no entry.
            return null;
        }
        // "a.mp3", "music/a.mp3" and "http://host/a.mp3" all give the file name "a.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension that MimeTypeMap does not know gives null, and the column is then left
        // unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is set true, the one that matches type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // A missing folder is created. If that fails, the IOException reaches onHandleIntent
            // before any entry exists, so nothing is deleted.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            // Two tracks with the same last path segment map to the same file path in the folder.
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // insert can return null, which onHandleIntent treats like an unknown type: no copy, and
        // ERROR is sent.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Copies the track, an asset of the playlist's folder or a remote file, into the entry. */
    private void copyTrack(AudioItem item, String folder, Uri mediaUri) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            // A folder "music" and uri "a.mp3" give the asset "music/a.mp3", as on the screens.
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri
                    : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 fails, redirects included. The connection is closed here
            // because the finally block below is not yet in force.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try {
            // Writes through the entry's Uri rather than a file path, and both branches of
            // addToMediaStore provide such a Uri.
            OutputStream out = getContentResolver().openOutputStream(mediaUri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            // The output was already closed in the inner finally; the input and any connection are
            // closed next, whether or not the copy threw.
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }
}
