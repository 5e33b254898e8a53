/*
 * Keeps cache entries in a HashMap keyed by source URI and reaches them under the map's lock.
 * Reads never add an entry: a missing entry reads as a fresh empty CacheItem. Writes go through
 * entry, which creates the entry first. writeTo and readFrom share one binary layout, which serves
 * both the saved file and, through writeToParcel and CREATOR, the copy passed between components.
 */
package com.fenviren.juzamma;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCache kept in memory: entries by source URI. It goes to the saver as a Parcelable, and
 * writeTo and readFrom write and read the cache map file. Setters add the entry
 * when it is missing.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Receives state changes from setState. It is not written to parcels or files, so a copy
     * rebuilt from either has no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Adds an empty entry for an unknown URI, so every setter can write to the result straight
     * away.
     */
    private synchronized CacheItem entry(String srcUri) {
        CacheItem item = items.get(srcUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(srcUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String srcUri) {
        CacheItem item = items.get(srcUri);
        // The empty item is not stored: changes made to it are lost, and hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return CacheSettings.getCacheFolder();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String srcUri, int position) {
        entry(srcUri).position = position;
    }

    @Override
    public void setPositionAndState(String srcUri, int position, CacheState status) {
        // The position is written first, so a listener told of the new state already sees the new
        // position.
        setPosition(srcUri, position);
        setState(srcUri, status);
    }

    @Override
    public void setState(String srcUri, CacheState status) {
        CacheItem item = entry(srcUri);
        // Only a real change reaches the listener, so setting the same state twice notifies once.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStateChanged(srcUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String srcUri, String filePath) {
        entry(srcUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String srcUri, boolean downloaded) {
        entry(srcUri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String srcUri) {
        return items.containsKey(srcUri);
    }

    @Override
    public boolean isCached(String srcUri) {
        return getItem(srcUri).downloaded;
    }

    @Override
    public CacheState getStatus(String srcUri) {
        return getItem(srcUri).state;
    }

    @Override
    public String getFilePath(String srcUri) {
        return getItem(srcUri).filePath;
    }

    @Override
    public String getTempPath(String srcUri) {
        return FileDownloader.tempPath(getDestinationPath(srcUri));
    }

    /**
     * The file a download of srcUri goes to: the URI's hash, then its last path segment, in the
     * cache folder. For example http://localhost:8765/a/b.mp3 goes to "[folder]/1b2c3d4e_b.mp3".
     */
    @Override
    public String getDestinationPath(String srcUri) {
        String name = Uri.parse(srcUri).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "my song.mp3" becomes "my_song.mp3". A negative hash prints as its eight-digit
        // two's-complement hex. A URI with no path segment gets just the hash followed by an
        // underscore.
        name = Integer.toHexString(srcUri.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^\\w.-]", "_"));
        return new File(getCacheFolder(), name).getPath();
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: the entry count, then for each entry the key, file path, position, state name
        // and downloaded flag, in the order readFrom reads them back, so changing one means
        // changing both. writeUTF needs non-null strings of at most 65535 encoded bytes each.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.position);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries. A key repeated in the data fills the same
        // entry, so the later values win.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.position = in.readInt();
            // The state is stored by name, so renaming a CacheState constant makes older data fail
            // here with IllegalArgumentException.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The parcel carries the same bytes as the cache map file.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to an in-memory stream does no real I/O, so this only wraps the checked
            // exception that writeTo declares.
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the byte array that writeToParcel wrote.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
