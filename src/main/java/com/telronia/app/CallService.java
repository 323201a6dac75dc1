/*
 * Keeps the process in the foreground for the length of a voice call. `start` sends the bot's name
 * in an extra, and `onStartCommand` reads it back to title the notification. `onStartCommand`
 * creates the channel when the platform needs one, builds a tap target that returns to
 * `MainActivity`, and promotes the service with the microphone type where that exists. If the
 * system refuses to start or promote the service, the call goes on without it. `stop` ends the
 * service.
 */
package com.telronia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs as a foreground service during a voice call, holding a low-importance
 * ongoing notification that leads back to the app.
 */
public class CallService extends Service {

    static final String CHANNEL_CALL = "call";
    /**
     * Used both as the foreground notification id and as the request code of its `PendingIntent`.
     */
    static final int CALL_NOTIFICATION = 4;
    static final String EXTRA_BOT = "bot";

    static void start(Context context, String botName) {
        try {
            // Callers may run in the background, where the system can refuse a foreground-service
            // start by throwing, so the failure is caught below.
            ContextCompat.startForegroundService(
                context, new Intent(context, CallService.class).putExtra(EXTRA_BOT, botName));
        } catch (RuntimeException ignored) {
            // The start was refused; carry on without the service.
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound, so there is no binder to hand out.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, so the title falls back to plain "On a call" when no bot name
        // arrives.
        String bot = intent == null ? null : intent.getStringExtra(EXTRA_BOT);
        // Channels exist only from API 26. This runs on every start, and re-creating an existing
        // channel id keeps the user's own settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_CALL, "Voice calls", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while you're on a voice call with a bot.");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // `SINGLE_TOP` brings back an existing `MainActivity` instead of stacking a new one.
        // `NEW_TASK` is set because the intent starts outside any activity.
        PendingIntent openApp = PendingIntent.getActivity(
            this,
            CALL_NOTIFICATION,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE
        );
        // The microphone service type from API 30 on.
        try {
            ServiceCompat.startForeground(
                this,
                CALL_NOTIFICATION,
                new NotificationCompat.Builder(this, CHANNEL_CALL)
                    .setSmallIcon(R.drawable.ic_telronia_mark)
                    .setContentTitle(bot != null && !bot.isEmpty() ? "On a call with " + bot : "On a call")
                    .setContentText("Tap to return to the call")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .setSilent(true)
                    .setContentIntent(openApp)
                    .build(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : 0
            );
        } catch (RuntimeException ignored) {
            // Foreground promotion was refused; stop the service.
            stopSelf();
        }
        // If the process is killed, the call is gone too, so the system should not recreate the
        // service.
        return START_NOT_STICKY;
    }
}
