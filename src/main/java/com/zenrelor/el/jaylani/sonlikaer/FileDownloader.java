package com.zenrelor.el.jaylani.sonlikaer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file, on the IntentService's worker thread. Every broadcast
 * carries the request's extras back, since the cache service and the updater read them there.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    /**
     * When each uri was last cancelled: a request made before that is dropped, running or queued,
     * while a request made after it still runs.
     */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, on the main thread, because the worker is busy with the download to stop.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without TIMESTAMP the cancel takes the current time, dropping every request for
                // the uri made before it.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel still goes through the queue to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A cancel only passes through the queue; onStartCommand has already applied it.
        if (request == null || CANCEL.equals(request.getAction())) {
            return;
        }
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        if (from == null || to == null) {
            return;
        }
        File target = new File(to);
        // A file already there is reported DOWNLOADED without a fetch unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply("DOWNLOADED", request));
            return;
        }
        // Checked before connecting, so a request cancelled while queued never opens a connection.
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        send(reply("DOWNLOADING", request));
        // Written beside the target and renamed at the end, so a broken download never passes for the file.
        File part = new File(to + ".part");
        URLConnection connection = null;
        try {
            connection = new URL(from).openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP address");
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = ((HttpURLConnection) connection).getResponseCode();
            // Any other code, 206 or an unfollowed redirect included, ends in ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" gives "audio/mpeg", and a missing type gives "".
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mime)) {
                // Such as an error page sent with 200 in place of the audio.
                throw new IOException("Unacceptable content type " + mime);
            }
            if (!copy(connection, part, request)) {
                part.delete();
                send(reply("CANCELLED", request));
                return;
            }
            // The old target goes first, as renameTo does not promise to replace an existing file.
            // The target is only touched once the part is complete.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            send(reply("DOWNLOADED", request));
        } catch (IOException e) {
            part.delete();
            send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", from + ": " + e.getMessage()));
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Streams the body into part, reporting progress at most twice a second; false when cancelled midway. */
    private boolean copy(URLConnection connection, File part, Intent request) throws IOException {
        // -1 when the server sends no length; passed on as TOTAL_BYTES as it is.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
        long reported = 0;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked per chunk, so a cancel stops the copy within one read of up to 16 KiB.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - reported >= 500) {
                    reported = now;
                    send(reply("PROGRESS", request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        return true;
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP reads as 0, so any cancel for its uri drops it. Equal times
        // count as cancelled.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent reply(String event, Intent request) {
        // The action is the prefix plus the event, such as ...broadcast.PROGRESS. The request's
        // extras let receivers tell which download it is.
        return new Intent("com.example.audioplayer.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    private void send(Intent intent) {
        // Goes only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
