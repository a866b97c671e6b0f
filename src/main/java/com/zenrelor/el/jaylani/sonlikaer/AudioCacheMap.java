package com.zenrelor.el.jaylani.sonlikaer;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: which uri is kept in which file of the cache folder, and its state. The
 * service, the loader, saver and updater workers and the activity's sync task all touch it, each
 * on its own thread, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean successful);
    }

    // Stands for "no cache yet"; the service swaps in a real map when it is created.
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int VERSION = 1;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheListener.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the item on first change, so setters never need a prior add.
     */
    private CacheItem obtain(String uri) {
        if (uri == null) {
            // Nothing can be tracked under no uri: the change goes nowhere.
            return CacheItem.empty();
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem();
            // Two threads can both miss the key. putIfAbsent lets only one item in, and both then
            // use that one.
            item = items.putIfAbsent(uri, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The live item (changes to it are changes to the cache), or an empty one when not tracked. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Tells the status listener only of real changes, so repeated syncs do not count as unsaved edits. */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        // A null uri only reaches the detached empty item, so no listener hears of it.
        if (uri != null && item.status != status) {
            item.status = status;
            // Read once, so a listener cleared by another thread between the check and the call is
            // never called as null.
            CacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public void setFileName(String uri, String fileName) {
        // Stored as "" instead of null, so the length checks in getFilePath, hasFile and write
        // never meet null.
        obtain(uri).filename = fileName != null ? fileName : "";
    }

    public void setProgress(String uri, int percent) {
        // Progress lives only in memory: write does not save it.
        obtain(uri).progress = percent;
    }

    /**
     * A tracked uri gives its file's path ("" while it has no file); any other key is taken as a
     * file name in the cache folder.
     */
    public String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        // A uri tracked with file "a.mp3" gives "<Music>/AudioCache/a.mp3". An untracked "b.mp3"
        // is used as the name itself.
        String name = item != null ? item.filename : key;
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /** A folder of the shared Music directory, where other players find the tracks too. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /** The uri's last path segment made safe for any file system, numbered if another uri or file has it. */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" is numbered ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isTaken(candidate, uri); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    // The uri's own earlier file name is free for it again: the downloader then finds the file there.
    private boolean isTaken(String name, String uri) {
        // The first item holding the name decides; the disk is checked only when no item holds it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().filename)) {
                return !entry.getKey().equals(uri);
            }
        }
        // A file on disk that no item knows still blocks the name.
        return new File(getDirectory(), name).exists();
    }

    private boolean hasFile(CacheItem item) {
        // Needs the downloaded flag, a file name and the file itself; any one missing counts as no
        // file.
        return item.downloaded && item.filename.length() > 0 && new File(getDirectory(), item.filename).exists();
    }

    /**
     * Takes in other's entries; other is the map in use until now, so its item wins for a uri both
     * track, unless only this one's file is on disk. The losing item's file is deleted, so each uri
     * keeps one file.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            // When the key is new, theirs goes in as the same object, not a copy.
            CacheItem mine = items.putIfAbsent(key, theirs);
            if (mine == null || mine == theirs) {
                continue;
            }
            // Mine is kept only if it alone has a file. If both have files, or neither has one,
            // theirs wins.
            boolean keepMine = hasFile(mine) && !hasFile(theirs);
            CacheItem loser = keepMine ? theirs : mine;
            if (!keepMine) {
                items.put(key, theirs);
            }
            // When both items name the same file, the loser's file is the winner's, so it is not
            // deleted.
            if (hasFile(loser) && !loser.filename.equals(keepMine ? mine.filename : theirs.filename)) {
                final String path = new File(getDirectory(), loser.filename).getAbsolutePath();
                new FileDeleteTask((deleted) -> {
                    // Read when the delete finishes, not when it starts.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDelete(key, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    /** The cache file format: a version, then each uri with its item. Playback states are kept too. */
    void write(DataOutputStream out) throws IOException {
        // A copy, so the count written matches the entries while other threads add items.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // Layout: int version, int count, then per entry UTF key, filename and status name, and
        // booleans downloaded and manual. read must take them in the same order.
        out.writeInt(VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws once a string is over 65535 encoded bytes, failing the whole save.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            // Saved by constant name: renaming a Status constant makes older files fail to read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeBoolean(item.manual);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // Any other version is rejected. Change VERSION whenever the layout changes.
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // A read map has no delete listener until one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item status", e);
            }
            item.downloaded = in.readBoolean();
            item.manual = in.readBoolean();
            map.items.put(key, item);
        }
        return map;
    }
}
