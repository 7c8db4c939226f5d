package com.mitatia.myapp;

import android.content.Intent;

import java.io.IOException;

/*
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to that file in the
 * app's files.
 *
 * Broadcasted, each with FILENAME:
 *   SAVED     - the file is written
 *   CANCELLED - the service was stopped before it wrote the file
 *   ERROR     - no map is registered under the name, or the write failed
 */
public class AudioCacheSaver extends CacheJobService {

  public AudioCacheSaver() {
    super("AudioCacheSaver", true);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    if (intent==null)
      return;

    final String fileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");
    final AudioCacheMap fileCache = AudioCacheService.findCache(fileName);
    if (stopped)
    {
      send(result("com.mitatia.myapp.AudioCacheSaver.broadcast.CANCELLED", intent));
      return;
    }
    if (fileCache==null)
    {
      send(result("com.mitatia.myapp.AudioCacheSaver.broadcast.ERROR", intent));
      return;
    }

    try {
      fileCache.write(getFileStreamPath(fileName));
      send(result("com.mitatia.myapp.AudioCacheSaver.broadcast.SAVED", intent));
    } catch (IOException ex) {
      send(result("com.mitatia.myapp.AudioCacheSaver.broadcast.ERROR", intent));
    }
  }
}
