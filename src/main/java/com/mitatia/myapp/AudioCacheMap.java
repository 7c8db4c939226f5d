package com.mitatia.myapp;

import android.os.Environment;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * The audio cache's items by uri, bounded by the size it is built with. When a new item would pass
 * the bound, the least recently used item that is not pinned, queued or downloading leaves the map,
 * its file is deleted, and deleteListener is told.
 *
 * A cache file holds one JSON object, its items least recently used first:
 *   {"items":[{"uri":..., "filePath":..., "tempPath":..., "status":..., "progress":..., "pinned":...}]}
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDelete (String fromUri, String toPath, boolean result);
  }

  // Stands for "no map"; AudioCacheService replaces it before it writes anything.
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  StatusListener statusListener;
  DeleteListener deleteListener;

  private final int maxSize;
  // In access order, so the first entry is the least recently used.
  private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap (int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  // Cached audio lies under the public music directory, so no Context is needed.
  public String getDirectory() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
  }

  public synchronized boolean isTracked (String fromUri) {
    return items.containsKey(fromUri);
  }

  // True once the item's download finished, and while an ALREADY_IN_CACHE item stays READY and
  // pinned; a deleted item is READY and unpinned.
  public synchronized boolean isCached (String fromUri) {
    CacheItem item = items.get(fromUri);
    return (item!=null && (item.status==CacheItem.Status.DOWNLOADED || (item.status==CacheItem.Status.READY && item.pinned)));
  }

  public synchronized CacheItem getItem (String fromUri) {
    return items.get(fromUri);
  }

  // Where the uri's file lies: as recorded, else in getDirectory() under a name made from the uri.
  public synchronized String getFilePath (String fromUri) {
    CacheItem item = items.get(fromUri);
    return (item!=null) ? item.filePath : pathFor(fromUri);
  }

  public String createTempPath (String fromUri) {
    return getFilePath(fromUri) + ".tmp";
  }

  public synchronized void setTempPath (String fromUri, String tempPath) {
    item(fromUri).tempPath = tempPath;
  }

  public synchronized String getTempPath (String fromUri) {
    CacheItem item = items.get(fromUri);
    return (item!=null) ? item.tempPath : "";
  }

  public synchronized void setFilePath (String fromUri, String filePath) {
    item(fromUri).filePath = filePath;
  }

  public synchronized void setPinned (String fromUri, boolean pinned) {
    item(fromUri).pinned = pinned;
  }

  public synchronized void setProgress (String fromUri, int progress) {
    item(fromUri).progress = progress;
  }

  public void setProgress (String fromUri, int progress, CacheItem.Status status) {
    setProgress(fromUri, progress);
    setStatus(fromUri, status);
  }

  // The listener is told outside the lock.
  public void setStatus (String fromUri, CacheItem.Status status) {
    synchronized (this) {
      item(fromUri).status = status;
    }
    StatusListener listener = statusListener;
    if (listener!=null)
      listener.onStatusChanged(fromUri, status);
  }

  // The other map's items go into this one, replacing those of the same uri.
  public void merge (AudioCacheMap other) {
    List<Map.Entry<String,CacheItem>> otherItems;
    synchronized (other) {
      otherItems = new ArrayList<>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String,CacheItem> entry : otherItems)
        put(entry.getKey(), entry.getValue());
    }
  }

  synchronized void write (File file) throws IOException {
    try {
      JSONArray list = new JSONArray();
      for (Map.Entry<String,CacheItem> entry : items.entrySet())
      {
        CacheItem item = entry.getValue();
        list.put(new JSONObject()
            .put("uri", entry.getKey())
            .put("filePath", item.filePath)
            .put("tempPath", item.tempPath)
            .put("status", item.status.name())
            .put("progress", item.progress)
            .put("pinned", item.pinned));
      }
      try (OutputStream out = new FileOutputStream(file)) {
        out.write(new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8));
      }
    } catch (JSONException jex) {
      throw new IOException(jex);
    }
  }

  // Reads the items of a cache file into this map; FileNotFoundException when there is none.
  void read (File file) throws IOException {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1)
        content.write(buffer, 0, count);
    }
    try {
      JSONArray list = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
      synchronized (this) {
        for (int i = 0; i < list.length(); i++)
        {
          JSONObject entry = list.getJSONObject(i);
          CacheItem item = new CacheItem();
          item.filePath = entry.getString("filePath");
          item.tempPath = entry.getString("tempPath");
          item.status   = CacheItem.Status.valueOf(entry.getString("status"));
          item.progress = entry.getInt("progress");
          item.pinned   = entry.getBoolean("pinned");
          put(entry.getString("uri"), item);
        }
      }
    } catch (JSONException | IllegalArgumentException notACacheFile) {
      throw new IOException(notACacheFile);
    }
  }

  private String pathFor (String fromUri) {
    return new File(getDirectory(), UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
  }

  // The uri's item, made when it is not tracked yet.
  private CacheItem item (String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item==null)
    {
      item = new CacheItem();
      item.filePath = pathFor(fromUri);
      put(fromUri, item);
    }
    return item;
  }

  private void put (String fromUri, CacheItem item) {
    if (!items.containsKey(fromUri) && items.size()>=maxSize)
      evictLeastRecentlyUsed();
    items.put(fromUri, item);
  }

  private void evictLeastRecentlyUsed() {
    Iterator<Map.Entry<String,CacheItem>> iterator = items.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<String,CacheItem> entry = iterator.next();
      CacheItem item = entry.getValue();
      if (item.pinned || item.status==CacheItem.Status.QUEUED || item.status==CacheItem.Status.DOWNLOADING)
        continue;

      iterator.remove();
      File file = new File(item.filePath);
      boolean result = !file.exists() || file.delete();
      if (deleteListener!=null)
        deleteListener.onDelete(entry.getKey(), item.filePath, result);
      return;
    }
  }
}
