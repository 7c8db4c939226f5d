package com.mitatia.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist for the player: its tracks and how they are played.
 * <p/>
 * The metadata file holds one JSON object with the keys below; each track is an object
 * with a file, title, description and track type.
 */
public class Playlist {
    // Metadata keys
    private static final String KEY_PLAYLIST_ID = "playlistId";
    private static final String KEY_PLAYER_ID = "playerId";
    private static final String KEY_SHUFFLED = "shuffled";
    private static final String KEY_LOOP_CONTINUOUSLY = "loopContinuously";
    private static final String KEY_START_TRACK_INDEX = "startTrackIndex";
    private static final String KEY_SKIP_INDEXES = "skipIndexes";
    private static final String KEY_TRACKS = "tracks";
    private static final String KEY_FILE = "file";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_TRACK_TYPE = "trackType";

    final String playlistId;
    final String playerId;
    boolean shuffled;
    boolean loopContinuously;
    int startTrackIndex;
    int[] skipIndexes;
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String playlistId, String playerId) {
        this.playlistId = playlistId;
        this.playerId = playerId;
    }

    /**
     * Builds the playlist from the metadata that the file read.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        JSONObject metadata = playlistFile.metadata;
        playlistId = metadata.optString(KEY_PLAYLIST_ID);
        playerId = metadata.optString(KEY_PLAYER_ID, null);
        shuffled = metadata.optBoolean(KEY_SHUFFLED);
        loopContinuously = metadata.optBoolean(KEY_LOOP_CONTINUOUSLY);
        startTrackIndex = metadata.optInt(KEY_START_TRACK_INDEX);
        JSONArray skips = metadata.optJSONArray(KEY_SKIP_INDEXES);
        if (skips != null) {
            skipIndexes = new int[skips.length()];
            for (int i = 0; i < skipIndexes.length; i++) {
                skipIndexes[i] = skips.optInt(i);
            }
        }
        JSONArray trackList = metadata.optJSONArray(KEY_TRACKS);
        for (int i = 0; i < trackList.length(); i++) {
            JSONObject track = trackList.optJSONObject(i);
            tracks.add(new Track(track.optString(KEY_FILE), track.optString(KEY_TITLE),
                    track.optString(KEY_DESCRIPTION), track.optString(KEY_TRACK_TYPE)));
        }
    }

    private JSONObject toMetadata() throws JSONException {
        JSONObject metadata = new JSONObject();
        metadata.put(KEY_PLAYLIST_ID, playlistId);
        metadata.put(KEY_PLAYER_ID, playerId);
        metadata.put(KEY_SHUFFLED, shuffled);
        metadata.put(KEY_LOOP_CONTINUOUSLY, loopContinuously);
        metadata.put(KEY_START_TRACK_INDEX, startTrackIndex);
        if (skipIndexes != null) {
            JSONArray skips = new JSONArray();
            for (int skipIndex : skipIndexes) {
                skips.put(skipIndex);
            }
            metadata.put(KEY_SKIP_INDEXES, skips);
        }
        JSONArray trackList = new JSONArray();
        for (Track track : tracks) {
            JSONObject entry = new JSONObject();
            entry.put(KEY_FILE, track.file);
            entry.put(KEY_TITLE, track.title);
            entry.put(KEY_DESCRIPTION, track.description);
            entry.put(KEY_TRACK_TYPE, track.trackType);
            trackList.put(entry);
        }
        metadata.put(KEY_TRACKS, trackList);
        return metadata;
    }

    /**
     * One track of the playlist.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Work on a playlist that runs on the playlist manager's worker thread, while the main thread
     * may close it at any time.
     */
    abstract static class Task {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CLOSED }

        volatile State state = State.PENDING;
        // Set once the work finished or failed. Work closed before that stays opening.
        private volatile boolean done;

        void setCloseState() {
            state = State.CLOSED;
        }

        boolean isOpening() {
            return !done;
        }

        // Starts the work unless it was closed while pending.
        final boolean begin() {
            if (state == State.CLOSED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        // Ends the work, unless it was closed meanwhile: then it stays CLOSED.
        final void end(State result) {
            if (state != State.CLOSED) {
                state = result;
                done = true;
            }
        }
    }

    /**
     * Reads the playlist metadata from a file, or writes a playlist's metadata to one. A bare
     * name lies in the app's files; any other name is a path.
     */
    static final class PlaylistFile extends Task {
        // The modification time of the file that openMetadata read.
        long lastModifiedTimestamp;
        // The metadata that openMetadata read.
        JSONObject metadata;
        private Playlist playlist;

        // For a load.
        PlaylistFile() {
        }

        // For a save.
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the metadata. The state is FAILED when the file's content is not a playlist.
         * @throws java.io.FileNotFoundException when the file is missing.
         * @throws IOException when reading fails.
         */
        void openMetadata(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            File file = getFile(context, filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                lastModifiedTimestamp = file.lastModified();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (state == State.CLOSED) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            } catch (IOException readFailed) {
                end(State.FAILED);
                throw readFailed;
            }
            try {
                metadata = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                // A playlist names its id and lists its tracks as objects.
                metadata.getString(KEY_PLAYLIST_ID);
                JSONArray trackList = metadata.getJSONArray(KEY_TRACKS);
                for (int i = 0; i < trackList.length(); i++) {
                    trackList.getJSONObject(i);
                }
                end(State.FINISHED);
            } catch (JSONException notAPlaylist) {
                end(State.FAILED);
            }
        }

        // Writes the playlist so that openMetadata reads the same one back.
        void saveMetadata(Context context, String filename) throws IOException {
            begin();
            try (OutputStream out = new FileOutputStream(getFile(context, filename))) {
                out.write(playlist.toMetadata().toString().getBytes(StandardCharsets.UTF_8));
                end(State.FINISHED);
            } catch (JSONException | IOException writeFailed) {
                end(State.FAILED);
                throw new IOException(writeFailed);
            }
        }

        private static File getFile(Context context, String filename) {
            return (filename.indexOf(File.separatorChar) < 0) ? context.getFileStreamPath(filename) : new File(filename);
        }
    }

    /**
     * Makes a playlist with the given id, player and settings from track details.
     */
    static final class PlaylistExpander extends Task {
        private final String playlistId;
        private final String playerId;
        boolean shuffled;
        boolean loopContinuously;
        int startTrackIndex;
        int[] skipIndexes;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String playlistId, String playerId) {
            this.playlistId = playlistId;
            this.playerId = playerId;
        }

        // Makes one track of each position of the four arrays, which must be of one length.
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!begin()) {
                return this;
            }
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                end(State.FAILED);
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                if (state == State.CLOSED) {
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            end(State.FINISHED);
            return this;
        }

        // Returns the expanded playlist, or null where the expansion did not finish.
        Playlist create() {
            if (state != State.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, playerId);
            playlist.shuffled = shuffled;
            playlist.loopContinuously = loopContinuously;
            playlist.startTrackIndex = startTrackIndex;
            playlist.skipIndexes = skipIndexes;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
