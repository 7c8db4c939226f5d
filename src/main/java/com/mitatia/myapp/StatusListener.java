package com.mitatia.myapp;

/*
 * Told when the status of a cached item changes.
 */
public interface StatusListener {
  void onStatusChanged (String fromUri, CacheItem.Status status);
}
