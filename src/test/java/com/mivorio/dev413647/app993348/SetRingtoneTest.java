package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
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

	@Test
	public void assetBecomesRingtone() throws Exception {
		shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(41);
		runService(request(new AudioItem("Tone A4", "", "tone.wav", AudioItem.TrackType.ASSET),
				"Audio550968", RingtoneManager.TYPE_RINGTONE));

		File copy = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_RINGTONES), "tone.wav");
		assertArrayEquals(read(app.getAssets().open("Audio550968/tone.wav")),
				Files.readAllBytes(copy.toPath()));
		List<ShadowContentResolver.InsertStatement> inserts =
				shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(1, inserts.size());
		ContentValues values = inserts.get(0).getContentValues();
		assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/42"),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
	}

	@Test
	public void remoteFileBecomesAlarm() throws Exception {
		server = new StubServer(StubServer.configuredContent());
		int port = server.start(0);
		runService(request(new AudioItem("Drone", "", "http://localhost:" + port + "/drone.wav",
				AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_ALARM));

		File copy = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_ALARMS), "drone.wav");
		assertArrayEquals(Files.readAllBytes(new File(StubServer.configuredContent(), "drone.wav").toPath()),
				Files.readAllBytes(copy.toPath()));
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0)
				.getContentValues();
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)
				.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		assertEquals(P + "RINGTONE_SET", broadcasts.get(0));
	}

	@Test
	public void failedDownloadSetsNothingAndReportsError() throws Exception {
		server = new StubServer(StubServer.configuredContent());
		int port = server.start(0);
		runService(request(new AudioItem("Gone", "", "http://localhost:" + port + "/gone.wav",
				AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_NOTIFICATION));

		assertFalse(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_NOTIFICATIONS), "gone.wav").exists());
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(P + "ERROR", broadcasts.get(0));
	}
}
