/*
 * Robolectric tests of AttentionService against a StubServer. Each test signs in by storing a
 * token, launches MainActivity, takes the service start the app recorded, and drives that service
 * through create and startCommand. The stub's mobile delay, item list and per-bot working flags
 * decide what gets posted. The item and summary helpers read the results back from the shadow
 * NotificationManager. Real waits (settle, Page.waitUntil) let the service's worker thread deliver
 * stream events, while Page.later advances only virtual looper time to pass the delay and the stop
 * timeouts.
 */
package com.telronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.telronia.stubs.StubServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AttentionTest {
    /**
     * Given to the stub as its mobile delay; tests advance DELAY + 1000 ms of looper time to be
     * sure an item's delay has passed.
     */
    private static final long DELAY = 5000;
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(context.getSystemService(NotificationManager.class));
    private StubServer server;
    private ActivityController<MainActivity> app;
    private ServiceController<AttentionService> service;

    @Before
    public void serve() throws Exception {
        // The stub accepts only the token "tok"; startSignedIn("revoked") relies on any other
        // token being refused.
        server = new StubServer(BuildConfig.SERVER, "tok");
        server.setMobileDelayMs(DELAY);
        // With b1 marked working from the start, the service has a reason to stay running once it
        // connects.
        server.bot("b1", true);
        // Without this grant the service's notifications would not be posted where the assertions
        // look for them.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        // Ending the streams first lets the service's worker return from its read.
        server.stop();
        // The service is null when a test fails before startSignedIn builds it.
        if (service != null) service.destroy();
    }

    /** Signs in, starts the app, and runs the service the app started until its stream is open. */
    private void startSignedIn(String token) throws Exception {
        // The token must be stored before launch, so the activity finds a signed-in session and
        // starts the service.
        TokenStore.write(context, BuildConfig.SERVER, token);
        app = Page.launch();
        // Robolectric records a started service instead of running it, so the test checks the
        // recorded intent and builds the service from it.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(AttentionService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(AttentionService.class, started).create().startCommand(0, 1);
        // Only the accepted token opens a stream; for a refused one the caller waits for the
        // service to stop itself instead.
        if (token.equals("tok")) {
            Page.waitUntil(() -> server.listeners() == 1);
            settle(); // the catch-up poll
        }
    }

    /**
     * botName is "Bot " + botId, so item("i1", "b1") yields the title "Bot b1" checked after the
     * delay.
     */
    private static JSONObject item(String id, String botId) throws Exception {
        return new JSONObject().put("id", id).put("title", "Approve the plan?").put("body", "Step 2 of 3")
                .put("botId", botId).put("botName", "Bot " + botId).put("botColor", "#336699");
    }

    /**
     * Items are posted with their id as the tag under the shared ITEM_NOTIFICATION id, so each is
     * looked up by both.
     */
    private Notification item(String id) {
        return notifications.getNotification(id, AttentionService.ITEM_NOTIFICATION);
    }

    private String summary() {
        Notification summary = notifications.getNotification(AttentionService.SUMMARY_NOTIFICATION);
        // Null when no summary is posted; otherwise its title, such as "2 bots need you".
        return summary == null ? null : summary.extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Waits about 300 ms of wall-clock time while idling the main looper, so stream events from
     * the worker thread land before the next assertion.
     */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        Page.waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void itemsPostAfterTheDelayOnceAndResolvedOnesGo() throws Exception {
        server.addItem(item("i1", "b1"));
        startSignedIn("tok");
        assertEquals("Your bots are working", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        server.addItem(item("i2", "b2"));
        server.addItem(item("i3", "b3"));
        settle();
        server.resolve("i3");
        settle();
        // Inside the delay nothing is posted yet, even for the item that existed before the stream
        // opened.
        assertNull(item("i1"));
        assertNull(item("i2"));

        Page.later(Duration.ofMillis(DELAY + 1000));
        assertEquals("Bot b1", item("i1").extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(item("i2"));
        assertNull(item("i3"));
        assertEquals("2 bots need you", summary());
        assertEquals(4, notifications.size()); // with the summary and the connection

        server.resolve("i1");
        // Resolving on the server removes the posted item, and the summary drops to the singular
        // wording.
        Page.waitUntil(() -> item("i1") == null);
        assertEquals("1 bot needs you", summary());
    }

    @Test
    public void theServiceStaysWhileABotWorksAndStopsWhenNoneDoesOrOn401() throws Exception {
        startSignedIn("tok");
        server.bot("b1", false);
        settle();
        Page.later(Duration.ofMillis(30_000));
        server.bot("b2", true);
        settle();
        Page.later(Duration.ofMillis(90_000));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        server.bot("b2", false);
        settle();
        Page.later(Duration.ofMillis(90_000));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Tears down the first server and service mid-test, so the second half starts from a fresh
        // stub.
        stop();

        server = new StubServer(BuildConfig.SERVER, "tok");
        startSignedIn("revoked");
        Page.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // Zero listeners shows the refused service never held a stream open.
        assertEquals(0, server.listeners());
    }

    @Test
    public void swipeDismissesOnTheServerAndTapOpensTheBot() throws Exception {
        startSignedIn("tok");
        server.addItem(item("i1", "b1"));
        settle();
        Page.later(Duration.ofMillis(DELAY + 1000));
        Notification shown = item("i1");

        // Sending the delete intent stands in for a swipe; the wait requires both the server's
        // item list and the notification to empty.
        shown.deleteIntent.send();
        Page.waitUntil(() -> server.itemIds().isEmpty() && item("i1") == null);

        // The saved intent behind the content intent is what a tap delivers to the running app.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        String routed = "history.replaceState(null,'','/bot/b1');dispatchEvent(new PopStateEvent('popstate'));";
        // With data pointing at a different path, the app must not run the routing script.
        app.newIntent(new Intent(open).setData(Uri.parse("http://telronia.localhost/bot/a/b")));
        assertFalse(routed.equals(shadowOf(Page.web(app)).getLastEvaluatedJavascript()));
        app.newIntent(open);
        // Delivered unchanged, the intent routes the running page in place with replaceState and a
        // popstate event.
        assertEquals(routed, shadowOf(Page.web(app)).getLastEvaluatedJavascript());

        // A cold start with the same intent loads the bot's page directly instead of routing a
        // page that is already open.
        ActivityController<MainActivity> booted = Robolectric.buildActivity(MainActivity.class, open).setup();
        Page.idle();
        assertEquals("http://telronia.localhost/bot/b1", shadowOf(Page.web(booted)).getLastLoadedUrl());
    }
}
