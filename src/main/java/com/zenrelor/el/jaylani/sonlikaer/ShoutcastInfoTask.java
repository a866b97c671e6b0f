package com.zenrelor.el.jaylani.sonlikaer;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status line: GET /7.html on the stream's host and
 * port answers {@code <html><body>current,status,peak,max,unique,bitrate,song</body></html>}.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ResolveResult> {
    // A server that ignores /7.html sends the audio stream itself, so the reply is cut off here.
    private static final int MAX_REPLY = 8192;

    private final StreamResolver.ResultCallback callback;
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(StreamResolver.ResultCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ResolveResult doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        // Kept for onPostExecute, which names the failed stream by it.
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept. A port of -1 means the
            // protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast servers give the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any status below 400 is read as a reply, and the body decides whether it holds a
            // status line.
            if (code >= 400) {
                errorCode = StreamResolver.ERROR_HTTP_STATUS;
                return null;
            }
            // The tags are dropped and entities such as &amp; in the song decoded.
            ResolveResult result = ResolveResult.parse(Html.fromHtml(read(connection.getInputStream())).toString());
            if (result == null) {
                errorCode = StreamResolver.ERROR_NO_STATUS_LINE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            // A bad URL or no answer: nothing to show but the error.
            errorCode = StreamResolver.ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResolveResult result)
    {
        if (result != null) {
            callback.onResolved(result);
        } else {
            // The stream is named by its URL, so the screen can skip a server it knows has no
            // status page; the dialog then shows what the track itself holds.
            callback.onError(url, errorCode);
            // onResolved still follows, so the caller always gets exactly one result.
            callback.onResolved(ResolveResult.none());
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The limit is checked before each read, so up to MAX_REPLY + 1023 bytes may be kept:
            // 8191 bytes plus one more full buffer of 1024.
            while (out.size() < MAX_REPLY && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // A reply cut off in the middle of a character ends in a replacement character.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
