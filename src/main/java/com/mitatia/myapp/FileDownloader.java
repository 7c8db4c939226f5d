package com.mitatia.myapp;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Downloads FROM_URI to TO_PATH, through a temp file beside it, so that a failed or cancelled
 * download leaves no partial file there.
 *
 * Extras: FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, and whatever the caller wants back
 *
 * Broadcasted, each with the extras it was started with:
 *   DOWNLOADING - the download has started
 *   PROGRESS    - PROGRESS_BYTES of TOTAL_BYTES are written (TOTAL_BYTES is -1 when unknown)
 *   DOWNLOADED  - the file lies at TO_PATH
 *   CANCELLED   - the service was stopped before the download finished
 *   ERROR       - an HTTP error, an unacceptable content type or an I/O error, in ERROR_MESSAGE
 */
public class FileDownloader extends CacheJobService {

  public FileDownloader() {
    super("FileDownloader", false);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    if (intent==null)
      return;

    final String fromUri = intent.getStringExtra("com.mitatia.myapp.extra.FROM_URI");
    final String toPath  = intent.getStringExtra("com.mitatia.myapp.extra.TO_PATH");
    final String accept  = intent.getStringExtra("com.mitatia.myapp.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mitatia.myapp.extra.UNACCEPTABLE_MIME_TYPES");

    send(result("com.mitatia.myapp.FileDownloader.broadcast.DOWNLOADING", intent));

    final File tempFile = new File(toPath + ".tmp");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      if (accept!=null)
        connection.setRequestProperty("Accept", accept);

      int code = connection.getResponseCode();
      if (code >= 400)
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

      // "text/html; charset=utf-8" is text/html
      String contentType = connection.getContentType();
      if (contentType!=null && unacceptable!=null)
      {
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (unacceptable.contains(mimeType))
          throw new IOException("Unacceptable content type " + mimeType);
      }

      long totalBytes = connection.getContentLength();
      long bytesCopied = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
        byte[] buffer = new byte[65536];
        int count;
        while (!stopped && (count = in.read(buffer)) != -1)
        {
          out.write(buffer, 0, count);
          bytesCopied += count;
          send(result("com.mitatia.myapp.FileDownloader.broadcast.PROGRESS", intent)
              .putExtra("com.mitatia.myapp.extra.PROGRESS_BYTES", bytesCopied)
              .putExtra("com.mitatia.myapp.extra.TOTAL_BYTES", totalBytes));
        }
      }

      if (stopped)
      {
        tempFile.delete();
        send(result("com.mitatia.myapp.FileDownloader.broadcast.CANCELLED", intent));
        return;
      }
      if (!tempFile.renameTo(new File(toPath)))
        throw new IOException("Unable to move " + tempFile + " to " + toPath);

      send(result("com.mitatia.myapp.FileDownloader.broadcast.DOWNLOADED", intent));
    } catch (IOException ex) {
      tempFile.delete();
      send(result("com.mitatia.myapp.FileDownloader.broadcast.ERROR", intent)
          .putExtra("com.mitatia.myapp.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
    } finally {
      if (connection!=null)
        connection.disconnect();
    }
  }
}
