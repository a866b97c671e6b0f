package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE = "com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.";

    /** Android's media store, which Robolectric lacks: keeps rows and reports their MIME type. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private final List<String> broadcasts = new ArrayList<>();
    private final MediaProvider media = new MediaProvider();
    private Context context;

    @Before
    public void setUp() {
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        // Without it RingtoneManager finds no audio MIME type and ignores the new default.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private String set(AudioItem item, int type) {
        context.startService(new Intent(context, SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "Audio487432/playlist_919916_437239_487432")
                .putExtra(SERVICE + "RINGTONE_TYPE", type));
        assertTrue(AppHost.run(() -> !broadcasts.isEmpty()));
        return broadcasts.remove(0);
    }

    @Test
    public void eachTypeBecomesTheDefault() {
        AudioItem track = new AudioItem("morning-tone.wav", "Morning tone", "", AudioItem.Type.FILE);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SERVICE + "RINGTONE_SET", set(track, types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning-tone.wav"), copy);
            assertEquals(8140, copy.length());
            assertEquals("Morning tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
        }
        assertEquals(3, media.rows.size());
    }

    @Test
    public void remoteTrackNotDownloadedIsAnError() {
        AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(null));
        AudioItem track = new AudioItem("http://127.0.0.1:9/song.mp3", "Song", "", AudioItem.Type.FILE);
        assertEquals(SERVICE + "ERROR", set(track, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }
}
