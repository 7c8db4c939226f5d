package com.mitatia.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/*
 * A background job of the audio cache: each start intent is handled on the worker thread, and the
 * outcome is reported by a local broadcast that carries the extras the job was started with.
 */
public abstract class CacheJobService extends IntentService {

  // Set when the service is stopped, so a job still running ends as cancelled.
  volatile boolean stopped;

  private final boolean foreground;

  // A foreground job is started with startForegroundService, so it must call startForeground promptly.
  CacheJobService (String name, boolean foreground) {
    super(name);
    this.foreground = foreground;
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    if (foreground)
      startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
          .setContentTitle(getString(R.string.status_saving_cache))
          .setSmallIcon(android.R.drawable.stat_notify_sync)
          .build());
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }

  final Intent result (String action, Intent started) {
    Intent broadcast = new Intent(action);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(started);
    return broadcast;
  }

  final void send (Intent broadcast) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
