package com.mivorio.dev413647.app993348;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The screens start it
 * with AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder, may be null) and RINGTONE_TYPE (a
 * RingtoneManager type: 1, 2 or 4). The track, an asset or a remote file, is copied into the
 * shared Ringtones, Notifications or Alarms folder and added to the media store; RINGTONE_SET
 * or ERROR is broadcast locally when done.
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
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

		String action = PREFIX + "ERROR";
		try {
			File file = copyTrack(item, folder, type);
			if (file != null) {
				Uri mediaUri = addToMediaStore(file, item, type);
				if (mediaUri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
					action = PREFIX + "RINGTONE_SET";
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set sound", e);
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track into the shared folder of the type; null when there is nothing to copy. */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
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
			return null;
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null)
			return null;

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		File file = new File(dir, name);

		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset()) {
			// A folder "music" and uri "a.mp3" give the asset "music/a.mp3", as on the screens.
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri
					: item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.uri);
			}
			in = connection.getInputStream();
		}
		boolean copied = false;
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
				copied = true;
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null)
				connection.disconnect();
			if (!copied)
				file.delete();
		}
		return file;
	}

	/** Adds the copied file to the media store, flagged for the type only. */
	private Uri addToMediaStore(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		if (mimeType != null)
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A track set before is replaced, so the media store keeps one entry per file.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
				new String[] { path });
		return getContentResolver().insert(contentUri, values);
	}
}
