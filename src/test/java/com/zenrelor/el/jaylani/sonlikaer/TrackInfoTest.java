package com.zenrelor.el.jaylani.sonlikaer;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String reply;
    private ResolveResult result;
    private String errorHtml;
    private Integer errorCode;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        // A Shoutcast server's status page
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void askServer() {
        new ShoutcastInfoTask(new StreamResolver.ResultCallback() {
            @Override
            public void onResolved(ResolveResult r) {
                result = r;
            }

            @Override
            public void onError(String html, int code) {
                errorHtml = html;
                errorCode = code;
            }
        }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        assertTrue(AppHost.run(() -> result != null || errorCode != null));
    }

    @Test
    public void liveStreamStatusLine() {
        reply = "<html><body>12,1,40,100,9,128,Artist &amp; Band - Song, Live</body></html>";
        askServer();
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist & Band - Song, Live", result.getCurrentSong());
    }

    @Test
    public void replyThatIsNoStatusLine() {
        reply = "<html><body>Stream not found</body></html>";
        askServer();
        assertNull(result);
        assertEquals(-1, (int) errorCode);
        assertEquals(reply, errorHtml);
    }

    @Test
    public void bundledFileTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio487432/playlist_919916_437239_487432/morning-tone.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        TrackDetails[] details = new TrackDetails[1];
        new AssetInfoTask(d -> details[0] = d).execute(fd);
        assertTrue(AppHost.run(() -> details[0] != null));
        assertEquals("Dawn Choir", details[0].artist);
        assertEquals("Mornings", details[0].album);
        assertEquals("2019", details[0].year);
    }
}
