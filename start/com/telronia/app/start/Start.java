/*
 * The app's start on this machine: Robolectric plays Android and launches MainActivity as the
 * launcher does, then this prints what the app shows.
 */
package com.telronia.app.start;

import android.webkit.WebView;

import com.telronia.app.MainActivity;
import com.telronia.stubs.SystemWebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        WebView web = app.get().getBridge().getWebView();
        ShadowWebView shown = shadowOf(web);
        if (shown.getLastLoadData() != null) {
            System.out.println("shows: " + shown.getLastLoadData().data);
        } else {
            System.out.println("loads: " + shown.getLastLoadedUrl());
        }
        for (SystemWebView.Script script : SystemWebView.scripts(web)) {
            if (script.source.contains("telroniaDesktop")) {
                System.out.println("preload registered for " + script.origins);
            }
        }
    }
}
