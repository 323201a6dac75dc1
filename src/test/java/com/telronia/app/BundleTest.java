/*
 * Robolectric tests of web bundle updates. publish writes a small two-file bundle into a temporary
 * folder and has the StubServer serve it with a version, build time, minimum shell, key id and
 * signing key. The app fetches it on its own or through the page's bundleCheck, bundleApply and
 * bundleReady plugin calls. BundleStore reports the running bundle, the one staged next, and which
 * versions are marked bad. The signing key is an EC private key read from a test resource,
 * matching the public key in BuildConfig. The tests cover switching in on arrival, watchdog
 * rollback, the timed background switch and each refusal.
 */
package com.telronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;

import com.telronia.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BundleTest {
    /**
     * Gives each published bundle its own folder, removed after the test.
     */
    @Rule public final TemporaryFolder folders = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private PrivateKey key;
    private ActivityController<MainActivity> app;

    @Before
    public void serve() throws Exception {
        server = new StubServer(BuildConfig.SERVER, "tok");
        // The resource holds base64 text, and the MIME decoder tolerates its line breaks.
        byte[] der = Base64.getMimeDecoder().decode(getClass().getResourceAsStream("/bundle-test-key.pk8.b64").readAllBytes());
        key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Writing the version into index.html makes each bundle's content differ. builtAt supplies
     * only the month and day of an ISO UTC timestamp, and the folder is returned so a test can
     * alter files after publishing.
     */
    private File publish(String version, String builtAt, int minShell, String keyId, PrivateKey signer) throws Exception {
        File folder = folders.newFolder();
        Files.write(new File(folder, "index.html").toPath(), ("<h1>" + version + "</h1>").getBytes(StandardCharsets.UTF_8));
        new File(folder, "js").mkdir();
        Files.write(new File(folder, "js/app.js").toPath(), "console.log(1);".getBytes(StandardCharsets.UTF_8));
        server.publish(folder, version, "2026-" + builtAt + "T00:00:00.000Z", minShell, keyId, signer);
        return folder;
    }

    /**
     * The combination the app accepts: minimum shell 1, the "telronia-test" key id and the
     * resource key.
     */
    private void publish(String version, String builtAt) throws Exception {
        publish(version, builtAt, 1, "telronia-test", key);
    }

    /**
     * Idling after the answer lets download work posted by the check finish before the data is
     * inspected.
     */
    private JSONObject check() throws Exception {
        JSONObject answer = Page.call(app, "bundleCheck", new JSONObject());
        Page.idle();
        return answer.getJSONObject("data");
    }

    /**
     * A refusal must report failed with the given message and leave nothing staged for the next
     * launch.
     */
    private void assertRefused(String error) throws Exception {
        JSONObject result = check();
        assertEquals("failed", result.getString("status"));
        assertEquals(error, result.getString("error"));
        assertNull(BundleStore.next(context));
    }

    /**
     * A single ACTION_DOWN at the origin, sent before each check the page makes.
     */
    private void touch() {
        app.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Launches with v1 switched in on arrival and confirmed by the page's bundle.ready. */
    private void launchConfirmedV1() throws Exception {
        publish("v1", "11-01");
        app = Page.launch();
        Page.waitUntil(() -> "v1".equals(BundleStore.running()));
        // Calling bundleReady confirms v1, so later tests have a known good bundle to fall back
        // to.
        Page.call(app, "bundleReady", new JSONObject());
    }

    private void relaunch() {
        // A full teardown, so the next launch picks its bundle afresh as a cold start does.
        app.pause().stop().destroy();
        app = Page.launch();
    }

    @Test
    public void aSignedBundleSwitchesInOnArrivalAndServesTheNextLaunch() throws Exception {
        // Published before launch, v2 switches in as it arrives. The bridge then serves files from
        // filesDir/bundles/v2 while the URL keeps the local origin, and the preload names the
        // bundle. A later check reports current.
        publish("v2", "12-01");
        app = Page.launch();
        Page.waitUntil(() -> "v2".equals(BundleStore.running()));
        Page.idle();
        assertEquals(new File(context.getFilesDir(), "bundles/v2").getAbsolutePath(),
                app.get().getBridge().getServerBasePath());
        assertEquals("http://telronia.localhost/", shadowOf(Page.web(app)).getLastLoadedUrl());
        assertTrue(Page.preload(app).contains("\"bundle\":\"v2\""));
        assertEquals("current", check().getString("status"));
    }

    @Test
    public void theWatchdogMarksABundleBadAfterTwoLaunchesWithoutReady() throws Exception {
        launchConfirmedV1();

        publish("v2", "12-01");
        relaunch();
        Page.waitUntil(() -> "v2".equals(BundleStore.running()));
        app.windowFocusChanged(true); // as Android gives the recreated window
        // Eleven seconds pass without the page's bundleReady.
        Page.later(Duration.ofSeconds(11));
        assertEquals("v2", BundleStore.running());
        relaunch();
        assertEquals("v2", BundleStore.running());
        Page.later(Duration.ofSeconds(11));
        assertEquals("v1", BundleStore.running());
        assertTrue(BundleStore.isBad(context, "v2"));
        assertRefused("v2 didn't start before");
    }

    @Test
    public void pageChecksAndAppliesAndTheBackgroundSwitchWaitsForAMinute() throws Exception {
        app = Page.launch();
        touch();
        publish("v2", "12-01");
        JSONObject result = check();
        assertEquals("downloaded", result.getString("status"));
        assertEquals("v2", result.getString("version"));
        assertNull(BundleStore.running());

        // An active call holds the switch off even after 61 s in the background.
        Page.call(app, "callActive", new JSONObject().put("active", true));
        app.pause().stop();
        Page.later(Duration.ofSeconds(61));
        assertNull(BundleStore.running());
        Page.call(app, "callActive", new JSONObject().put("active", false));
        // Off the root the background switch is also held; the next block returns to the root.
        Page.web(app).loadUrl("http://telronia.localhost/bot/b1");
        app.restart().resume();
        app.pause().stop();
        Page.later(Duration.ofSeconds(61));
        assertNull(BundleStore.running());
        Page.web(app).loadUrl("http://telronia.localhost/");
        app.restart().resume();
        app.pause().stop();
        Page.later(Duration.ofSeconds(59));
        assertNull(BundleStore.running());
        Page.later(Duration.ofSeconds(2));
        assertEquals("v2", BundleStore.running());

        app.restart().resume();
        MainActivity running = app.get();
        Page.call(app, "bundleApply", new JSONObject());
        Page.idle();
        // With nothing newer staged, bundleApply keeps the same activity instance instead of
        // recreating it.
        assertEquals(running, app.get());
        touch();
        publish("v3", "12-02");
        assertEquals("downloaded", check().getString("status"));
        assertEquals("v2", BundleStore.running());
        Page.call(app, "bundleApply", new JSONObject());
        Page.idle();
        assertEquals("v3", BundleStore.running());

        touch();
        // Same key and id, but a minimum shell of 2, which this app reports as ineligible while
        // still naming the version.
        publish("v4", "12-03", 2, "telronia-test", key);
        result = check();
        assertEquals("ineligible", result.getString("status"));
        assertEquals("v4", result.getString("version"));

        publish("v5", "12-04");
        app.pause().resume();
        Page.later(Duration.ofSeconds(1));
        // One second after the last check, a resume does not fetch again.
        assertNull(BundleStore.next(context));
        Page.later(Duration.ofMinutes(61));
        app.pause().resume();
        Page.waitUntil(() -> "v5".equals(BundleStore.next(context)));
    }

    @Test
    public void refusalsLeaveTheRunningBundleAlone() throws Exception {
        launchConfirmedV1();
        touch();

        // A fresh 256-bit EC key, so the signature cannot match the app's public key.
        KeyPairGenerator other = KeyPairGenerator.getInstance("EC");
        other.initialize(256);
        publish("v2", "12-01", 1, "telronia-test", other.generateKeyPair().getPrivate());
        assertRefused("the update isn't signed with Telronia's key");
        // The right key under a key id the app does not expect.
        publish("v2", "12-01", 1, "telronia-2026", key);
        assertRefused("the update names a different key");
        File folder = publish("v2", "12-01", 1, "telronia-test", key);
        // "console.log(2);" has the same 15 characters as the original, so only the hash differs;
        // the 16-character version below fails on size instead.
        Files.write(new File(folder, "js/app.js").toPath(), "console.log(2);".getBytes(StandardCharsets.UTF_8));
        assertRefused("js/app.js: hash doesn't match");
        Files.write(new File(folder, "js/app.js").toPath(), "console.log(22);".getBytes(StandardCharsets.UTF_8));
        assertRefused("js/app.js: larger than the manifest says");
        // An earlier build time than v1, which this app has already run.
        publish("v0", "10-01");
        assertRefused("v0 is older than what this app has run");
        assertEquals("v1", BundleStore.running());

        BundleStore.revoke(context, Collections.singletonList("telronia-test"));
        publish("v2", "12-01");
        assertRefused("the update is signed with a withdrawn key");
        relaunch();
        assertNull(BundleStore.running());
    }
}
