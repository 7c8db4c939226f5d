package com.mitatia.myapp;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/*
 * Action SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
 * in the map registered under that name, else in the one read from the file, and saves the file.
 *
 * Broadcasted, each with the extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...):
 *   SAVED     - the file records the download
 *   CANCELLED - the service was stopped before it saved the file
 *   ERROR     - the file could not be read or written
 */
public class AudioCacheUpdater extends CacheJobService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater", true);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    if (intent==null || !"com.mitatia.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
      return;

    final String fileName = intent.getStringExtra("com.mitatia.myapp.extra.AUDIO_CACHE_FILENAME");
    final String key      = intent.getStringExtra("com.mitatia.myapp.extra.KEY");
    final String path     = intent.getStringExtra("com.mitatia.myapp.extra.PATH");
    final File file = getFileStreamPath(fileName);
    try {
      AudioCacheMap fileCache = AudioCacheService.findCache(fileName);
      if (fileCache==null)
      {
        fileCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        fileCache.read(file);
      }
      if (stopped)
      {
        send(result("com.mitatia.myapp.AudioCacheUpdater.broadcast.CANCELLED", intent));
        return;
      }

      // Finished downloads are pinned, as in AudioCacheService.
      fileCache.setFilePath(key, path);
      fileCache.setPinned(key, true);
      fileCache.setStatus(key, CacheItem.Status.DOWNLOADED);
      fileCache.write(file);
      send(result("com.mitatia.myapp.AudioCacheUpdater.broadcast.SAVED", intent));
    } catch (IOException ex) {
      send(result("com.mitatia.myapp.AudioCacheUpdater.broadcast.ERROR", intent));
    }
  }
}
