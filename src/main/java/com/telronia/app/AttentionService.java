/*
 * Keeps one server-sent-event connection open on a worker thread and reconnects with doubling
 * backoff. Each connection first runs a sync that loads the reveal delay, the unresolved items and
 * the working bots. Events are parsed on the worker, but every change to pending, notified,
 * working and idleStop is posted to the main looper, so those fields are only touched on the main
 * thread. Attention items wait in pending for the delay, then post as notifications tagged by id
 * under a group summary; resolved items cancel the wait or the shown notification. When no bot is
 * working and nothing is pending, the service stops itself after a grace period, or at once on the
 * first seeding sync.
 */
package com.telronia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service fed by the server's event stream: attention items post
 * after the reveal delay and resolve instantly; bot state drives the ongoing
 * connection notification, which stops itself once nothing is working.
 */
public class AttentionService extends Service {
  private static final String GROUP = "bots-needing-you";
  static final String CHANNEL_ALERTS = "attention";
  static final String CHANNEL_CONNECTION = "connection";
  /**
   * Item notifications all share id 2 and are told apart by their tag, the item id. The summary
   * and connection notifications are untagged.
   */
  static final int SUMMARY_NOTIFICATION = 3;
  static final int ITEM_NOTIFICATION = 2;
  static final int CONNECTION_NOTIFICATION = 1;
  private static final int MAX_BACKOFF_MS = 60000;
  /**
   * How long the service stays idle before stopping after a bot event or delivery leaves nothing
   * to do.
   */
  private static final long IDLE_GRACE_MS = 90000;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Maps an item id to its delivery runnable, which is posted with a delay on the main handler. An
   * entry means the item is still waiting to be revealed.
   */
  private final Map<String, Runnable> pending = new HashMap<>();
  /**
   * Ids that have been delivered, including ones skipped for lack of permission. These are never
   * scheduled again until they are resolved.
   */
  private final Set<String> notified = new HashSet<>();
  private volatile boolean running;
  /**
   * The live event connection, kept so onDestroy can disconnect it and unblock the worker's
   * readLine.
   */
  private volatile HttpURLConnection stream;
  private Thread worker;
  private Runnable idleStop;
  /**
   * Stays null until a sync supplies the working list. Until then, bot events are ignored and
   * checkIdle never stops the service.
   */
  private Set<String> working;
  /**
   * Default reveal delay of 12000 ms, replaced by the server's mobileDelayMs on each sync.
   */
  private long delayMs = 12000;

  @Override public IBinder onBind(Intent intent) { return null; }

  static boolean signedIn(Context context) {
    return TokenStore.read(context, BuildConfig.SERVER) != null;
  }

  static void start(Context context) {
    if (!signedIn(context)) return;
    // A start may be refused (e.g. from the background); ignore it.
    try {
      ContextCompat.startForegroundService(context, new Intent(context, AttentionService.class));
    } catch (RuntimeException ignored) {
    }
  }

  /** Stops the service and clears every notification. */
  static void stop(Context context) {
    context.stopService(new Intent(context, AttentionService.class));
    NotificationManagerCompat.from(context).cancelAll();
  }

  @Override public void onCreate() {
    super.onCreate();
    createChannels(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The service enters the foreground before the sign-in check, so a service started with
    // startForegroundService always calls startForeground, even when it stops right away. The
    // special-use type is only passed on Android 14 and later.
    ServiceCompat.startForeground(this, CONNECTION_NOTIFICATION, connectionNotification(),
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
    if (!signedIn(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Repeated start commands reuse the single worker thread.
    if (worker == null) {
      running = true;
      worker = new Thread(this::listen, "telronia-attention");
      worker.start();
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    running = false;
    HttpURLConnection current = stream;
    // Disconnecting makes the worker's blocked read fail, so the thread sees running as false and
    // exits. Removing the callbacks drops pending deliveries and any scheduled idle stop.
    if (current != null) current.disconnect();
    if (worker != null) worker.interrupt();
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private void listen() {
    // Retry waits double after each failure: 2, 4, 8, 16 and 32 seconds, then stay at 60.
    int backoff = 2000;
    while (running) {
      String base = BuildConfig.SERVER;
      String token = TokenStore.read(this, base);
      // A missing token means the user is signed out, so the service stops instead of retrying.
      if (token == null) { stopSelf(); return; }
      HttpURLConnection c = null;
      try {
        c = open(base + "/api/events", "GET", token);
        c.setRequestProperty("Accept", "text/event-stream");
        // If the stream is silent for 60 seconds, the read throws and the loop reconnects.
        c.setReadTimeout(60000);
        int code = c.getResponseCode();
        if (code == 401 || code == 403) { stopSelf(); return; }
        if (code != 200) throw new java.io.IOException("events " + code);
        stream = c;
        backoff = 2000;
        // If the sync throws, the connection counts as failed and goes through the backoff.
        sync(base, token); // catch up anything that arrived while offline
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder data = new StringBuilder();
        String line;
        while (running && (line = reader.readLine()) != null) {
          // Minimal event-stream parsing. A blank line ends an event, and only data: lines are
          // kept, joined by newlines. For example, "data: {\"a\":" then "data: 1}" then a blank
          // line hands "{\"a\":\n1}" to handle; other fields are dropped.
          if (line.isEmpty()) {
            if (data.length() > 0) handle(data.toString());
            data.setLength(0);
          } else if (line.startsWith("data:")) {
            if (data.length() > 0) data.append('\n');
            data.append(line.substring(5).trim());
          }
        }
      } catch (Exception e) {
        // fall through: backoff and reconnect
      } finally {
        stream = null;
        if (c != null) c.disconnect();
      }
      if (!running) return;
      try { Thread.sleep(backoff); } catch (InterruptedException e) { return; }
      backoff = Math.min(backoff * 2, MAX_BACKOFF_MS);
    }
  }

  private void handle(String data) {
    try {
      // Malformed JSON and unknown event types are silently ignored.
      JSONObject event = new JSONObject(data);
      String type = event.optString("type");
      if (type.equals("attention")) {
        JSONObject item = event.getJSONObject("item");
        // The lambda reads delayMs when it runs on the main thread, so it uses the latest synced
        // value.
        main.post(() -> schedule(item, delayMs));
      } else if (type.equals("bot")) {
        String botId = event.optString("botId");
        boolean isRunning = event.optBoolean("running");
        main.post(() -> {
          if (working == null || botId.isEmpty()) return;
          if (isRunning) working.add(botId); else working.remove(botId);
          checkIdle(false);
        });
      } else if (type.equals("attention_resolved")) {
        JSONArray ids = event.optJSONArray("ids");
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) {
          // Each id gets its own main-thread task; a missing ids array ends the handling of that
          // event.
          final String id = ids.getString(i);
          main.post(() -> resolve(id));
        }
      }
    } catch (Exception ignored) {
    }
  }

  /** Catch-up poll: the delay setting plus the current unresolved list. */
  private void sync(String base, String token) throws Exception {
    HttpURLConnection c = open(base + "/api/attention", "GET", token);
    try {
      if (c.getResponseCode() != 200) return;
      // The Date header is the server's clock, and the local clock is used only when the header is
      // absent.
      long serverNow = c.getDate() > 0 ? c.getDate() : System.currentTimeMillis();
      String body = read(c.getInputStream());
      JSONObject payload = new JSONObject(body);
      delayMs = payload.optLong("mobileDelayMs", delayMs);
      JSONArray workingArray = payload.optJSONArray("working");
      // Stays null when the server omits the working array, which leaves the current set
      // untouched.
      Set<String> working = null;
      if (workingArray != null) {
        working = new HashSet<>();
        for (int i = 0; i < workingArray.length(); i++) working.add(workingArray.getString(i));
      }
      JSONArray items = payload.optJSONArray("items");
      Set<String> live = new HashSet<>();
      if (items != null) {
        for (int i = 0; i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          live.add(item.getString("id"));
          // The delay counts from the item's creation, so only the remainder
          // is waited, measured in server time for skew safety.
          long remaining = Math.max(0,
              delayMs - (serverNow - item.optLong("createdAt", serverNow)));
          // For example, with a delay of 12000 ms and an item created 5000 ms before serverNow,
          // the item waits 7000 ms. An item created 20000 ms earlier gets 0 and posts at once. Ids
          // already pending or notified are skipped by schedule.
          main.post(() -> schedule(item, remaining));
        }
      }
      Set<String> finalWorking = working;
      main.post(() -> {
        // Resolve every known item the server no longer lists.
        Set<String> known = new HashSet<>(notified);
        // Known ids are the union of what was shown and what is still waiting, so both kinds get
        // resolved.
        known.addAll(pending.keySet());
        for (String id : known) if (!live.contains(id)) resolve(id);
        if (finalWorking != null) {
          // The first working list sets fromSync, so the idle stop fires immediately instead of
          // after the grace period.
          boolean seeded = this.working == null;
          this.working = finalWorking;
          checkIdle(seeded);
        }
      });
    } finally {
      c.disconnect();
    }
  }

  private void checkIdle(boolean fromSync) {
    // Any working bot or waiting item cancels a scheduled stop. A null set means nothing is known
    // yet, so the service stays up.
    if (working == null || !working.isEmpty() || !pending.isEmpty()) {
      if (idleStop != null) main.removeCallbacks(idleStop);
      idleStop = null;
      return;
    }
    // Idle: no bot is working and nothing is pending. A scheduled stop is
    // only restarted by the first sync, which stops at once.
    if (idleStop != null && !fromSync) return;
    if (idleStop != null) main.removeCallbacks(idleStop);
    final Runnable stopper = new Runnable() {
      public void run() {
        idleStop = null;
        // Conditions are checked again when the timer fires.
        if (working == null || !working.isEmpty() || !pending.isEmpty()) return;
        // Clearing running makes the worker exit after its read returns. stopSelf leads to
        // onDestroy, which disconnects the stream.
        running = false;
        ServiceCompat.stopForeground(AttentionService.this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
    };
    idleStop = stopper;
    main.postDelayed(stopper, fromSync ? 0 : IDLE_GRACE_MS);
  }

  /** Hold the item for the reveal delay unless it resolves first. */
  private void schedule(JSONObject item, long delay) {
    String id = item.optString("id");
    // An empty id or an id already waiting or shown is ignored, so repeats from events and syncs
    // do not double-post.
    if (id.isEmpty() || notified.contains(id) || pending.containsKey(id)) return;
    Runnable deliver = () -> {
      pending.remove(id);
      post(item);
      checkIdle(false); // idleness waits on pending notifications
    };
    pending.put(id, deliver);
    main.postDelayed(deliver, delay);
  }

  /** The item left the list — if the user never heard about it, nothing is shown. */
  private void resolve(String id) {
    // Only a removed pending entry shrinks pending, so only then can idleness change.
    Runnable deliver = pending.remove(id);
    if (deliver != null) main.removeCallbacks(deliver);
    notified.remove(id);
    if (deliver != null) checkIdle(false);
    NotificationManagerCompat manager = NotificationManagerCompat.from(this);
    manager.cancel(id, ITEM_NOTIFICATION);
    // The summary is recomputed with this id excluded, since the cancelled notification may still
    // be listed as active.
    updateSummary(this, null, id);
  }

  private void post(JSONObject item) {
    String id = item.optString("id");
    // The item is marked notified before the permission check. A declined permission therefore
    // still consumes it, and later syncs do not reschedule it.
    notified.add(id);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return; // permission declined: post nothing
    }
    String title = item.optString("title");
    String detail = item.optString("body");
    String text = detail.isEmpty() ? title : title + "\n" + detail;
    // The request code comes from the id, so different items normally get separate PendingIntents.
    // FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
    int requestCode = id.hashCode();
    // Tap opens the bot; swiping the notification away dismisses the item.
    PendingIntent open = PendingIntent.getActivity(this, requestCode,
        new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(ShellScript.APP_ORIGIN + "/bot/" + Uri.encode(item.optString("botId"))))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent dismiss = PendingIntent.getBroadcast(this, requestCode,
        new Intent(this, AttentionReceiver.class).setAction(AttentionReceiver.ACTION_DISMISS)
            .putExtra(AttentionReceiver.EXTRA_ID, id),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_telronia_mark)
            .setContentTitle(item.optString("botName", "Your bot"))
            .setContentText(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(item.optLong("createdAt", System.currentTimeMillis()))
            .setShowWhen(true)
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setContentIntent(open)
            .setDeleteIntent(dismiss);
    try {
      // An unparseable color string is ignored, and the notification keeps its default color.
      builder.setColor(Color.parseColor(item.optString("botColor", "#888888")));
    } catch (IllegalArgumentException ignored) {
    }
    // The summary counts the new id explicitly, because the child is not active yet when the
    // summary is updated.
    updateSummary(this, id, null);
    NotificationManagerCompat.from(this).notify(id, ITEM_NOTIFICATION, builder.build());
  }

  /**
   * Keeps the group summary in step with the item notifications: the active
   * ones plus the one being added, minus the one being removed. With none
   * left the summary is cancelled; it alerts only through its children.
   */
  static void updateSummary(Context context, String addedId, String removedId) {
    NotificationManager system = context.getSystemService(NotificationManager.class);
    Set<String> ids = new HashSet<>();
    for (StatusBarNotification status : system.getActiveNotifications()) {
      // Only tagged notifications with the item id are counted, which excludes the summary and the
      // connection notification.
      if (status.getId() == ITEM_NOTIFICATION && status.getTag() != null) ids.add(status.getTag());
    }
    if (addedId != null) ids.add(addedId);
    if (removedId != null) ids.remove(removedId);
    int count = ids.size();
    if (count == 0) {
      system.cancel(SUMMARY_NOTIFICATION);
      return;
    }
    PendingIntent open = PendingIntent.getActivity(context, SUMMARY_NOTIFICATION,
        new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE);
    // For example, two active items plus one being added gives "3 bots need you".
    String title = count == 1 ? "1 bot needs you" : count + " bots need you";
    NotificationManagerCompat.from(context).notify(SUMMARY_NOTIFICATION,
        new NotificationCompat.Builder(context, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_telronia_mark)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.InboxStyle().setSummaryText(title))
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentIntent(open)
            .build());
  }

  /**
   * An ongoing, silent, minimum-priority notification that keeps the service in the foreground;
   * tapping it opens the main screen.
   */
  private Notification connectionNotification() {
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_CONNECTION)
        .setSmallIcon(R.drawable.ic_telronia_mark)
        .setContentTitle("Your bots are working")
        .setContentText("You'll get a notification if one needs you")
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .setSilent(true)
        .setShowWhen(false)
        .setContentIntent(open)
        .build();
  }

  /** Channels must exist before anything posts. */
  static void createChannels(Context context) {
    // Notification channels exist only from Android 8, so older versions skip this.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel alerts = new NotificationChannel(CHANNEL_ALERTS, "Bots needing you",
        NotificationManager.IMPORTANCE_HIGH);
    alerts.setDescription("A bot asked a question, wants a plan approved, needs you to "
        + "take over its screen, or hit a locked vault.");
    NotificationChannel connection = new NotificationChannel(CHANNEL_CONNECTION, "Connection",
        NotificationManager.IMPORTANCE_MIN);
    connection.setDescription("Shown only while a bot is working, so it can reach you "
        + "when it needs you. You can hide it.");
    connection.setShowBadge(false);
    manager.createNotificationChannel(alerts);
    manager.createNotificationChannel(connection);
  }

  static HttpURLConnection open(String url, String method, String token) throws java.io.IOException {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    // Redirects are not followed, so a redirect comes back as a non-200 status and is treated as a
    // failure by the callers.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(15000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    // Header for the server's CSRF check.
    connection.setRequestProperty("X-Telronia-Csrf", "1");
    return connection;
  }

  private static String read(InputStream stream) throws java.io.IOException {
    try (InputStream input = stream) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      // Copying stops at end of stream or once 1048576 bytes are held. The last chunk can
      // overshoot by up to 8191 bytes; for example, reading 8192-byte chunks from a larger body
      // stops after exactly 1048576 bytes.
      while ((n = input.read(buffer)) > 0 && output.size() < 1048576) {
        output.write(buffer, 0, n);
      }
      // The collected bytes are decoded as UTF-8, and the try-with-resources closes the input
      // stream.
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }
}
