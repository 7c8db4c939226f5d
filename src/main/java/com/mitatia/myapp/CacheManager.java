/*
 * Gives bound clients one set of calls, most of them keyed by a track's source uri, for starting
 * or queueing downloads, deleting cached files, and reading or changing the cache items that track
 * those uris.
 */
package com.mitatia.myapp;

import android.app.PendingIntent;

/*
 * The calls that the audio cache offers its bound clients.
 */
public interface CacheManager {
  boolean download(String fromUri);
  boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent intentPlay);
  boolean deleteCachedFile(String fromUri);
  String getCacheDirectory();
  CacheItem getItem(String fromUri);
  boolean isTracked(String fromUri);
  boolean isCached(String fromUri);
  void setPinned(String fromUri, boolean pinned);
  void setProgress(String fromUri, int progress);
  void setStatus(String path, CacheItem.Status status);
  void setProgressStatus(String path, int percent, CacheItem.Status status);
  String getFilePath(String fromUri);
  String getTempPath(String fromUri);
}
