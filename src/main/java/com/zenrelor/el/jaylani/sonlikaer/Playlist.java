package com.zenrelor.el.jaylani.sonlikaer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index, and the repeat and shuffle modes that decide
 * which track comes next. The activity, the playlist manager and the audio service each hold one.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked to move; AUTOMATIC: the track ended. */
    public enum Trigger { MANUAL, AUTOMATIC }

    public enum Type { AUTOMATIC }

    public String id, name, folder, sourceUrl, author, artwork, category, language, activityClassName;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, the play order while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public Type type;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 for no current track; otherwise an index that was valid when it was set.
     */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * The playlist of a file that was loaded or written.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        // Only load and write set data, so a PlaylistFile just constructed cannot be read here.
        if (file.data == null) {
            throw new IllegalStateException("The playlist file was neither loaded nor written");
        }
        read(file.data);
    }

    public int size()
    {
        // items is null after reading a file without an "items" array; that counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(getCurrentIndex());
    }

    public int getCurrentIndex()
    {
        // The items are public, so the list may have shrunk under the index.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, so nothing matches while no track is current.
        return index != -1 && index == getCurrentIndex();
    }

    public String getTrackUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track after the current one in play order. Returns false, leaving the index as
     * it is, when a track ended at the end of the list with repeat off.
     */
    public boolean next(Trigger trigger)
    {
        // Take 3 tracks at the last position. MANUAL wraps to 0. AUTOMATIC stays put with
        // ONE_TRACK, wraps with ALL_TRACKS and returns false with OFF.
        int size = size();
        if (size == 0) {
            return false;
        }
        // -1 when no track is current, or when the shuffle order lacks the current index.
        int position = positionOf(getCurrentIndex());
        boolean ended = trigger == Trigger.AUTOMATIC;
        // With nothing current, the first track in play order becomes current, whatever the
        // trigger and repeat mode.
        if (position == -1) {
            position = 0;
        } else if (!ended || repeatMode != RepeatMode.ONE_TRACK) {
            // A track that ended with one-track repeat plays again; otherwise on to the next.
            if (position + 1 < size) {
                position++;
            } else if (ended && repeatMode == RepeatMode.OFF) {
                return false;
            } else {
                position = 0;
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, wrapping from the first to the
     * last. Returns false only for an empty list.
     */
    public boolean previous()
    {
        int size = size();
        if (size == 0) {
            return false;
        }
        int position = positionOf(getCurrentIndex());
        // Adding size keeps the sum non-negative: with 4 tracks, position 0 gives (0 + 4 - 1) % 4
        // = 3, the last.
        currentIndex = indexAt(position == -1 ? 0 : (position + size - 1) % size);
        return true;
    }

    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // A new random order on each call. currentIndex stays, so the current track keeps playing
        // at a new position.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public boolean isSameAs(Playlist other)
    {
        // Only ids are compared, so two playlists with no id count as the same.
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Expansion fetches the playlist links of the tracks over HTTP, so it needs a connected network.
     */
    public static boolean isExpandable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both mean not expandable.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Playlists shared with the service are changed on the main thread only.
     */
    public static void checkState()
    {
        // A thread with no looper gets null here, which also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is synced on the main thread only");
        }
    }

    /**
     * The play order; a shuffle order that no longer fits the items is made anew.
     */
    private List<Integer> playOrder()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Only a size change marks the order as stale; an order of the same size is kept as it is.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int positionOf(int index)
    {
        List<Integer> order = playOrder();
        // In sequential order the position is the index. indexOf gives -1 for an index missing
        // from the order.
        return order != null ? order.indexOf(index) : index;
    }

    private int indexAt(int position)
    {
        List<Integer> order = playOrder();
        // position has to be within 0 to size - 1.
        return order != null ? order.get(position) : position;
    }

    private JSONObject toJson() throws JSONException
    {
        // currentIndex goes through the getter, so an index the items outgrew is saved as -1.
        JSONObject o = new JSONObject();
        // put with a null value leaves the key out, and str() reads a missing key as null.
        o.put("id", id).put("name", name).put("folder", folder).put("sourceUrl", sourceUrl)
                .put("author", author).put("artwork", artwork).put("category", category)
                .put("language", language).put("activityClassName", activityClassName)
                .put("lastUpdated", lastUpdated).put("currentIndex", getCurrentIndex())
                .put("repeatMode", repeatMode != null ? repeatMode.name() : null)
                .put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null)
                .put("type", type != null ? type.name() : null);
        if (shuffleOrder != null) {
            // Saved in sequential mode too, so after a reload the same order returns when shuffle
            // is turned back on.
            o.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        if (items != null) {
            JSONArray a = new JSONArray();
            for (AudioItem t : items) {
                a.put(new JSONObject().put("uri", t.uri).put("title", t.title)
                        .put("description", t.description).put("artist", t.artist)
                        .put("album", t.album).put("year", t.year)
                        .put("type", t.type != null ? t.type.name() : null));
            }
            o.put("items", a);
        }
        return o;
    }

    private void read(JSONObject o)
    {
        id = str(o, "id");
        name = str(o, "name");
        folder = str(o, "folder");
        sourceUrl = str(o, "sourceUrl");
        author = str(o, "author");
        artwork = str(o, "artwork");
        category = str(o, "category");
        language = str(o, "language");
        activityClassName = str(o, "activityClassName");
        // A missing lastUpdated reads as 0.
        lastUpdated = o.optLong("lastUpdated");
        // Unknown or missing names fall back to OFF and SEQUENTIAL, and type falls back to null.
        repeatMode = toEnum(RepeatMode.class, str(o, "repeatMode"), RepeatMode.OFF);
        shuffleMode = toEnum(ShuffleMode.class, str(o, "shuffleMode"), ShuffleMode.SEQUENTIAL);
        type = toEnum(Type.class, str(o, "type"), null);

        JSONArray order = o.optJSONArray("shuffleOrder");
        shuffleOrder = null;
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                // A non-numeric entry reads as 0.
                shuffleOrder.add(order.optInt(i));
            }
        }

        JSONArray a = o.optJSONArray("items");
        items = null;
        if (a != null) {
            items = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (j != null) {
                    AudioItem t = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
                            toEnum(AudioItem.Type.class, str(j, "type"), null));
                    t.artist = str(j, "artist");
                    t.album = str(j, "album");
                    t.year = str(j, "year");
                    items.add(t);
                }
            }
        }
        // Done last, because the index is checked against the items just read. A saved index
        // beyond them becomes -1.
        setCurrentIndex(o.optInt("currentIndex", -1));
    }

    private static String str(JSONObject o, String key)
    {
        // A missing key and a JSON null both give null rather than a string.
        return o.isNull(key) ? null : o.optString(key);
    }

    private static <E extends Enum<E>> E toEnum(Class<E> c, String name, E fallback)
    {
        try {
            // valueOf matches exact names only, so "off" falls back.
            return name != null ? Enum.valueOf(c, name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in, int limit) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // The limit is checked before each read, so up to limit + 4095 bytes can come back. With
        // 65535 bytes read against 65536, one more 4096-byte chunk gets in, 69631 in all.
        while (buf.size() < limit && (n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * Builds a playlist from the four track arrays of the resources, either as they are
     * (setTracks) or with each playlist link (.pls, .m3u) replaced by the streams it lists
     * (expand, which runs on a worker thread and can be cancelled from another).
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { RESOURCES, PENDING, RUNNING, EXPANDED, FAILED, CANCELLED }

        private static final int TIMEOUT_MILLIS = 5000;
        // A playlist file is small; more than this is a stream behind a playlist-like name.
        private static final int MAX_LINK_BYTES = 64 * 1024;

        public String id, name, activityClassName, author, artwork, category, language;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Where the tracks came from: RESOURCES as they are, or the state expand() ended in. */
        public ExpandState expandState = ExpandState.PENDING;
        /** The progress of expand(). */
        public volatile ExpandState state = ExpandState.PENDING;

        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(Context context)
        {
            // The list belongs to the activity that builds it, unless the caller names another.
            if (context instanceof Activity) {
                // The runtime class name, so an Activity subclass gives its own name.
                activityClassName = context.getClass().getName();
            }
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracks.clear();
            // A null files array gives no tracks. A shorter titles, descriptions or types array
            // gives null for the missing entries.
            for (int i = 0; files != null && i < files.length; i++) {
                tracks.add(track(files, titles, descriptions, types, i));
            }
            // Only expandState changes; state stays PENDING, which build() accepts.
            expandState = ExpandState.RESOURCES;
        }

        /**
         * Takes the tracks, fetching each playlist link and putting the stream URLs it lists in its
         * place, with the track's title, description and type. A link that cannot be fetched stays
         * as it is.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Synchronized with cancel(). A cancel either comes first, and this returns at once,
            // or finds RUNNING.
            synchronized (this) {
                // Cancelled before it started, or run before.
                if (state != ExpandState.PENDING) {
                    return this;
                }
                state = ExpandState.RUNNING;
            }
            tracks.clear();
            for (int i = 0; files != null && i < files.length; i++) {
                // Checked per file, so a cancel waits for the current fetch, bounded by its two
                // 5-second timeouts.
                if (isCancelled()) {
                    break;
                }
                AudioItem track = track(files, titles, descriptions, types, i);
                List<String> urls = isPlaylistLink(track.uri) ? fetchLinks(track.uri) : null;
                // A link that fails or lists nothing stays as one track.
                if (urls == null || urls.isEmpty()) {
                    tracks.add(track);
                } else {
                    for (String url : urls) {
                        tracks.add(new AudioItem(url, track.title, track.description, track.type));
                    }
                }
            }
            // finish() only leaves RUNNING, so a cancel during the loop is kept and the tracks
            // gathered so far are never built. Null files end as FAILED.
            finish(files != null ? ExpandState.EXPANDED : ExpandState.FAILED);
            expandState = state;
            return this;
        }

        public synchronized void cancel()
        {
            if (state == ExpandState.PENDING || state == ExpandState.RUNNING) {
                state = ExpandState.CANCELLED;
            }
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        private synchronized void finish(ExpandState end)
        {
            if (state == ExpandState.RUNNING) {
                state = end;
            }
        }

        /**
         * The playlist of the tracks; null when the expansion failed or was cancelled. The asset
         * folder of the bundled tracks is the playlist id.
         */
        public Playlist build()
        {
            // PENDING still builds, which is the path after setTracks() alone.
            if (state == ExpandState.FAILED || state == ExpandState.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = id;
            p.author = author;
            p.artwork = artwork;
            p.category = category;
            p.language = language;
            p.activityClassName = activityClassName;
            p.type = type;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            // A copy, so a later setTracks() or expand() leaves the built playlist alone.
            p.items = new ArrayList<>(tracks);
            p.lastUpdated = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            // The first track in play order is current, so play and next work before any pick.
            p.setCurrentIndex(p.size() > 0 ? p.indexAt(0) : -1);
            return p;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i)
        {
            String type = at(types, i);
            return new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    "live_stream".equalsIgnoreCase(type != null ? type.trim() : null) ?
                            AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE);
        }

        private static String at(String[] a, int i)
        {
            return a != null && i < a.length ? a[i] : null;
        }

        private static boolean isPlaylistLink(String uri)
        {
            // Case and any query or fragment are ignored, so a link ending ".PLS?x=1" counts as
            // .pls.
            String path = linkPath(uri);
            return (path.startsWith("http://") || path.startsWith("https://")) &&
                    (path.endsWith(".pls") || path.endsWith(".m3u"));
        }

        private static String linkPath(String uri)
        {
            return AudioItem.normalizeUri(uri).toLowerCase(Locale.US).replaceFirst("[?#].*$", "");
        }

        /**
         * The entries of a .pls (FileN= lines) or .m3u (lines that are not comments) file, made
         * absolute against the link; null when it cannot be fetched.
         */
        private static List<String> fetchLinks(String link)
        {
            HttpURLConnection c = null;
            try {
                URL url = new URL(link.trim());
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                String text;
                try (InputStream in = c.getInputStream()) {
                    // A longer body is cut near MAX_LINK_BYTES, not refused.
                    text = new String(readAll(in, MAX_LINK_BYTES), StandardCharsets.UTF_8);
                }
                boolean pls = linkPath(link).endsWith(".pls");
                List<String> urls = new ArrayList<>();
                // Lines may end in CRLF, LF or CR.
                for (String line : text.split("\r?\n|\r")) {
                    line = line.trim();
                    String entry = null;
                    if (pls) {
                        int eq = line.indexOf('=');
                        if (eq > 0 && line.toLowerCase(Locale.US).startsWith("file")) {
                            entry = line.substring(eq + 1).trim();
                        }
                    } else if (!line.startsWith("#")) {
                        entry = line;
                    }
                    if (entry != null && !entry.isEmpty()) {
                        urls.add(new URL(url, entry).toString());
                    }
                }
                return urls;
            } catch (IOException e) {
                // Timeouts land here too, so the link track is kept.
                return null;
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }

    /**
     * The saved playlist: a JSON file in the app's files, with the time it was written.
     */
    public static class PlaylistFile
    {
        public enum FileState { LOADING, SAVING, SAVED, FAILED, CANCELLED }

        /** Set by the manager's main thread to cancel, read by its worker. */
        public volatile FileState state;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject data;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException
        {
            try {
                JSONObject o = playlist.toJson();
                // Taken once the JSON is built and saved inside it, so load() reads back the same
                // time.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                // Set only after the bytes are written, so a failed write keeps the earlier data.
                data = o;
            } catch (JSONException e) {
                throw new IOException("The playlist cannot be written as JSON", e);
            }
        }

        public void load(Context context, String filename) throws IOException
        {
            state = FileState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject o = new JSONObject(new String(readAll(in, Integer.MAX_VALUE), StandardCharsets.UTF_8));
                // getLong throws for a missing timestamp, so such a file ends FAILED.
                timestamp = o.getLong("timestamp");
                data = o;
                // What is in memory now matches the file; a cancel that came meanwhile stays.
                if (state == FileState.LOADING) {
                    state = FileState.SAVED;
                }
            } catch (FileNotFoundException e) {
                state = FileState.FAILED;
                throw e;
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }
    }
}
