package com.mitatia.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for performing actions in the background
 * for a given Playlist instance. Operations include reading a Playlist from
 * or writing a Playlist to storage media, and expanding an existing playlist
 * by adding track details taken from string array resources.
 * <p/>
 * Results are reported through local broadcasts, and the latest status is kept
 * in the service's shared preferences.
 * By default, an IntentService runs on a separate thread it creates, and can only handle one intent at a time.
 * Actions:<br/>
 * <p/>
 * com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.LOAD<br/>
 * Command to load a Playlist from the metadata file.<br/>
 * Required extras: FILENAME
 * Optional extras: MAX_AGE_MILLISECS (default = a day)
 * <p/>
 * com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.EXPAND<br/>
 * Command to expand the current Playlist instance to add track details.<br/>
 * Required extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID
 * Optional extras: SAVE_AFTER_EXPANDING, FILENAME
 * <p/>
 * com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.SAVE<br/>
 * Command to persist the current Playlist to the metadata file.<br/>
 * Required extras: FILENAME
 * <p/>
 * com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.CANCEL<br/>
 * Command to cancel the current operation immediately.<br/>
 * No extras required.
 */
public class PlaylistManager extends IntentService {
    // Intent actions: job types
    private static final String ACTION_LOAD =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.action.CANCEL";

    // Intent actions: broadcast messages
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.broadcast.ERROR";

    // Intent action extras parameters
    private static final String EXTRA_FILENAME =
            "com.mitatia.myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mitatia.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mitatia.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mitatia.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mitatia.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mitatia.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mitatia.myapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mitatia.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mitatia.myapp.PlaylistManager.extra.STATUS";

    // Shared Preference file names
    private static final String SHARED_PREF_NAME =
            "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager";

    // Shared Preference key names
    private static final String PREF_STATUS = "STATUS";

    /**
     * This is static so it outlives each service instance. It is replaced only by a successful,
     * uncancelled load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this stays true for the rest of this instance, so every later queued job ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a new instance of PlaylistManager service.
     */
    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    // Replaces the playlist shared by all service instances.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Returns the playlist produced by the last completed load or expand operation.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop file work that is still pending or running, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.State.PENDING
                || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CLOSED;
        }

        // Stop an expansion that is still pending or running.
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.State.PENDING
                || expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            expander.setCloseState();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach a job
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle a cancel request immediately without adding it to the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting this ensures that any subsequent queued jobs
                // will terminate at the next available opportunity.
                cancelled = true;

                // Abandon any running file operation or expansion.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CLOSED;
                }
                if (expander != null) {
                    expander.setCloseState();
                }

                stopSelf();
            }
        }
        // Continue normally for all other intent types.
        return super.onStartCommand(intent, flags, startId);
    }

/**
 * Processes intent parameters for valid PlaylistManager operations.<br/>
 * Use the factory intent method to make sure the correct action and parameters are specified.
 * <p/>
 * For LOAD action, specify the maximum age of the saved playlist data in EXTRA_MAX_AGE_MILLISECS;
 * older data is reported as stale. A value of 0 or less accepts saved data of any age.
 *
 * @param intent The parameters describing the requested operation. Ignored if null.
 */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            Playlist playlist = null;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, data older than a day is STALE. createLoadIntent always puts
                // 0, which accepts any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename never reaches the file system. The error broadcast
                // then omits FILENAME when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result: a playlist that did load is discarded and
                    // currentPlaylist keeps its previous value.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isOpening())
                            || (expander != null && expander.isOpening())) {
                        // The job was cancelled before or while it ran.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read once into a local, so a setCurrentPlaylist call during the
                // job cannot change the source.
                Playlist sourcePlaylist = currentPlaylist;
                // If the current Playlist instance is null, we have nothing to do.
                // The caller needs to load a playlist first.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = sourcePlaylist.playlistId;
                    // Retrieve the resource id values from the intent bundle.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the target filename to save the playlist to, if any.
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save the expanded playlist after expanding if specified by the caller
                    // and if the filename is not empty.
                    boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // A cancel request arrived before this job started; it is reported below.
                    } else if (sourcePlaylist != null) {
                        // Make sure we have the application's resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playerId);
                            if (expander != null) {
                                // Get the string lists from the resources specified in the intent,
                                // expand the playlist with the entries from the resource strings,
                                // and create a new playlist instance with the expanded entries.
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.shuffled = sourcePlaylist.shuffled;
                                expander.loopContinuously = sourcePlaylist.loopContinuously;
                                expander.startTrackIndex = sourcePlaylist.startTrackIndex;
                                expander.skipIndexes = sourcePlaylist.skipIndexes;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).create();
                            }
                        }
                    }
                    if (cancelled || ((expander != null)
                            && (expander.isOpening()))) {
                        // The expansion was cancelled before or while it ran.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, not the expanded one. The
                            // order is status EXPANDED, notify, broadcast, then the optional save,
                            // so listeners see EXPANDED before SAVED or the save error.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist snapshot, if one already exists, from the specified metadata file.
     * @param filename Name or path of the metadata file to load.
     * @param maxAge The maximum age in milliseconds of the saved data; 0 or less accepts any age.
     * @return The loaded Playlist.<br/>
     * Can be null if an error occurred, or if the playlist's last updated timestamp is outside the specified max age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        try {
            playlistFile = new Playlist.PlaylistFile();
            if (playlistFile != null) {
                // The clock is read before the file is opened, so time spent reading does not
                // count toward the age. With maxAge 86,400,000 (a day), a file modified 90,000,000
                // ms earlier is STALE, and one modified 1,000 ms in the future is also STALE.
                long currentTimestamp = System.currentTimeMillis();
                playlistFile.openMetadata(this, filename);

                // A file that is still opening or has FAILED without throwing yields null and
                // leaves the status at LOADING, so the NOT_LOADED broadcast then carries LOADING.
                if (!playlistFile.isOpening()
                        && playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
                    // The saved data is stale if it is older than the maximum age
                    // or its timestamp lies in the future.
                    long ageTimestamp = currentTimestamp - playlistFile.lastModifiedTimestamp;
                    boolean freshPlaylist = (maxAge <= 0) // A non-positive maximum age accepts any saved data.
                            || ((ageTimestamp >= 0) // Timestamps in the future are not accepted.
                            && (ageTimestamp <= maxAge)); // Otherwise, ensure the saved metadata is not too old.

                    if (freshPlaylist) {
                        // Create the playlist from the previously-saved playlist metadata.
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before currentPlaylist is
                        // replaced and even if the job is afterwards judged cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException fileReadFailed) {
            fileReadFailed.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Stores a playlist metadata snapshot in the specified file location using the specified filename.
     *
     * @param playlist A Playlist instance. If null, saving fails.
     * @param filename Name or path of the metadata file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING. This is
        // also the result of SAVE when no playlist is loaded yet.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile makes the save the target of cancel and onDestroy. onDestroy
            // leaves it open while status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.saveMetadata(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException fileSaveFailed) {
                fileSaveFailed.printStackTrace();
            }
        }
        // Reaching this point means the save failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus in other components sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus(PREF_STATUS, value);
    }

    // Stores the given status under the given key in the service's shared preferences.
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // We don't know what the status of the playlist is.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // If we've got preferences, read the stored status.
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, so renaming a constant breaks statuses persisted by an
            // older install.
            status =
                    PlaylistStatus.valueOf(
                            prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
                    );
        }
        // Return either the stored status or UNKNOWN.
        return status;
    }

    /**
     * The stored status outlives the service. If the process died mid-expansion, this still
     * returns true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra is the current field value, so callers must call setStatus before this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    // Get the common intent action prefix used by this class for intent filters.
    public static String getActionPrefix() {
        return "com.mitatia.myapp.Audioplayer_1612147843_5fc9202fa3.PlaylistManager.";
    }
}
