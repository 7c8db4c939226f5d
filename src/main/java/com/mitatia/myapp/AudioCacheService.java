/*
 * Keeps a map of remote audio URIs to cached files and coordinates helper services that download,
 * save, load and update it, relaying their results as local broadcasts. onStartCommand maps
 * incoming actions to save, startLoader, queueDownload and deleteCachedFile; four inner receivers
 * registered in onCreate take the helpers' replies, update cacheMap and rebroadcast them.
 * currentFileName names the active cache, savingFileName and loadingFileName block duplicate saves
 * and loads, and pendingDownloads with foregroundCount track downloads holding the foreground
 * notification. lastChangeTime against lastSaveTime decides when a save is due, and a static
 * registry finds a cache map by name.
 */
package com.mitatia.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Received actions:
 *   SAVE_CACHE     - save the cached file list to a file
 *   LOAD_CACHE     - load a cached file list from a file
 *   DOWNLOAD       - download a file into the audio cache
 *   DELETE         - delete a file from the audio cache
 *
 * Broadcasted:
 *   STATUS_CHANGE    - the status of a cached item changed
 *   DOWNLOADING      - a download has started
 *   DOWNLOADED       - a file was successfully downloaded
 *   ALREADY_IN_CACHE - file is already in cache
 *   DELETED          - a cached file was deleted
 *   LOADED           - a file list was successfully loaded from a file
 *   SAVED            - the file list was successfully saved to a file
 *   CANCELLED        - loading or saving was cancelled
 *   ERROR            - general error, info in the message extra
 */
public class AudioCacheService extends Service implements CacheManager {

  @Override
  public boolean onUnbind (Intent intent) {
    return true; // Returns true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it
  }


  /**
   * Name of the active cache; it is the registry key for cacheMap and the default file for
   * SAVE_CACHE and LOAD_CACHE when the intent carries no name. While it is empty, saveIfChanged
   * and startSaver do nothing, so nothing is written until switchToFile sets it.
   */
  String currentFileName = "";

  private AudioCacheSaverReceiver  saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver   downloaderReceiver;
  /**
   * URIs whose download is queued or was seen starting; null when none, created lazily by
   * markDownloading and set back to null by each receiver once its last entry is removed.
   */
  private Set<String>              pendingDownloads;
  /**
   * Name of a load to start once the running save ends: each terminal saver reply calls
   * startLoader with it and then clears it.
   */
  private String pendingLoadName = "";

  /**
   * Name of the save now in flight, or empty; startSaver refuses a second save of the same name
   * until the saver receiver clears it.
   */
  private String savingFileName;
  /**
   * Name of the load now in flight, or empty; startLoader refuses the same name again until a
   * loader reply clears it.
   */
  private String loadingFileName;
  /**
   * Time of the last status change, from System.currentTimeMillis; hasUnsavedChanges compares it
   * with lastSaveTime. Both start at 0, so no save is due until a change happens.
   */
  private long   lastChangeTime;
  private long   lastSaveTime;
  private NotificationManager      notificationManager;
  /**
   * Built once by getNotificationBuilder and reused, so progress updates change text and bar on
   * the same notification.
   */
  private NotificationCompat.Builder notificationBuilder;


  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26; on older releases NotificationCompat ignores
    // the channel id given to the builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String channelName = getString(R.string.audio_manager_notification_channel);
      // The id must match the one passed to NotificationCompat.Builder in getNotificationBuilder;
      // low importance shows the notice without sound.
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // cacheMap already holds a map from its field initializer, so it is replaced here only when it
    // is null or the shared EMPTY_MAP.
    if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY_MAP)
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Status changes of the active map go through cacheStatusListener, which stamps
    // lastChangeTime; without it no change would ever mark the cache as unsaved.
    cacheMap.statusListener = cacheStatusListener;

    // Each receiver is registered only when its field is null; onDestroy unregisters and nulls all
    // four, so a later onCreate registers them again.
    if (downloaderReceiver==null)
    {
      // Listens for the FileDownloader's start, progress, completion, cancel and error broadcasts;
      // LocalBroadcastManager delivers only broadcasts sent inside this process.
      IntentFilter filter = new IntentFilter("com.mitatia.myapp.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mitatia.myapp.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mitatia.myapp.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mitatia.myapp.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mitatia.myapp.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver!=null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver==null)
    {
      IntentFilter filter = new IntentFilter("com.mitatia.myapp.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mitatia.myapp.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mitatia.myapp.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver!=null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // No save is running right after registration, so the first startSaver call is not
        // blocked.
        savingFileName = "";
      }
    }

    if (loaderReceiver==null)
    {
      IntentFilter filter = new IntentFilter("com.mitatia.myapp.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mitatia.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mitatia.myapp.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mitatia.myapp.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver!=null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // No load is running right after registration, so the first startLoader call is not
        // blocked.
        loadingFileName = "";
      }
    }

    if (updaterReceiver==null)
    {
      // AudioCacheUpdater replies after it records a finished download in a cache file that was
      // not the active one.
      IntentFilter filter = new IntentFilter("com.mitatia.myapp.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mitatia.myapp.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mitatia.myapp.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver!=null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }


  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // getAction is compared directly, so every start intent must carry an action.
    final String actn = intent.getAction();

    // START and SET_ITEM do no work here; starting the service is enough for onCreate to run and
    // register the receivers.
    if (actn.equals("com.mitatia.myapp.AudioCache.action.START"))
    {
    }
    else if (actn.equals("com.mitatia.myapp.AudioCache.action.SAVE_CACHE"))
    {
      String fileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to currentFileName; when both are empty,
      // startSaver receives an empty name and returns without work.
      if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0)
        fileName = currentFileName;

      // With ONLY_IF_CHANGED the save runs only after a status change newer than the last
      // confirmed save; without it the save always starts, though startSaver still skips a name
      // already being saved.
      boolean onlyIfHasChanges = intent.getBooleanExtra("com.mitatia.myapp.extra.ONLY_IF_CHANGED", false);
      if (onlyIfHasChanges)
      {
        if (hasUnsavedChanges())
          save(fileName);
      }
      else
        save(fileName);
    }
    else if (actn.equals("com.mitatia.myapp.AudioCache.action.LOAD_CACHE"))
    {
      String fileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
      if ((fileName==null || fileName.length()==0) && currentFileName!=null && currentFileName.length()>0)
        fileName = currentFileName;

      // startLoader drops an empty name and a name whose load is already in flight.
      startLoader(fileName);
    }
    else if (actn.equals("com.mitatia.myapp.AudioCache.action.SET_ITEM"))
    {
    }
    else if (actn.equals("com.mitatia.myapp.AudioCache.action.DOWNLOAD"))
    {
      final String fromUri       = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");
      final boolean overwrite    = intent.getBooleanExtra("com.mitatia.myapp.extra.OVERWRITE", false);
      final boolean autoPlay     = intent.getBooleanExtra("com.mitatia.myapp.extra.AUTOPLAY", false);
      // Optional PendingIntent sent once the download finishes with AUTOPLAY set; the receivers
      // read it back from the downloader's or updater's reply.
      final PendingIntent intentPlay = intent.getParcelableExtra("com.mitatia.myapp.extra.AUTOPLAY_INTENT");
      queueDownload(fromUri, overwrite, autoPlay, intentPlay);
    }
    else if (actn.equals("com.mitatia.myapp.AudioCache.action.DELETE"))
    {
      final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");
      // The boolean result is not used; a failed background delete reaches clients only as an
      // ERROR broadcast from the delete callback.
      deleteCachedFile(fromUri);
    }

    // START_NOT_STICKY keeps the system from restarting the service with a null intent after
    // killing it, which the direct intent.getAction call above depends on.
    return START_NOT_STICKY;
  }


  /**
   * Number of downloads holding the foreground notification: raised per queued download, lowered
   * as each ends, and the service leaves the foreground only at zero. Receivers clamp it at 0 so
   * an extra end event cannot drive it negative.
   */
  private int foregroundCount;
  private void showForegroundNotification (Notification notice) {
    foregroundCount++;
    // Every call uses the same notification id, so repeated calls update one notice instead of
    // stacking new ones.
    startForeground(R.id.audio_download_notification, notice);
  }

  /**
   * Called when the last download ends and from onDestroy; writes currentFileName only when
   * lastChangeTime is newer than lastSaveTime.
   */
  private void saveIfChanged() {
    if (!hasUnsavedChanges())
      return;

    startSaver(currentFileName, cacheMap);
  }

  /**
   * Saves cacheMap under the given name, which need not be currentFileName; startSaver registers
   * the map under that name as well.
   */
  final void save(String fileName) {
    startSaver(fileName, cacheMap);
  }

  /**
   * Example: saving "a" then "b" before "a" replies sets savingFileName to "b", so the SAVED reply
   * for "a" no longer matches and the saver receiver ignores it.
   */
  private void startSaver (String fileName, AudioCacheMap fileCache) {
    if (fileName==null || fileName.length()==0 || fileCache==null)
      return;

    if (fileName.equals(savingFileName))
      return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the name, not the map; the map is put in the static registry under
    // that name before the saver starts.
    registerCache(fileName, fileCache);
    intent.putExtra("com.mitatia.myapp.extra.FILENAME", fileName);
    // Set before the start so a repeated request for the same name is dropped at the check above
    // until a saver reply clears it.
    savingFileName = fileName;

    // On API 26 and later, startForegroundService requires the started service to call
    // startForeground shortly after it starts.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Loads run through AudioCacheLoader with plain startService; the outcome arrives later as a
   * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast handled by AudioCacheLoaderReceiver.
   */
  final void startLoader(String cacheFileName) {
    if (cacheFileName==null || cacheFileName.length()==0 || cacheFileName.equals(loadingFileName))
      return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.mitatia.myapp.extra.FILENAME", cacheFileName);
    // Recorded before the start so a duplicate load of the same file is refused until a loader
    // reply clears it.
    loadingFileName = cacheFileName;
    startService(intent);

    // Starting the deferred name directly also clears pendingLoadName, so the saver receiver will
    // not start it a second time.
    if (cacheFileName.equals(pendingLoadName))
      pendingLoadName = "";
  }


  //-------------------------- cache ---------------------------------------

  private static Map<String,AudioCacheMap> cacheRegistry;
  /**
   * The registry is static, shared by every instance in the process and created on first
   * registration. Passing a null cache removes the name's entry instead of storing it.
   */
  public static void registerCache(String name, AudioCacheMap cache) {
    if (name==null || name.length()==0)
      return;

    // ConcurrentHashMap doesn't allow null values
    if (cacheRegistry==null)
      cacheRegistry = new ConcurrentHashMap<>();
    if (cacheRegistry==null)
      return;

    if (cache!=null)
      cacheRegistry.put(name, cache);
    else
      cacheRegistry.remove(name);
  }
  /**
   * Returns null for an empty name, before any registration, or for an unknown name; switchToFile
   * treats null as a signal to load the file.
   */
  public static AudioCacheMap findCache(String name) {
    if (name==null || name.length()==0)
      return null;
    if (cacheRegistry==null)
      return null;
    return cacheRegistry.get(name);
  }

  /**
   * Size argument given to every AudioCacheMap this service creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Makes cacheKey the active cache. With no registered map, an empty map becomes current at once,
   * is registered under cacheKey and a load is started to fill it; otherwise the registered map is
   * taken over, its listeners pointed here and, with preserveProgress, the outgoing map's items
   * merged into it first.
   */
  final void switchToFile(String cacheKey, boolean preserveProgress) {
    AudioCacheMap fileCache = findCache(cacheKey);
    if (fileCache==null)
    {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cacheMap.statusListener = cacheStatusListener;
      registerCache(cacheKey, cacheMap);

      // The loader's LOADED reply for this name matches currentFileName and calls switchToFile
      // again, which then finds a registered map and takes the other branch.
      startLoader(cacheKey);
    }
    else
    {
      // A map found in the registry may still carry listeners from another instance or none at
      // all, so both are reattached before it becomes active.
      fileCache.deleteListener = deleteListener;
      fileCache.statusListener = cacheStatusListener;

      // carry over items of the previous cache
      if (preserveProgress && cacheMap!=null && fileCache!=cacheMap)
        fileCache.merge(cacheMap);

      cacheMap = fileCache;
    }
    // Set after cacheMap so the receivers' isCurrent checks see the new name together with its
    // map.
    currentFileName = cacheKey;
  }


  /**
   * True only after a status change newer than the last confirmed SAVED; a cancelled or failed
   * save leaves lastSaveTime unchanged, so the data stays marked unsaved.
   */
  private boolean hasUnsavedChanges() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Called by AudioCacheMap with the outcome of deleting toPath: success becomes a DELETED
   * broadcast, failure an ERROR broadcast with a formatted message.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDelete (String fromUri, String toPath, boolean result) {
      if (result) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        return;
      }
    }
  };

  /**
   * Field initializers run in textual order before onCreate, so deleteListener is already set when
   * this map is built and cacheMap is never null from construction; onCreate then attaches the
   * status listener.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
  /**
   * Each status change in the active map stamps lastChangeTime, which is what makes saveIfChanged
   * and ONLY_IF_CHANGED saves fire, then broadcasts STATUS_CHANGE with the enum name and URI.
   */
  private StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public void onStatusChanged (String fromUri, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();

      Intent broadcast = new Intent();
      broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mitatia.myapp.extra.STATUS", status.name());
      broadcast.putExtra("com.mitatia.myapp.extra.FILE", fromUri);
      broadcastManager.sendBroadcast(broadcast);

      // Forwarded after the broadcast, and only when a listener is set.
      if (statusListener!=null)
        statusListener.onStatusChanged(fromUri, status);
    }
  };

  private StatusListener statusListener;


  /**
   * Creates the set on first use; adding a URI already present leaves it unchanged.
   */
  private void markDownloading (String fromUri) {
    if (pendingDownloads==null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }
  /**
   * False when nothing is pending or fromUri is null.
   */
  final boolean isDownloading (String fromUri) {
    return (pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
  }

  /**
   * Plain download with no overwrite, autoplay or play intent; returns what queueDownload returns.
   */
  public final boolean download(String fromUri) {
    return queueDownload(fromUri, false, false, null);
  }


  /**
   * Ongoing and silent after the first alert; the PROGRESS handler reuses this builder to set the
   * file name and a determinate progress bar.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder==null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }
  /**
   * Returns true when the URI is already pending, already cached on disk or newly queued, and
   * false for a null or empty URI, a null cacheMap or no network. Queuing marks the item QUEUED,
   * assigns a temp path, starts FileDownloader and raises the foreground notice with
   * foregroundCount incremented.
   */
  public final boolean queueDownload(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intentPlay) {
    // A pending URI counts as success with no second download and no second foregroundCount
    // increment.
    if (isDownloading(fromUri))
      return true;

    if (cacheMap!=null && fromUri!=null && fromUri.length()>0)
    {
      // A cached entry counts only if its file still exists; otherwise the code falls through and
      // downloads it again even without overwrite.
      if (!overwrite && cacheMap.isCached(fromUri))
      {
        final String toPath = cacheMap.getFilePath(fromUri);
        File toFile = new File(toPath);
        if (toFile.exists())
        {
          // READY plus ALREADY_IN_CACHE lets clients use the existing file at once; this path
          // changes neither the notification nor the counter.
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, toPath);

          return true;
        }
      }

      // Checked after the cache lookup, so files already on disk are served without a network.
      if (!NetworkChecker.isAvailable())
        return false;

      cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

      final Intent service = new Intent(this, FileDownloader.class);

      service.putExtra("com.mitatia.myapp.extra.FROM_URI", fromUri);

      // Creates the cache directory and any missing parents before the downloader writes into it.
      new File(cacheMap.getDirectory()).mkdirs();
      final String tempFile = cacheMap.createTempPath(fromUri);
      // The temp path is stored on the item, where getTempPath reads it later.
      cacheMap.setTempPath(fromUri, tempFile);
      service.putExtra("com.mitatia.myapp.extra.TO_PATH",   cacheMap.getFilePath(fromUri));

      service.putExtra("com.mitatia.myapp.extra.AUTOPLAY",   autoPlay);
      // Tags the download with the cache it was started for; the downloader receiver reads this
      // extra back and compares it with currentFileName to tell the active map from another cache
      // file.
      service.putExtra("com.mitatia.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
      service.putExtra("com.mitatia.myapp.extra.TIMESTAMP",  System.currentTimeMillis());

      if (intentPlay!=null)
        service.putExtra("com.mitatia.myapp.extra.AUTOPLAY_INTENT",  intentPlay);
      service.putExtra("com.mitatia.myapp.extra.OVERWRITE", false);

      // text/html responses are listed as unacceptable while the Accept header asks for any audio
      // type.
      final ArrayList<String> unacceptableContent = new ArrayList<String>();
      unacceptableContent.add("text/html");

      service.putExtra("com.mitatia.myapp.extra.ACCEPT_HEADER", "audio/*");
      service.putStringArrayListExtra("com.mitatia.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContent);
      // Only a queued download holds the notification, since only a download's end releases it.
      Notification notice = getNotificationBuilder().setContentText("").build();
      // Incremented before startService, so the counter already covers this download when its end
      // broadcast arrives.
      showForegroundNotification(notice);
      startService(service);

      // The DOWNLOADING broadcast marks the URI again; the set absorbs the duplicate.
      markDownloading(fromUri);
      return true;
    }
    return false; // false if you can't queue the task
  }


  /**
   * Returns false when there is no map, no URI, no network or the URI is not cached, and true when
   * a delete started or nothing needed deleting. Deletion of an existing file runs in
   * FileDeleteTask, and only its callback changes the item and broadcasts.
   */
  public final boolean deleteCachedFile(final String fromUri) {

    if (cacheMap==null)
      return false;

    if (fromUri==null || fromUri.length()==0)
      return false;

    if (!NetworkChecker.isAvailable())
      return false;

    if (!cacheMap.isCached(fromUri))
      return false;

    final String fromPath = cacheMap.getFilePath(fromUri);
    // A cached URI with an empty path returns true without touching the item.
    if (fromPath==null || fromPath.length()==0)
      return true;

    final File fileToDelete = new File(fromPath);
    // No file at the path: the item is unpinned and set READY directly, with no DELETED broadcast
    // besides the status change.
    if (fileToDelete!=null && !fileToDelete.exists())
    {
      // nothing on disk, only reset the item
      cacheMap.setPinned(fromUri, false);
      cacheMap.setStatus(fromUri, CacheItem.Status.READY);
    }
    else {
      FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
        @Override
        public void onComplete(boolean result) {
          // On success the item is unpinned and reset to READY before DELETED goes out; on failure
          // the item keeps its state and only ERROR is sent.
          if (result) {
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            broadcastDeleted(fromUri, fromPath);
          } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fromPath));
          }
        }
      });

      // Runs in the background; this method returns true before the deletion finishes.
      deleteTask.execute(fromPath);
    }
    return true;
  }


  //--------------------------------- query --------------------------------------------------------


  public final String getCacheDirectory() {
    // Each accessor below delegates to cacheMap and falls back to an empty value while it is null,
    // as after onDestroy.
    return (cacheMap!=null) ? cacheMap.getDirectory() : "";
  }

  public final CacheItem getItem(String fromUri) {
    return (cacheMap!=null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
  }

  public final boolean isTracked(String fromUri) {
    return (cacheMap!=null) ? cacheMap.isTracked(fromUri) : false;
  }

  public final boolean isCached(String fromUri) {
    return (cacheMap!=null) ? cacheMap.isCached(fromUri) : false;
  }

  public final void setPinned(String fromUri, boolean pinned) {
    if (cacheMap!=null)
      cacheMap.setPinned(fromUri, pinned);
  }

  public final void setProgress(String fromUri, int progress) {
    if (cacheMap!=null)
      cacheMap.setProgress(fromUri, progress);
  }

  public final void setStatus(String path, CacheItem.Status status) {
    if (cacheMap!=null)
      cacheMap.setStatus(path, status);
  }

  public final void setProgressStatus(String path, int percent, CacheItem.Status status) {
    if (cacheMap!=null)
      cacheMap.setProgress(path, percent, status);
  }

  public final String getFilePath(String fromUri) {
    return (cacheMap!=null) ? cacheMap.getFilePath(fromUri) : "";
  }

  public final String getTempPath(String fromUri) {
    return (cacheMap!=null) ? cacheMap.getTempPath(fromUri) : "";
  }



  /**
   * Unregisters all four receivers first so no helper reply reaches a service being torn down,
   * then starts a last save if needed and detaches the map's listeners.
   */
  @Override
  public void onDestroy() {

    if (downloaderReceiver!=null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver!=null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (loaderReceiver!=null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver!=null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Starts AudioCacheSaver for currentFileName when changes are unsaved; startSaver registers
    // the map under that name, so it stays reachable after cacheMap is nulled below.
    saveIfChanged();

    if (cacheMap!=null)
    {
      // A registered map outlives this instance in the static registry; detaching its listeners
      // stops it calling back into a destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    // After this, every accessor above returns its empty fallback.
    cacheMap = null;

    super.onDestroy();
  }


  //------------------------------ service binder -------------------------------------------------

  @Override
  public IBinder onBind (Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }


  //------------------------------ broadcasts ---------------------------------------------------------

  LocalBroadcastManager broadcastManager;

  /**
   * Every broadcast below uses the default category and the local broadcast manager, so only
   * receivers in this process get it.
   */
  final void broadcastDownloaded (String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.mitatia.myapp.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastAlreadyInCache (String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.mitatia.myapp.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded (String cacheName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.FILENAME", cacheName);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled (String cacheName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.FILENAME", cacheName);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted (String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.mitatia.myapp.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Used where no message is at hand: failed saves and loads and downloader errors without text.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.FILE", ""); // empty string spares receivers a null check
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * ERROR naming the URI with a readable message; clients tell it from the bare ERROR by the
   * ERROR_MESSAGE extra.
   */
  final void broadcastErrorMessage(String fromUri, String error) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mitatia.myapp.extra.ERROR_MESSAGE", error);
    broadcast.putExtra("com.mitatia.myapp.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(broadcast);
  }


  /**
   * Turns FileDownloader broadcasts into cache status changes, AudioCache broadcasts and
   * notification updates. A reply concerns the active map when its cache name equals
   * currentFileName or the active map tracks the URI; a finished download for another cache is
   * also handed to AudioCacheUpdater to record in that cache's file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      String fileName = intent.getStringExtra("com.mitatia.myapp.extra.AUDIO_CACHE_FILENAME");
      // A null or missing cache name is never current, so such replies depend on
      // cacheMap.isTracked.
      boolean isCurrent = (fileName!=null && fileName.equals(currentFileName));

      if ("com.mitatia.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");
        if (fromUri!=null && fromUri.length()>0 && (isCurrent || cacheMap.isTracked(fromUri))) {
          final String toPath = intent.getStringExtra("com.mitatia.myapp.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

          // Covers a URI that was not queued through queueDownload; a duplicate is ignored by the
          // set.
          markDownloading(fromUri);

          final Intent broadcast = new Intent();
          broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.mitatia.myapp.extra.FROM_URI", fromUri);
          broadcast.putExtra("com.mitatia.myapp.extra.TO_PATH",  toPath);
          broadcastManager.sendBroadcast(broadcast);
        }
      }

      if ("com.mitatia.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");
        if (fromUri!=null && fromUri.length()>0)
        {
          if (isCurrent || cacheMap.isTracked(fromUri))
          {
            final String toPath = intent.getStringExtra("com.mitatia.myapp.extra.TO_PATH");

            // A finished download is pinned and marked DOWNLOADED; the status change stamps
            // lastChangeTime, so a save becomes due.
            cacheMap.setPinned(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

            // Autoplay fires only on this active-map path; a cancelled PendingIntent is ignored.
            if (intent.getBooleanExtra("com.mitatia.myapp.extra.AUTOPLAY", false))
            {
              final PendingIntent intentPlay = intent.getParcelableExtra("com.mitatia.myapp.extra.AUTOPLAY_INTENT");
              if (intentPlay!=null)
              {
                try {
                  intentPlay.send();
                } catch (PendingIntent.CanceledException cex) {
                  // ignored, nothing left to play
                }
              }
            }

            // Read before the URI leaves pendingDownloads, since isDownloading is false
            // afterwards; it decides whether this download held a foreground slot.
            boolean doSave = (isCurrent || isDownloading(fromUri));
            if (pendingDownloads!=null)
            {
              pendingDownloads.remove(fromUri);
              // The set is dropped when empty so isDownloading and markDownloading return to the
              // null state.
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            if (doSave) {
              // Example: with two downloads queued foregroundCount is 2; the first DOWNLOADED
              // makes it 1 and keeps the notice, the second makes it 0, saves the cache if changed
              // and leaves the foreground.
              foregroundCount--;
              if (foregroundCount<=0)
              {
                foregroundCount = 0;
                saveIfChanged();

                // Passing true also removes the notification, along with any progress text set by
                // the PROGRESS handler.
                stopForeground(true);
              }
            }
          }

          // This runs even when the block above already handled the URI because the active map
          // tracks it.
          if (!isCurrent) {
            // not the current cache: record the download in the saved cache file it belongs to
            final String toPath = intent.getStringExtra("com.mitatia.myapp.extra.TO_PATH");

            if (fileName!=null && !fileName.isEmpty() &&
                fromUri!=null && !fromUri.isEmpty() &&
                toPath!=null && !toPath.isEmpty())
            {
              // Every downloader extra, including AUTOPLAY and the play intent, is copied so
              // AudioCacheUpdaterReceiver can read them back from the updater's reply.
              final Intent markDoneInFile = new Intent("com.mitatia.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

              if (intent!=null)
                markDoneInFile.putExtras(intent.getExtras());
              markDoneInFile.putExtra("com.mitatia.myapp.extra.AUDIO_CACHE_FILENAME", fileName);
              markDoneInFile.putExtra("com.mitatia.myapp.extra.KEY", fromUri);
              markDoneInFile.putExtra("com.mitatia.myapp.extra.PATH", toPath);
              // Its SAVED, CANCELLED or ERROR reply is handled by AudioCacheUpdaterReceiver.
              ContextCompat.startForegroundService(AudioCacheService.this, markDoneInFile);
            }
            return;
          }
        }

        return;
      }
      // Progress only updates the notification; it changes no cache state and sends no broadcast.
      if ("com.mitatia.myapp.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");
        if (fromUri!=null && fromUri.length()>0 && (isCurrent || cacheMap.isTracked(fromUri))) {
          long bytesCopied = intent.getLongExtra("com.mitatia.myapp.extra.PROGRESS_BYTES", 0);
          long totalBytes  = intent.getLongExtra("com.mitatia.myapp.extra.TOTAL_BYTES",    0);

          // show only the file name part of the path
          String filePath = intent.getStringExtra("com.mitatia.myapp.extra.TO_PATH");
          if (filePath==null)
            filePath = "";
          else {
            // Keeps the text after the last '/' or, if there is none, the last backslash; for
            // example /data/cache/a1.mp3 shows as a1.mp3, and a path with neither separator shows
            // whole.
            int iSlash = filePath.lastIndexOf('/');
            if (iSlash < 0)
              iSlash = filePath.lastIndexOf('\\');
            if (iSlash >= 0)
              filePath = filePath.substring(iSlash + 1);
          }

          Notification notice = getNotificationBuilder().setContentText(filePath).setProgress((int)totalBytes, (int)bytesCopied, false).build();
          // Same id as startForeground, so this updates the foreground notice in place.
          notificationManager.notify(R.id.audio_download_notification, notice);
        }
        return;
      }

      // Cancellation marks the item CANCELLED and, if the download held a foreground slot,
      // releases it as completion does; the status change is the only broadcast.
      if ("com.mitatia.myapp.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        final String fromUri    = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");

        boolean doSave = false;
        if (fromUri!=null && fromUri.length()>0 && (isCurrent || cacheMap.isTracked(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

          if (isCurrent || isDownloading(fromUri)) {
            if (pendingDownloads!=null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            doSave = true;
          }
        }

        if (doSave) {
          foregroundCount--;
          if (foregroundCount<=0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
      // Errors mark the item ERROR, forward the downloader's message when there is one or else a
      // bare ERROR, then release the foreground slot like a cancel.
      if ("com.mitatia.myapp.FileDownloader.broadcast.ERROR".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");

        boolean doSave = false;
        if (fromUri!=null && fromUri.length()>0 && (isCurrent || cacheMap.isTracked(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

          final String errorMessage = intent.getStringExtra("com.mitatia.myapp.extra.ERROR_MESSAGE");
          if (errorMessage!=null && errorMessage.length()>0)
            broadcastErrorMessage(fromUri, errorMessage);
          else
            broadcastError();

          if (isCurrent || isDownloading(fromUri)) {
            if (pendingDownloads!=null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            doSave = true;
          }
        }

        if (doSave) {
          foregroundCount--;
          if (foregroundCount<=0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
    }
  }

  // get some callbacks from AudioCacheSaver
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Only replies naming savingFileName count; each terminal reply clears savingFileName and then
     * starts any pending load, so a deferred load begins only after the save ends.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.mitatia.myapp.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
        if (cacheFileName!=null && cacheFileName.equals(savingFileName))
        {
          // Only a confirmed SAVED advances lastSaveTime; changes after this moment make
          // hasUnsavedChanges true again.
          lastSaveTime = System.currentTimeMillis();

          Intent broadcast = new Intent();
          broadcast.setAction("com.mitatia.myapp.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.mitatia.myapp.extra.FILENAME", cacheFileName);
          broadcastManager.sendBroadcast(broadcast);

          // Cleared before the pending load starts, so a new save of the same name is accepted
          // again.
          savingFileName = "";
          if (pendingLoadName!=null && pendingLoadName.length()>0)
          {
            startLoader(pendingLoadName);
            pendingLoadName = "";
          }
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
        if (cacheFileName!=null && cacheFileName.equals(savingFileName))
        {
          broadcastCancelled(cacheFileName);

          savingFileName = "";
          if (pendingLoadName!=null && pendingLoadName.length()>0)
          {
            startLoader(pendingLoadName);
            pendingLoadName = "";
          }
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
        if (cacheFileName!=null && cacheFileName.equals(savingFileName))
        {
          // Save failures send a bare ERROR that does not name the file.
          broadcastError();

          savingFileName = "";
          if (pendingLoadName!=null && pendingLoadName.length()>0)
          {
            startLoader(pendingLoadName);
            pendingLoadName = "";
          }
        }
        return;
      }
    }
  }


  /**
   * Handles AudioCacheUpdater replies for downloads recorded in a non-active cache file. A SAVED
   * with a key sends DOWNLOADED, fires autoplay when asked and, for a pending URI, releases its
   * foreground slot; CANCELLED and ERROR only release the slot of a pending URI.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.mitatia.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.KEY");
        if (fromUri!=null && fromUri.length()>0)
        {
          final String toPath = intent.getStringExtra("com.mitatia.myapp.extra.PATH");

          // AUTOPLAY and the play intent are present because the downloader's extras were copied
          // into the updater intent.
          if (intent.getBooleanExtra("com.mitatia.myapp.extra.AUTOPLAY", false))
          {
            final PendingIntent intentPlay = intent.getParcelableExtra("com.mitatia.myapp.extra.AUTOPLAY_INTENT");
            if (intentPlay!=null)
            {
              try {
                intentPlay.send();
              } catch (PendingIntent.CanceledException cex) {
                // ignored, nothing left to play
              }
            }
          }

          // isDownloading decides whether this download held a foreground slot that must now be
          // released.
          if (isDownloading(fromUri)) {
            if (pendingDownloads!=null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            foregroundCount--;
            if (foregroundCount<=0)
            {
              foregroundCount = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.KEY");
        // Without a pending URI nothing holds a slot, so such a reply changes nothing.
        if (fromUri!=null && fromUri.length()>0 && isDownloading(fromUri))
        {
          if (pendingDownloads!=null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount<=0)
          {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.KEY");
        // Same release as for CANCELLED; no error broadcast is sent for a failed update.
        if (fromUri!=null && fromUri.length()>0 && isDownloading(fromUri))
        {
          if (pendingDownloads!=null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          foregroundCount--;
          if (foregroundCount<=0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
        return;
      }
    }
  }


  /**
   * Handles AudioCacheLoader replies. A LOADED with MERGE_AND_DELETE folds another cache into the
   * active one and deletes its file; a plain LOADED applies only when it names currentFileName;
   * FILE_NOT_FOUND, CANCELLED and ERROR report on the load named by loadingFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if ("com.mitatia.myapp.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");

        if (cacheFileName!=null && cacheFileName.length()>0)
        {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mitatia.myapp.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete)
          {
            // Merging needs a map registered under the loaded name; without one this branch does
            // nothing.
            AudioCacheMap itemCache = findCache(cacheFileName);

            // merge the loaded cache into the current one, then drop the loaded cache file
            if (cacheFileName!=null && cacheFileName.length()>0 && !cacheFileName.equals(currentFileName) && itemCache!=null)
            {
              if (itemCache!=null)
              {
                itemCache.deleteListener = deleteListener;
                itemCache.statusListener = cacheStatusListener;
                // The active map's items are merged into the loaded map, which then becomes active
                // and is registered under currentFileName, so the active name points at the merged
                // map.
                if (itemCache!=cacheMap && cacheMap!=null)
                  itemCache.merge(cacheMap);

                cacheMap = itemCache;
                registerCache(currentFileName, cacheMap);
              }

              // getFileStreamPath resolves the name inside the app's private files directory; that
              // file is deleted in the background and the result is not used.
              File fileObj = getFileStreamPath(cacheFileName);
              String filePath = fileObj.getAbsolutePath();
              if (fileObj!=null && fileObj.exists())
              {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                  @Override
                  public void onComplete(boolean result) {
                  }
                });
                deleteTask.execute(filePath);
              }
              // Records in preferences that this cache name was consumed, then drops its registry
              // entry.
              AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);

              if (cacheFileName!=null && cacheFileName.length()>0)
              {
                if (cacheRegistry!=null)
                  cacheRegistry.remove(cacheFileName);
              }

              // The merge counts as a change, so the next saveIfChanged writes the merged data
              // under currentFileName.
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(cacheFileName);

              return;
            }
          }
          else if (cacheFileName.equals(currentFileName))
          {
            // Takes the map registered under this name, with preserveProgress set so the previous
            // active map's items are merged in.
            switchToFile(cacheFileName, true);

            if (cacheFileName.equals(pendingLoadName))
              pendingLoadName = "";

            lastChangeTime = System.currentTimeMillis();

            broadcastLoaded(cacheFileName);

            // Clearing it lets the same name be loaded again.
            loadingFileName = "";
          }
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
        // A cancel for any name other than loadingFileName is ignored.
        if (cacheFileName!=null && cacheFileName.equals(loadingFileName))
        {
          broadcastCancelled(cacheFileName);
          loadingFileName = "";
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mitatia.myapp.extra.MERGE_AND_DELETE", false);
        // Merge loads that find no file are only recorded with markNotFound; nothing is broadcast.
        if (mergeAndDelete)
        {
          // if it doesn't exist, it doesn't exist, just mark it as checked
          AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
          return;
        }
        // A missing file for the tracked load is reported as a bare ERROR and the name is freed
        // for another load.
        if (cacheFileName!=null && cacheFileName.equals(loadingFileName))
        {
          broadcastError();
          loadingFileName = "";
        }
        return;
      }
      if ("com.mitatia.myapp.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        final String cacheFileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");

        boolean mergeAndDelete = intent.getBooleanExtra("com.mitatia.myapp.extra.MERGE_AND_DELETE", false);
        // Merge loads that fail return at once, with no broadcast and loadingFileName left as it
        // is.
        if (mergeAndDelete)
        {
          return;
        }

        if (cacheFileName!=null && cacheFileName.equals(loadingFileName))
        {
          broadcastError();
          loadingFileName = "";
        }
        return;
      }
    }
  }

  /**
   * Stores notfound_<name> = true in the private AudioCacheService preferences; apply writes
   * asynchronously and returns at once. An empty or null name is ignored.
   */
  private static void markNotFound(Context context, String name) {
    if (name==null || name.length()==0)
      return;

    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs!=null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor!=null)
      {
        editor.putBoolean("notfound_" + name, true);
        editor.apply();
      }
    }
  }

}
