/*
 * Keeps an ordered track list with a cursor, which moveToNext, moveToPrevious and shuffle move
 * according to the repeat mode, and two helpers that produce such lists. PlaylistExpander gathers
 * tracks from resource string arrays. In addTracks it fetches any remote .pls or .m3u over HTTP
 * and puts its tracks in its place, and build copies everything into a new Playlist.
 * PlaylistLoader writes a Playlist to a JSON file and reads one back; load has to run before
 * createPlaylist, which turns the parsed JSON into a SAVED list. isEqualTo caches the last equal
 * pair in static fields that all lists share, under the class lock.
 */
package com.miritix.tatiana;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a cursor, the current index, and the modes that move it. Two
 * playlists with the same id are the same list, possibly in different versions.
 */
public class Playlist {

    /**
     * Saved by constant name and read back with valueOf, so renaming a constant makes older saved
     * files fail in createPlaylist with an IOException.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read only by moveToNext: ONE_TRACK counts only when a track ends, and ALL_TRACKS counts only
     * past the last track.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a skip asked for by the user; TRACK_ENDED is the player reaching a track's end.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * AUTOMATIC lists are built from the resource arrays; SAVED ones were read back from a file.
     */
    public enum PlaylistSource { AUTOMATIC, SAVED }

    /**
     * The pair that isEqualTo last found equal. beginMerge forgets it, so a merge compares the
     * lists as they are now.
     */
    private static Playlist equalFirst, equalSecond;

    /**
     * The identity that matches and isEqualTo compare; the expander uses name when no id is set,
     * and a saved list must have one.
     */
    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String coverImage;
    public String category;
    public String tags;
    public String keywords;
    /**
     * The assets folder of the list's packaged tracks.
     */
    public String folder;
    public String className;
    /**
     * Stays AUTOMATIC unless createPlaylist sets SAVED; save does not write this field.
     */
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by save, so a list read back from a file starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Final, but shuffle reorders it in place; build and createPlaylist each pass in a list of
     * their own.
     */
    private final List<AudioItem> items;
    /**
     * -1 only for an empty list; every method that moves it keeps it within 0..size()-1 otherwise.
     */
    private int currentIndex;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Starting at -1 when empty makes getCurrentItem and getItemUri return null instead of
        // throwing.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True when any track of the arrays is a remote playlist, whose tracks have to be fetched.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);

        // Stops at the shorter array, so a type with no matching file is not looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized on the class, the same lock isEqualTo takes around the cached pair.
     */
    public static synchronized void beginMerge() {
        equalFirst = null;
        equalSecond = null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including the -1 of an empty list, gives null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored without error, so the cursor stays where it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // True for -1 on an empty list, since the cursor is -1 there.
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A track's end repeats it under ONE_TRACK. Past the last track a manual skip wraps to the
     * first, and so does a track's end under ALL_TRACKS; otherwise it returns false and the cursor
     * stays.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true without moving, so the player gets the same index again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // E.g. with 3 tracks, index 1 moves to 2; index 2 falls through to the wrap check.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // E.g. at index 2 of 3 with repeat OFF, a manual skip goes to 0 but a track's end returns
        // false.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Before the first track it wraps to the last.
     */
    public void moveToPrevious() {
        if (!items.isEmpty()) {
            // Ignores the repeat mode; e.g. with 3 tracks, 0 goes to 2 and 2 goes to 1.
            currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new place.
     */
    public void shuffle() {
        // Taken before shuffling so the cursor can follow the same item; an empty list gives null
        // and the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another list with a null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSame(Playlist other) {
        // Reference identity only, unlike matches and isEqualTo.
        return this == other;
    }

    /**
     * The same list with the same tracks in the same order.
     */
    public boolean isEqualTo(Object object) {
        // Lists with different ids are never equal, however alike their tracks.
        if (!(object instanceof Playlist) || !matches((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        synchronized (Playlist.class) {
            // A hit skips the track comparison; the check has a direction, so (other, this) is not
            // a hit for the pair (this, other).
            if (this == equalFirst && other == equalSecond) {
                return true;
            }
        }
        // Compares position by position, so the same tracks in another order are not equal.
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        synchronized (Playlist.class) {
            // Replaces the previous pair, so only the most recent equal pair is remembered.
            equalFirst = this;
            equalSecond = other;
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        // Returns the first track that isSameAs reports as the same, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; tracks with a null uri are passed over, and a null argument
            // finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four resource arrays. addTracks fetches each remote playlist
     * among them and puts the tracks it lists in its place; loadResources takes the arrays as
     * they are. Its work can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Ten seconds, used both to connect and for each read from a remote playlist.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        public String id;
        public String name;
        public String title;
        public String subtitle;
        public String description;
        public String coverImage;
        public String playlistCategory;
        public String playlistTags;
        public String playlistKeywords;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks are appended in call order, so calling both loadResources and addTracks gives
         * both sets.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * True until addTracks starts; loadResources leaves it alone.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Written by cancel from another thread; volatile so the loops in addTracks and
         * fetchPlaylist see it.
         */
        private volatile boolean cancelled;

        /**
         * The list's id is its name, so every screen built on the same arrays shows one list.
         */
        public PlaylistExpander(Context context) {
            // Records the caller's class name, which build copies onto the list and save stores;
            // id and name stay null here.
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);

            // Runs over the files array; a shorter titles, descriptions or types array gives empty
            // strings, and remote playlists are added as single items without being fetched.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * A remote playlist that can't be fetched or read is left out.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending drops before any work, so isPending is false from here even if nothing gets
            // added.
            pending = false;
            running = true;

            try {
                // A cancel stops before the next entry; tracks gathered so far stay in items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(at(types, i));

                    if (type == AudioItem.Type.PLAYLIST) {
                        try {
                            // The fetched tracks take this entry's place in order; the entry's
                            // title is not used, and its description goes to every fetched track.
                            items.addAll(fetchPlaylist(files[i], at(descriptions, i)));
                        } catch (IOException e) {
                            // Only IOException is caught here; anything else leaves addTracks,
                            // though finally still clears running.
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            // Falls back to name when id is null; copying items keeps later additions to the
            // expander out of the built list.
            Playlist playlist = new Playlist(id != null ? id : name, new ArrayList<>(items));
            playlist.name = name;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.category = playlistCategory;
            playlist.tags = playlistTags;
            playlist.keywords = playlistKeywords;
            // The folder always comes from name, even when id is set.
            playlist.folder = name;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending && !cancelled;
        }

        private List<AudioItem> fetchPlaylist(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            try {
                // Any status other than 200 becomes an IOException, which addTracks catches and
                // logs.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                List<String> lines = new ArrayList<>();
                // Decoded as UTF-8 whatever the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;

                // A cancel during reading stops early, and the lines read so far are still parsed.
                while ((line = reader.readLine()) != null && !cancelled) {
                    // Trimmed here, so readPlaylist can match keys and prefixes without
                    // surrounding blanks.
                    lines.add(line.trim());
                }
                // The playlist's own URL becomes the base for resolving relative locations.
                return readPlaylist(new URL(url), lines, description);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads a .pls ("[playlist]", FileN= and TitleN=) or an .m3u (one location a line, with
         * an optional "#EXTINF:seconds,title" before it). Relative locations are resolved against
         * the playlist's own URL; a track with no title is named after its file.
         */
        static List<AudioItem> readPlaylist(URL base, List<String> lines, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();

            // Only the first line decides the format: "[playlist]" in any letter case means .pls,
            // anything else is read as .m3u.
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                // A TreeMap orders files by number, so File2 comes before File10 whatever the
                // order of the lines.
                Map<Integer, String> files = new TreeMap<>();
                Map<Integer, String> titles = new HashMap<>();

                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // A line with no '=', or one that starts with '=', gets an empty key and is
                    // skipped.
                    String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.ROOT) : "";
                    String value = line.substring(equals + 1).trim();

                    // Keys are lowercased, so File1 and FILE1 both match; a repeated number keeps
                    // the last value.
                    if (key.matches("file[0-9]+")) {
                        files.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.matches("title[0-9]+")) {
                        titles.put(Integer.parseInt(key.substring(5)), value);
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    // A file with no TitleN of the same number gets null, which track replaces
                    // with the file name.
                    tracks.add(track(base, file.getValue(), titles.get(file.getKey()), description));
                }
                return tracks;
            }
            // Holds the title of the latest #EXTINF until the next location takes it.
            String title = null;

            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // E.g. "#EXTINF:123,Song" gives "Song"; with no comma the title is null.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(track(base, line, title, description));
                    // Cleared so a title applies only to the location right after it.
                    title = null;
                }
            }
            return tracks;
        }

        private static AudioItem track(URL base, String location, String title, String description) throws IOException {
            // An absolute location replaces the base; e.g. a base ending in /a/list.m3u and the
            // location b.mp3 give .../a/b.mp3.
            String uri = new URL(base, location).toString();

            if (title == null || title.length() == 0) {
                // E.g. .../a/b.mp3 is named b.mp3; a URI ending in '/' gets an empty title.
                title = uri.substring(uri.lastIndexOf('/') + 1);
            }
            // Fetched tracks are always typed FILE, so a nested playlist is not expanded again.
            return new AudioItem(uri, title, description, AudioItem.Type.FILE);
        }

        private static String at(String[] values, int index) {
            // Missing entries become empty strings, not null.
            return index < values.length ? values[index] : "";
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and reads it
     * back. A missing file throws FileNotFoundException; a file that can't be read leaves it in
     * ERROR.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so other threads can read it; nothing in this class sets CANCELLED, which can
         * only come from outside through this public field.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis, set by save and read back by load.
         */
        public long timestamp;

        /**
         * Set only by the one-argument constructor; save reads from it.
         */
        private Playlist playlist;
        /**
         * Filled by load and read by createPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public void load(Context context, String filename) throws IOException {
            // A cancelled loader does nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;

            // openFileInput reads from the app's private files dir; a missing file throws
            // FileNotFoundException, which is passed on after the state becomes ERROR.
            try (InputStream in = context.openFileInput(filename)) {
                text = new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
            try {
                // json is assigned before the timestamp is read, so a file with no timestamp
                // leaves the state ERROR but json set; JSON errors are logged, not thrown.
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(State.ERROR);
            }
        }

        /**
         * The list as load read it; null before a load, or after one that failed.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    // Unlike the fields above, these default to null when absent.
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The id is required; a file without one is unreadable.
                Playlist result = new Playlist(json.getString("id"), items);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.subtitle = json.optString("subtitle", null);
                result.description = json.optString("description", null);
                result.coverImage = json.optString("coverImage", null);
                result.category = json.optString("category", null);
                result.tags = json.optString("tags", null);
                result.keywords = json.optString("keywords", null);
                result.folder = json.optString("folder", null);
                result.className = json.optString("className", null);
                // Always SAVED, since save does not write the source.
                result.source = PlaylistSource.SAVED;
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing index gives 0, and one past the tracks is ignored by setCurrentIndex,
                // leaving 0 or -1.
                result.setCurrentIndex(json.optInt("currentIndex", 0));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load, save runs even after a cancel and replaces CANCELLED with RUNNING.
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // Stored on the loader before writing, so it changes even if the write then fails.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                // putOpt leaves out null fields, which createPlaylist reads back as null.
                out.putOpt("name", playlist.name);
                out.putOpt("title", playlist.title);
                out.putOpt("subtitle", playlist.subtitle);
                out.putOpt("description", playlist.description);
                out.putOpt("coverImage", playlist.coverImage);
                out.putOpt("category", playlist.category);
                out.putOpt("tags", playlist.tags);
                out.putOpt("keywords", playlist.keywords);
                out.putOpt("folder", playlist.folder);
                out.putOpt("className", playlist.className);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();

                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    // Stored by constant name, which createPlaylist reads back with valueOf.
                    track.put("type", item.type.name());
                    track.putOpt("album", item.album);
                    track.putOpt("artist", item.artist);
                    track.putOpt("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);

                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.ERROR);
                throw new IOException("Unwritable playlist", e);
            } catch (IOException e) {
                finish(State.ERROR);
                throw e;
            }
        }

        /**
         * A cancel that came in meanwhile is kept.
         */
        private void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads to the end of the stream in 8 KB chunks and leaves closing it to the caller;
         * SetRingtoneService also uses it to copy tracks.
         */
        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
