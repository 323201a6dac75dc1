package com.telronia.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The app started as Android starts it, and the page's side of Capacitor's bridge. */
final class Page {
    private static int callbacks;

    private Page() {
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, waiting on the app's other threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    static WebView web(ActivityController<MainActivity> app) {
        return app.get().getBridge().getWebView();
    }

    /** Calls the Telronia plugin as native-bridge.js does and returns Capacitor's answer. */
    static JSONObject call(ActivityController<MainActivity> app, String method, JSONObject options) throws Exception {
        String id = "t" + (++callbacks);
        ShadowWebView web = shadowOf(web(app));
        Object bridge = web.getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
                .put("type", "message").put("callbackId", id).put("pluginId", "Telronia")
                .put("methodName", method).put("options", options).toString());
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix) && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(prefix.length(), js.lastIndexOf(')')));
            }
        }
        assertNotNull("no answer to " + method, null);
        return null;
    }
}
