/*
 * Tests setting a track as the default sound, end to end under Robolectric. Each test either opens
 * a screen in a HostedScreen and picks a context-menu group on a row, or hands SetRingtoneService
 * an intent directly. It then checks the default sound RingtoneManager reports, that sound's
 * media-store row and bytes, and the local broadcasts the service sent. setUp grants storage and
 * records every RINGTONE_SET or ERROR action into broadcasts, so a test can assert the exact
 * sequence. tearDown closes whichever screen and StubServer the test created.
 */
package com.mivorio.dev413647.app993348;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;

import com.mivorio.dev413647.app993348.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * Shared prefix of the service's action and extra names; request and the receiver filter both
     * append suffixes to it, so it must match the names the service uses.
     */
    private static final String P = "com.mivorio.dev413647.app993348.SetRingtoneService.";

    private Application app;
    private StubServer server;
    private HostedScreen host;
    /**
     * Actions in the order the receiver got them. JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage and a granted write permission are the baseline;
        // deniedStoragePermissionLeavesEverythingUnset revokes the permission itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts with CATEGORY_DEFAULT through; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered with LocalBroadcastManager, so only in-process local broadcasts are recorded;
        // a system-wide sendBroadcast would never reach this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Either may be null, because a test creates only what it uses.
        if (host != null)
            host.close();
        if (server != null)
            server.stop();
    }

    /** The stubs/ server on the port the track arrays name. */
    private void startServer() throws Exception {
        // The fixed configured port is used, not 0, because the screens' tracks address the server
        // there; if that port is taken, start throws and the test fails before any screen opens.
        server = new StubServer(StubServer.configuredContent());
        server.start(StubServer.configuredPort());
    }

    private void setCanWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package: ERRORED when the test wants
        // write-settings denied, ALLOWED when it wants it granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row of track index and selects the item of group in its menu. */
    private void select(Activity screen, int index, int group) throws Exception {
        // Every item of the group is chosen, in menu order; a group with no item selects nothing,
        // and the test then fails on its later assertions.
        ContextMenu menu = HostedScreen.longPress(screen, index);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                screen.onContextItemSelected(menu.getItem(i));
        host.settle();
    }

    /** Confirms the screen's last dialog. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private void runService(Intent intent) {
        // onHandleIntent is called directly on the created service rather than starting it, so the
        // work runs synchronously on the test thread. LocalBroadcastManager posts its deliveries
        // to the main looper, so the idle is what fills broadcasts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent request(AudioItem item, String folder, int type) {
        // Builds the three extras the service reads: the track, its folder (null in the
        // failed-download test) and a RingtoneManager type constant.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        return intent;
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1. The finally closes the stream even when a read throws,
            // so callers must not need the stream afterwards.
            for (int n; (n = in.read(buffer)) != -1;)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The default sound of the type: its bytes, and its media entry's folder and flags. */
    private byte[] assertDefaultSound(int type, String directory, String flag) throws Exception {
        // Expects the default to be set already: an empty cursor fails the moveToFirst assertion.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        Cursor row = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(row.moveToFirst());
        // Only the parent folder's name is compared. For example, a DATA path ending in
        // Ringtones/tone.wav passes for DIRECTORY_RINGTONES whatever the storage root is.
        assertEquals(directory, new File(row.getString(row.getColumnIndexOrThrow(
                MediaStore.MediaColumns.DATA))).getParentFile().getName());
        // Exactly one flag must be 1. For flag IS_ALARM the loop expects IS_RINGTONE 0,
        // IS_NOTIFICATION 0 and IS_ALARM 1; the column name serves as the failure message.
        for (String column : new String[] { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM })
            assertEquals(column, column.equals(flag) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
        row.close();
        // The bytes are read through the content resolver, so callers compare what the media entry
        // serves against the source, not a file on disk.
        return read(app.getContentResolver().openInputStream(uri));
    }

    @Test
    public void assetSetAsRingtoneAfterTheWriteSettingsScreen() throws Exception {
        // With write-settings denied, confirming must open the manage-write-settings screen for
        // this package with request code 50, and the ringtone must stay unset.
        setCanWriteSettings(false);
        host = new HostedScreen(1000);
        Activity screen = host.launch(Audio550968.class, null);
        select(screen, 0, 1);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Granting the op and then delivering RESULT_OK for that request resumes it. The default
        // ringtone must then hold the asset's exact bytes, and RINGTONE_SET must be broadcast
        // exactly once.
        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        assertArrayEquals(read(app.getAssets().open("Audio550968/tone.wav")), assertDefaultSound(
                RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(Arrays.asList(P + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void remoteTrackSetAsAlarmSound() throws Exception {
        // Row 1 of Audio551002 is fetched from the stub server, so the expected bytes are read
        // from the same content folder the server serves.
        startServer();
        host = new HostedScreen(1000);
        select(host.launch(Audio551002.class, null), 1, 3);

        assertArrayEquals(Files.readAllBytes(new File(StubServer.configuredContent(), "drone.wav").toPath()),
                assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(Arrays.asList(P + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // No server runs here. The empty broadcast list, with no ERROR in it, shows the refusal
        // happened before the service reported any result.
        host = new HostedScreen(1000);
        select(host.launch(Audio551002.class, null), 2, 2);

        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void deniedStoragePermissionLeavesEverythingUnset() throws Exception {
        startServer();
        // Denies the permission with rationale enabled. Confirming must then lead to a permission
        // request with code 1, which the test answers with DENIED.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host = new HostedScreen(1000);
        Activity screen = host.launch(Audio550969.class, null);
        select(screen, 0, 1);
        confirm();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // The denial is delivered by calling onRequestPermissionsResult with the request's own
        // permissions and a single DENIED result.
        screen.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        host.settle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Nothing may be inserted into the media store, so a partial copy fails the test as well.
        assertMediaStoreEmpty();
        assertTrue(broadcasts.isEmpty());
    }

    private void assertMediaStoreEmpty() {
        // Counts every external audio row, so any insertion made during the test fails it.
        Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    @Test
    public void failedDownloadSetsNothingAndReportsError() throws Exception {
        server = new StubServer(StubServer.configuredContent());
        // Port 0 picks a free port, since this track names its own uri. gone.wav must not exist in
        // the content folder, so handle answers 404.
        int port = server.start(0);
        // A remote file with a null folder: the service must set nothing and broadcast exactly one
        // ERROR.
        runService(request(new AudioItem("Gone", "", "http://localhost:" + port + "/gone.wav",
                AudioItem.TrackType.REMOTE_FILE), null, RingtoneManager.TYPE_NOTIFICATION));

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertMediaStoreEmpty();
        assertEquals(Arrays.asList(P + "ERROR"), broadcasts);
    }
}
