/*
 * The app's start on this machine: Robolectric plays Android and launches MainActivity as the
 * launcher does, with the server's stand-in (stubs/) running. The page signs in through the
 * plugin as it would, the service the app starts runs, and this prints what the app shows.
 */
package com.telronia.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.telronia.app.AttentionService;
import com.telronia.app.BuildConfig;
import com.telronia.app.MainActivity;
import com.telronia.stubs.StubServer;
import com.telronia.stubs.SystemWebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Runs the test below outside a test task through JUnitCore: failure traces go to stderr, and
     * the exit status is 0 only on success.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Drains the paused main looper about every 10 ms of real time, so callbacks posted by
     * background threads, such as replies from StubServer, run as they arrive; run(200) makes
     * about twenty passes.
     */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launch() throws Exception {
        // The token must match the one the page saves below, or every /api call gets a 401.
        StubServer server = new StubServer(BuildConfig.SERVER, "start-token");
        // The server's default is 12000 ms; 2000 keeps the 3-second idleFor below past it.
        server.setMobileDelayMs(2000);
        server.bot("b1", true);
        server.addItem(new JSONObject().put("id", "i1").put("botId", "b1").put("botName", "Scout")
                .put("title", "Approve the plan?").put("body", "Step 2 of 3"));
        Application context = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's request for this permission finds it already held.
        shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS");

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        run(200);
        WebView web = app.get().getBridge().getWebView();
        ShadowWebView shown = shadowOf(web);
        // The page is either handed as HTML data or loaded from a URL, and only one of these is
        // set.
        if (shown.getLastLoadData() != null) {
            System.out.println("shows: " + shown.getLastLoadData().data);
        } else {
            System.out.println("loads: " + shown.getLastLoadedUrl());
        }
        for (SystemWebView.Script script : SystemWebView.scripts(web)) {
            // The preload is the registered script that mentions telroniaDesktop.
            if (script.source.contains("telroniaDesktop")) {
                System.out.println("preload registered for " + script.origins);
            }
        }

        // The page signs in as its telroniaDesktop.saveToken does, over Capacitor's bridge.
        Object bridge = shown.getJavascriptInterface("androidBridge");
        // The JSON takes the form of a Capacitor plugin call: pluginId and methodName pick
        // Telronia.saveToken, and callbackId is an arbitrary id for the reply.
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("type", "message").put("callbackId", "1").put("pluginId", "Telronia")
                .put("methodName", "saveToken").put("options", new JSONObject().put("token", "start-token")).toString());
        run(500);
        // Robolectric records a started service without running it, so it is built and started
        // here by hand from the recorded intent, with flags 0 and start id 1.
        Intent started = shadowOf(context).getNextStartedService();
        if (started != null) {
            Robolectric.buildService(AttentionService.class, started).create().startCommand(0, 1);
            run(1000);
            // Moves the looper's clock 3 seconds ahead, past the 2000 ms delay set above, so work
            // the app scheduled after that delay runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Also closes any event streams the app still holds open.
        server.stop();
    }
}
