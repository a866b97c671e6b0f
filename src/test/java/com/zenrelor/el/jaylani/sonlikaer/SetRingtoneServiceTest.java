/*
 * Checks that the row menu's ringtone, notification and alarm items copy a track to shared storage
 * and make it the system default of that type. It also checks that nothing is set when storage
 * permission is denied, when the track is a live stream or when a remote track is not downloaded.
 * MediaProvider is registered as the media store so the rows inserted for the copies can be read
 * back, and most tests launch the screen and pick menu entries through TrackInfoTest's helpers.
 * tearDown stops the AppHost services.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A row's ringtone, notification-sound and alarm-sound menu items on the launched screen. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** Android's media store, which Robolectric lacks: keeps rows and reports their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list: insert returns the size after adding, so
         * getType and the tests subtract one.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The first insert returns uri/1, the second uri/2, and so on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        /**
         * Finds the row by the same 1-based id and gives its stored MIME type.
         */
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Queries return no cursor, and update and delete change nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * The tests read its rows to find where each copy was written.
     */
    private final MediaProvider media = new MediaProvider();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.install();
        // Without it RingtoneManager finds no audio MIME type and ignores the new default.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        // Shared storage is mounted; Robolectric already lets the app write system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Settings.System.canWrite(app));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private boolean ringtoneServiceStarted() {
        // Robolectric records started services; matching on the component finds any start of
        // SetRingtoneService.
        return shadowOf(app).getAllStartedServices().stream().anyMatch(i -> new ComponentName(app, SetRingtoneService.class).equals(i.getComponent()));
    }

    @Test
    public void eachItemSetsTheDefaultOfItsType() {
        // Granted before launch, unlike the denied test, where picking the item asks for the
        // permission first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio487432 activity = TrackInfoTest.launch();
        // Menu groups 1, 2, 3 are the ringtone, notification sound and alarm sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            // Row 0 is the bundled morning-tone.wav, and group i + 1 is the item for types[i].
            TrackInfoTest.pick(activity, 0, i + 1);
            // The default appears only after the service has run, so it is polled.
            assertTrue(AppHost.run(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The id in the default's URI is the 1-based row index in the provider.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            // The copy lies in the public folder matching the type and keeps the asset's file
            // name.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning-tone.wav"), copy);
            // The copy must be 8140 bytes long, so a partial copy fails.
            assertEquals(8140, copy.length());
        }
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        Audio487432 activity = TrackInfoTest.launch();
        // Without the permission the item asks for it instead of starting the service.
        TrackInfoTest.pick(activity, 0, 1);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Answers the request as a user who denies it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio487432 activity = TrackInfoTest.launch();
        // Row 2 is the live stream and group 2 the notification item; the refusal shows a toast.
        TrackInfoTest.pick(activity, 2, 2);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void remoteTrackNotDownloadedIsAnError() {
        // Registers a cache map so the service can look the track up and find no downloaded copy.
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(null));
        AudioItem track = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", "", AudioItem.Type.FILE);
        String prefix = "com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.";
        // Handled as the service's worker does, so the outcome is known on return.
        AppHost.service(SetRingtoneService.class).onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(prefix + "AUDIO_ITEM", track).putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // Neither a default nor a media row is created.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }
}
