package com.mitatia.myapp;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes the given files off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onComplete(boolean result);
  }

  private final Callback callback;

  public FileDeleteTask (Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground (String... paths) {
    boolean result = true;
    for (String path : paths)
      result &= new File(path).delete();
    return result;
  }

  @Override
  protected void onPostExecute (Boolean result) {
    callback.onComplete(result);
  }
}
