package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

	private static final String P = "com.mivorio.dev413647.app993348.SetRingtoneService.";

	private Application app;
	private StubServer server;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private void runService(Intent intent) {
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent request(AudioItem item, String folder, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", folder);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		return intent;
	}

	private static byte[] read(InputStream in) throws Exception {
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The default sound of the type: its bytes, and its media entry's folder and flags. */
	private byte[] assertDefaultSound(int type, String directory, String flag) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		Cursor row = app.getContentResolver().query(uri, null, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(directory, new File(row.getString(row.getColumnIndexOrThrow(
				MediaStore.MediaColumns.DATA))).getParentFile().getName());
		for (String column : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM })
			assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
		row.close();
		return read(app.getContentResolver().openInputStream(uri));
	}

	@Test
	public void assetBecomesRingtone() throws Exception {
		runService(request(new AudioItem("Tone A4", "", "tone.wav", AudioItem.TrackType.ASSET),
				"Audio550968", RingtoneManager.TYPE_RINGTONE));

		assertArrayEquals(read(app.getAssets().open("Audio550968/tone.wav")), assertDefaultSound(
				RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(Arrays.asList(P + "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void remoteFileBecomesAlarm() throws Exception {
		server = new StubServer(StubServer.configuredContent());
		int port = server.start(0);
		runService(request(new AudioItem("Drone", "", "http://localhost:" + port + "/drone.wav",
				AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_ALARM));

		assertArrayEquals(Files.readAllBytes(new File(StubServer.configuredContent(), "drone.wav").toPath()),
				assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(Arrays.asList(P + "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void failedDownloadSetsNothingAndReportsError() throws Exception {
		server = new StubServer(StubServer.configuredContent());
		int port = server.start(0);
		runService(request(new AudioItem("Gone", "", "http://localhost:" + port + "/gone.wav",
				AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_NOTIFICATION));

		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
		assertEquals(Arrays.asList(P + "ERROR"), broadcasts);
	}
}
