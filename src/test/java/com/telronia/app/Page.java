package com.telronia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.telronia.stubs.SystemWebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The app started as Android starts it, and the page's side of Capacitor's bridge. */
final class Page {
    private static int callbacks;

    private Page() {
    }

    static ActivityController<MainActivity> launch() {
        // The launched window gets focus, as on a device.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        idle();
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, running what falls due. */
    static void later(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds, waiting on the app's other threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** The source of the preload registered in the app's WebView now, or null. */
    static String preload(ActivityController<MainActivity> app) {
        String source = null;
        for (SystemWebView.Script script : SystemWebView.scripts(web(app))) {
            if (script.source.contains("telroniaDesktop")) {
                assertNull("one preload at a time", source);
                source = script.source;
            }
        }
        return source;
    }

    /** The frame colour: the window's decor background. */
    static int frame(ActivityController<MainActivity> app) {
        return ((ColorDrawable) app.get().getWindow().getDecorView().getBackground()).getColor();
    }

    /** The message of a rejected call's answer. */
    static String rejection(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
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
        // One task at a time, so that no later script (a recreate's, say) hides the answer.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix) && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(prefix.length(), js.lastIndexOf(')')));
            }
        }
        assertNotNull("no answer to " + method, null);
        return null;
    }
}
