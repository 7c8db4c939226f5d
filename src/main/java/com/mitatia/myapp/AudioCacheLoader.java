package com.mitatia.myapp;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads the cache file FILENAME from the app's files into a new cache map and registers it under
 * that name (AudioCacheService.registerCache). MERGE_AND_DELETE, when a caller asks for a
 * merge-and-delete load, comes back with the result.
 *
 * Broadcasted, each with FILENAME and MERGE_AND_DELETE:
 *   LOADED         - the map is registered
 *   FILE_NOT_FOUND - there is no such file
 *   CANCELLED      - the service was stopped before the map was registered
 *   ERROR          - the file could not be read, or is not a cache file
 */
public class AudioCacheLoader extends CacheJobService {

  public AudioCacheLoader() {
    super("AudioCacheLoader", false);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    if (intent==null)
      return;

    final String fileName = intent.getStringExtra("com.mitatia.myapp.extra.FILENAME");

    final AudioCacheMap fileCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    try {
      fileCache.read(getFileStreamPath(fileName));
    } catch (FileNotFoundException nfex) {
      send(result("com.mitatia.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent));
      return;
    } catch (IOException ex) {
      send(result("com.mitatia.myapp.AudioCacheLoader.broadcast.ERROR", intent));
      return;
    }

    if (stopped)
    {
      send(result("com.mitatia.myapp.AudioCacheLoader.broadcast.CANCELLED", intent));
      return;
    }
    AudioCacheService.registerCache(fileName, fileCache);
    send(result("com.mitatia.myapp.AudioCacheLoader.broadcast.LOADED", intent));
  }
}
