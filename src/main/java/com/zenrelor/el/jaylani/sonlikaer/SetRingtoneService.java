package com.zenrelor.el.jaylani.sonlikaer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its audio to
 * the shared folder for that kind of sound, adds the copy to the media store and makes it the
 * default. Broadcasts RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stays false when setSound throws, so any failure ends in ERROR.
        boolean isSet = false;
        try {
            isSet = setSound(
                    intent.getParcelableExtra("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.AUDIO_ITEM"),
                    intent.getStringExtra("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.AUDIO_FOLDER"),
                    intent.getIntExtra("com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.RINGTONE_TYPE", 0));
        } catch (IOException | RuntimeException e) {
            // A missing asset, full storage or no right to write the settings.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(isSet ?
                "com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.RINGTONE_SET" :
                "com.zenrelor.el.jaylani.sonlikaer.SetRingtoneService.ERROR"));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException
    {
        // Any other type has no folder, and the request fails before anything is copied.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (item == null || directory == null) {
            return false;
        }

        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            // The copy keeps only the asset's file name, not its folder path.
            name = new File(item.uri).getName();
        } else {
            // A sound must play without the network, so only a downloaded file can be set.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (cache == null || !cache.isDownloaded(item.uri)) {
                return false;
            }
            File cached = new File(cache.getFilePath(item.uri));
            in = new FileInputStream(cached);
            // The cache names its files after the uri, made safe for any file system.
            name = cached.getName();
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input is closed even when writing fails; the output closes through
            // try-with-resources.
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is what follows the last dot, lower-cased in a fixed locale: "Song.MP3"
        // gives "mp3". With no dot, the whole name is looked up.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // Only the flag of the chosen type is true, so the copy is listed as that one kind of
        // sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // A row left by an earlier copy of the same file is replaced rather than doubled.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri means the row was not added, and nothing becomes the default.
        if (uri == null) {
            return false;
        }
        // Without the right to write settings this throws SecurityException, which onHandleIntent
        // turns into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // RingtoneManager silently ignores a Uri that the media store does not report as audio.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }
}
