/*
 * Handles the delete intent of an attention notification. Given an item id and a stored token, it
 * POSTs an empty JSON object to that item's dismiss endpoint on a background thread and ignores
 * any failure.
 */
package com.telronia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;

/** Dismisses an attention item on the server when its notification is swiped away. */
public class AttentionReceiver extends BroadcastReceiver {
  static final String ACTION_DISMISS = "com.telronia.app.ATTENTION_DISMISS";
  static final String EXTRA_ID = "id";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!ACTION_DISMISS.equals(intent.getAction())) return;
    String id = intent.getStringExtra(EXTRA_ID);
    String base = BuildConfig.SERVER;
    String token = TokenStore.read(context, base);
    if (id == null || token == null) return;
    // goAsync keeps the broadcast alive after onReceive returns, so the request can run off the
    // main thread. The finally block calls finish on success and on failure.
    PendingResult result = goAsync();
    new Thread(() -> {
      HttpURLConnection c = null;
      try {
        c = AttentionService.open(base + "/api/attention/" + Uri.encode(id) + "/dismiss", "POST", token);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write("{}".getBytes());
        // Reading the status sends the request and waits for the reply; the status itself is not
        // used.
        c.getResponseCode();
      } catch (Exception ignored) {
      } finally {
        if (c != null) c.disconnect();
        result.finish();
      }
    }).start();
  }
}
