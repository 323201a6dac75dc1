/*
 * Robolectric checks of a cold launch. The app loads its local origin, registers the plugin and
 * adds exactly one preload limited to that origin. The frame colour and text zoom follow the
 * system theme and font scale. Without document-start script support, a notice page is loaded and
 * no scripts are added.
 */
package com.telronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telronia.stubs.SystemWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheAppWithPluginAndPreload() {
        ActivityController<MainActivity> app = Page.launch();
        assertEquals("http://telronia.localhost/", shadowOf(Page.web(app)).getLastLoadedUrl());
        assertNotNull(app.get().getBridge().getPlugin("Telronia"));
        // Counts the preload scripts whose allowed origins are exactly the app's local origin, so
        // one added twice or opened to more origins fails.
        long preloads = SystemWebView.scripts(Page.web(app)).stream()
                .filter(s -> s.source.contains("window, 'telroniaDesktop'")
                        && s.origins.contains("http://telronia.localhost") && s.origins.size() == 1)
                .count();
        assertEquals(1, preloads);
    }

    @Test
    public void frameFollowsTheSystemThemeAndZoomFollowsFontScale() {
        ActivityController<MainActivity> app = Page.launch();
        assertEquals(MainActivity.LIGHT_BACKGROUND, Page.frame(app));
        // The default font scale gives a zoom of 115; a scale of 1.3 gives 150, and a scale of 2
        // gives 200.
        assertEquals(115, Page.web(app).getSettings().getTextZoom());
        app.destroy();

        // The +night qualifier switches to the dark theme, and the relaunched activity's frame
        // follows it.
        RuntimeEnvironment.setQualifiers("+night");
        RuntimeEnvironment.setFontScale(1.3f);
        app = Page.launch();
        assertEquals(MainActivity.DARK_BACKGROUND, Page.frame(app));
        assertEquals(150, Page.web(app).getSettings().getTextZoom());
        app.destroy();

        RuntimeEnvironment.setFontScale(2f);
        assertEquals(200, Page.web(Page.launch()).getSettings().getTextZoom());
    }

    @Test
    public void withoutDocumentStartScriptsTheNoticeShows() {
        // A static switch on the WebView stub; it is restored right after launch so later tests
        // are not affected.
        SystemWebView.documentStartScripts = false;
        ActivityController<MainActivity> app = Page.launch();
        SystemWebView.documentStartScripts = true;
        assertTrue(shadowOf(Page.web(app)).getLastLoadData().data.contains("Update Android System WebView"));
        assertTrue(SystemWebView.scripts(Page.web(app)).isEmpty());
    }
}
