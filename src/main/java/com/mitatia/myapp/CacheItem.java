package com.mitatia.myapp;

/*
 * One track in the audio cache.
 */
public class CacheItem {

  public enum Status {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  String  filePath = "";
  String  tempPath = "";
  Status  status   = Status.READY;
  int     progress;
  boolean pinned;

  // The item of a cache that has no map.
  static CacheItem empty() {
    return new CacheItem();
  }
}
