/*
 * Holds an ordered list of AudioItems with a current index, an optional shuffled play order and a
 * repeat mode, and advance() and rewind() walk that order under the repeat rule. PlaylistExpander
 * turns parallel string arrays into a Playlist, fetching remote .m3u and .pls lists and putting
 * their streams in place, and another thread can cancel it between entries. PlaylistLoader writes
 * a Playlist as JSON with its save time into private storage and reads it back. The loader's state
 * moves from PENDING through RUNNING to DONE, FAILED or MISSING, unless it was CANCELLED first.
 */
package net.mivorio.dev715649.app1003173;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current track), a play order for shuffling and the repeat
 * rule. A screen builds one from its track arrays with a PlaylistExpander; a PlaylistLoader saves
 * it to the app's private files and reads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: building fetches the remote playlist entries and puts their tracks in place. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; COMPLETION: the current one ended. */
    public enum AdvanceSource { MANUAL, COMPLETION }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String extras;
    public String baseUrl;
    public String sourceType;
    public String mediaType;
    public String genre;
    public String album;
    /** The asset folder the list's asset tracks live in: the simple name of the screen that owns it. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The tracks in list order; currentIndex and the entries of order are indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. Every write goes through setCurrentIndex or a play-order entry,
     * so the value is always -1 or a valid index.
     */
    private int currentIndex = -1;

    /** Nothing to set up before playlists are compared: they compare by their own fields. */
    public static void prepare() {
    }

    /** True when one of the list's entries is a remote playlist, which only expanding can resolve. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only as many entries as both arrays hold are checked, and the first PLAYLIST type
        // answers true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same logical list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Lists whose id is null are never the same, not even as each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same list order. */
    public boolean isSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares position by position with AudioItem.isSame, so the same tracks in another
            // order differ.
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same list, not a copy read back or built again. */
    public boolean isSameFile(Playlist other) {
        return this == other;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(3) or setCurrentIndex(-5) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        // Out of range, including -1, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument finds nothing because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call draws a new random order.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf makes remove take the element, not the position. For items 0..3 with
            // current 2 and a shuffle of [3,2,0,1], order becomes [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        // The shuffled order is used only while it covers every item; otherwise a fresh list order
        // 0..n-1 is played.
        if (shuffleMode == PlaylistMode.SHUFFLE && order.size() == items.size()) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track in play order. A completed track plays again under ONE_TRACK; past
     * the last track the list starts over under ALL_TRACKS, and otherwise there is no next track.
     *
     * @return false when there is no next track (the cursor stays)
     */
    public boolean advance(AdvanceSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, a finished track keeps the cursor and returns true, so the same track
        // plays again, while a MANUAL advance still moves on.
        if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> sequence = playOrder();
        // indexOf gives -1 when there is no current track, so position is 0, the first track in
        // play order.
        int position = sequence.indexOf(currentIndex) + 1;
        // With order [2,0,1] and current 1, position 3 is past the end, so ALL_TRACKS wraps to 2
        // and the other modes return false.
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it goes to the last under
     * ALL_TRACKS and stays otherwise.
     *
     * @return false when there is no previous track
     */
    public boolean rewind() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex) - 1;
        // With no current track, rewind goes to the first track in play order, not the last.
        if (currentIndex == -1) {
            position = 0;
        } else if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Builds a playlist from four parallel arrays: track files (asset names, file paths or URLs),
     * titles, descriptions and track types. Remote playlist entries are fetched and replaced by
     * the streams they list.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String extras;
        public String baseUrl;
        public String sourceType;
        public String mediaType;
        public String genre;
        public String album;
        /** The name the screen keeps the list under. */
        public String fileName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Each entry holds file, title, description and type in that order, and build() reads them
         * by index 0 to 3.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by build() at the next entry;
         * running and done are volatile for the same reason.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Title, description and type arrays shorter than files give null at the missing
                // positions, and extra elements in them are ignored.
                entries.add(new String[]{files[i], entryAt(titles, i), entryAt(descriptions, i), entryAt(types, i)});
            }
            return this;
        }

        private static String entryAt(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        public Playlist build() {
            running = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.extras = extras;
            playlist.baseUrl = baseUrl;
            playlist.sourceType = sourceType;
            playlist.mediaType = mediaType;
            playlist.genre = genre;
            playlist.album = album;
            // The folder is the text after the last dot of id: "a.b.MainScreen" gives
            // "MainScreen", and an id with no dot is used whole.
            playlist.folder = id == null ? null : id.substring(id.lastIndexOf('.') + 1);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (String[] entry : entries) {
                // A cancel stops the loop at the next entry, and the tracks added so far still
                // come back in the returned playlist.
                if (cancelled) {
                    break;
                }
                AudioItem.TrackType type = AudioItem.TrackType.fromName(entry[3]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    // Every other entry becomes one AudioItem, in array order.
                    playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                } else if (expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        playlist.items.addAll(fetchStreams(entry[0], entry[2]));
                    } catch (IOException e) {
                        // An unreachable remote list adds no tracks; the others stay.
                        e.printStackTrace();
                    }
                }
            }
            if (playlist.shuffleMode == PlaylistMode.SHUFFLE) {
                // No current track is set yet, so the whole play order is random.
                playlist.shuffle();
            }
            running = false;
            // done stays true once build returns, so isPending is false from then on.
            done = true;
            return playlist;
        }

        /** Reads a remote .m3u or .pls list: each stream it names becomes a live track. */
        private static List<AudioItem> fetchStreams(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            List<AudioItem> streams = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                List<String> titles = new ArrayList<>();
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // In M3U, the text after the first comma of an #EXTINF line names the next
                    // stream line: "#EXTINF:-1,Night Mix" sets the title "Night Mix".
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        // PLS TitleN= values are collected in file order and given to the streams
                        // later by position, not by N.
                        titles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        // A PLS FileN= line adds a stream whose title is filled in only after the
                        // whole list is read.
                        streams.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(), null, description,
                                AudioItem.TrackType.STREAM));
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("[A-Za-z]+\\d*=.*")) {
                        // Any other line that is not a comment, a [section] or a key=value line
                        // such as NumberOfEntries=2 is taken as a stream URL. It takes the pending
                        // #EXTINF title, which is then cleared so it names one stream only.
                        streams.add(new AudioItem(line, title, description, AudioItem.TrackType.STREAM));
                        title = null;
                    }
                }
                // Titles pair with streams by position, so the first TitleN goes to the first
                // stream found, whatever kind of line that stream came from.
                for (int i = 0; i < titles.size() && i < streams.size(); i++) {
                    streams.get(i).title = titles.get(i);
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending only before build() has started, and only when no cancel has come.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's private files, with the time it was saved, and
     * reads it back. The manager that owns it may mark it CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum PlaylistStorageState { PENDING, RUNNING, DONE, FAILED, MISSING, CANCELLED }

        /**
         * Volatile so the state getters see another thread's writes; start() and finish() check
         * and write it under the loader's lock.
         */
        public volatile PlaylistStorageState state = PlaylistStorageState.PENDING;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException; a file that holds no
         * playlist leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader already CANCELLED does nothing and returns quietly.
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                // The state is set before the throw, so a caller that catches the exception can
                // also test isMissing().
                state = PlaylistStorageState.MISSING;
                throw new FileNotFoundException(file.getPath());
            }
            // The whole file is read into memory and decoded as UTF-8 before it is parsed.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                loaded = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a numeric "saved" key counts as no playlist: getLong throws and
                // the loader ends FAILED.
                timestamp = loaded.getLong("saved");
                finish(PlaylistStorageState.DONE);
            } catch (JSONException e) {
                finish(PlaylistStorageState.FAILED);
            }
        }

        /** The playlist of the loaded file; null unless the load succeeded. */
        public Playlist getPlaylist(Context context) {
            if (state != PlaylistStorageState.DONE) {
                return null;
            }
            try {
                // The JSON becomes a Playlist only here, so a well-formed file with a bad
                // "playlist" object fails on this call rather than in load().
                return fromJson(loaded.getJSONObject("playlist"));
            } catch (JSONException e) {
                state = PlaylistStorageState.FAILED;
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // The save time sits beside the playlist object, and load() reads it back into
                // timestamp.
                JSONObject json = new JSONObject().put("saved", System.currentTimeMillis()).put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(PlaylistStorageState.DONE);
            } catch (JSONException e) {
                finish(PlaylistStorageState.FAILED);
                // JSON errors are rethrown as IOException after the state is set, so callers
                // handle a single exception type.
                throw new IOException(e);
            }
        }

        private synchronized boolean start() {
            if (state == PlaylistStorageState.CANCELLED) {
                return false;
            }
            // Each load or save sets RUNNING again, so a loader can be reused, and the later
            // call's result replaces the earlier one.
            state = PlaylistStorageState.RUNNING;
            return true;
        }

        private synchronized void finish(PlaylistStorageState result) {
            // A cancel that lands while the work runs takes precedence: the result is dropped and
            // the state stays CANCELLED.
            if (state != PlaylistStorageState.CANCELLED) {
                state = result;
            }
        }

        public boolean isPending() {
            return state == PlaylistStorageState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorageState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistStorageState.FAILED;
        }

        public boolean isMissing() {
            return state == PlaylistStorageState.MISSING;
        }

        /**
         * JSON keys matched index by index to the values textFields returns; both arrays and
         * fromJson's v[0] to v[11] must keep the same order.
         */
        private static final String[] TEXT_FIELDS = {"id", "title", "description", "author", "imageUrl", "extras",
                "baseUrl", "sourceType", "mediaType", "genre", "album", "folder"};

        private static String[] textFields(Playlist p) {
            return new String[]{p.id, p.title, p.description, p.author, p.imageUrl, p.extras,
                    p.baseUrl, p.sourceType, p.mediaType, p.genre, p.album, p.folder};
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            String[] values = textFields(p);
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                // putOpt skips null values, so absent fields leave no key and read back as null
                // through the has() check in fromJson.
                json.putOpt(TEXT_FIELDS[i], values[i]);
            }
            json.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).put("type", item.type.name())
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            String[] v = new String[TEXT_FIELDS.length];
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                v[i] = json.has(TEXT_FIELDS[i]) ? json.getString(TEXT_FIELDS[i]) : null;
            }
            p.id = v[0]; p.title = v[1]; p.description = v[2]; p.author = v[3]; p.imageUrl = v[4]; p.extras = v[5];
            p.baseUrl = v[6]; p.sourceType = v[7]; p.mediaType = v[8]; p.genre = v[9]; p.album = v[10]; p.folder = v[11];
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // optString with a null fallback keeps absent keys null rather than turning them
                // into empty strings.
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            // setCurrentIndex turns a saved index that doesn't fit the restored tracks into -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            if (p.shuffleMode == PlaylistMode.SHUFFLE) {
                // The saved shuffle order is not kept; a shuffled list gets a fresh order that
                // starts with the restored current track.
                p.shuffle();
            }
            return p;
        }
    }
}
