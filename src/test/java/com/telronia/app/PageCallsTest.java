/*
 * Robolectric tests of the plugin methods the page calls. Each test launches MainActivity in setup
 * and sends calls through Page.call, as the page's bridge script does. The Android side is then
 * read from shadows: recorded service starts and stops, started activities, DownloadManager
 * requests, MediaStore inserts, haptic feedback and the frame colour. safeName is called directly.
 */
package com.telronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.HapticFeedbackConstants;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class PageCallsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Page.launch();
    }

    /**
     * Options come as alternating key and value arguments; i + 1 is read for each key, so they
     * must be given in pairs.
     */
    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < options.length; i += 2) json.put((String) options[i], options[i + 1]);
        JSONObject answer = Page.call(app, method, json);
        // Idling after the answer lets main-thread work the call posted run before the assertions.
        Page.idle();
        return answer;
    }

    @Test
    public void callActiveRunsTheCallNotificationUntilTheActivityFinishes() throws Exception {
        call("callActive", "active", true, "bot", "Scout");
        assertTrue(TelroniaPlugin.onCall);
        Intent started = shadowOf(context).getNextStartedService();
        // As with any service start here, it is built from the recorded intent to read its
        // foreground notification.
        Notification call = shadowOf(Robolectric.buildService(CallService.class, started).create()
                .startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("On a call with Scout", call.extras.getString(Notification.EXTRA_TITLE));

        call("callActive", "active", false);
        assertFalse(TelroniaPlugin.onCall);
        assertEquals(CallService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());

        call("callActive", "active", true, "bot", "Scout");
        // The stop must follow from the activity finishing, without a callActive false.
        app.get().finish();
        app.destroy();
        assertEquals(CallService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openExternalOpensOnlyWebLinksInACustomTab() throws Exception {
        assertTrue(call("openExternal", "url", "HTTPS://example.com/docs").getBoolean("success"));
        Intent tab = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("HTTPS://example.com/docs"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(MainActivity.background, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));

        for (String url : new String[] {"javascript:alert(1)", "example.com/docs"}) {
            assertEquals("Only http and https links can be opened.", Page.rejection(call("openExternal", "url", url)));
        }
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void downloadQueuesOnlyTheServersFilePreviews() throws Exception {
        String link = BuildConfig.SERVER + "/api/file-preview/42?v=1";
        assertTrue(call("download", "url", link, "name", "../Q3 report.pdf", "mime", "application/pdf; v=2")
                .getBoolean("success"));
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(Uri.parse(link), request.getUri());
        assertEquals("_Q3 report.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        // The file lands in the app's own subfolder of Download, under the sanitized name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Telronia/_Q3 report.pdf"));

        for (String url : new String[] {"https://elsewhere.example/api/file-preview/42",
                BuildConfig.SERVER.replace("https:", "http:") + "/api/file-preview/42", BuildConfig.SERVER + "/api/other/42"}) {
            assertEquals("That isn't a Telronia file link.", Page.rejection(call("download", "url", url)));
        }
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void saveFileWritesDownloadsAndRefusesBadOrHugeFiles() throws Exception {
        byte[] bytes = "plan.txt contents".getBytes();
        assertTrue(call("saveFile", "name", ".plan.txt", "mime", "text/plain",
                "base64", Base64.encodeToString(bytes, Base64.DEFAULT)).getBoolean("success"));
        ShadowContentResolver media = shadowOf(context.getContentResolver());
        ShadowContentResolver.InsertStatement row = media.getInsertStatements().get(0);
        try (android.database.Cursor saved = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            saved.moveToFirst();
            Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.getLong(saved.getColumnIndexOrThrow("_id")));
            assertArrayEquals(bytes, context.getContentResolver().openInputStream(uri).readAllBytes());
        }
        assertEquals("plan.txt", row.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", row.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/Telronia", row.getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));

        assertEquals("That file couldn't be read.", Page.rejection(call("saveFile", "name", "a", "base64", "not base64")));
        // 25 × 1024 × 1024 + 1 = 26,214,401 bytes, one byte past 25 MiB.
        byte[] huge = new byte[25 * 1024 * 1024 + 1];
        assertEquals("That file is too big to save this way.",
                Page.rejection(call("saveFile", "name", "a", "base64", Base64.encodeToString(huge, Base64.NO_WRAP))));
        assertEquals(1, media.getInsertStatements().size());
    }

    @Test
    public void hapticGivesEachKindsFeedback() throws Exception {
        // Both "light" and "heavy" map to KEYBOARD_TAP.
        Object[][] kinds = {{"light", HapticFeedbackConstants.KEYBOARD_TAP}, {"medium", HapticFeedbackConstants.LONG_PRESS},
                {"success", HapticFeedbackConstants.CONFIRM}, {"warning", HapticFeedbackConstants.REJECT},
                {"select", HapticFeedbackConstants.CLOCK_TICK}, {"heavy", HapticFeedbackConstants.KEYBOARD_TAP}};
        for (Object[] kind : kinds) {
            // Another feedback first, so that each kind is seen to set its own.
            call("haptic", "kind", HapticFeedbackConstants.CLOCK_TICK == (int) kind[1] ? "select" : "medium");
            call("haptic", "kind", kind[0]);
            assertEquals(Arrays.toString(kind), kind[1], shadowOf(Page.web(app)).lastHapticFeedbackPerformed());
        }
    }

    @Test
    public void setThemeAndPageLoadsPaintTheFrame() throws Exception {
        android.webkit.WebView web = Page.web(app);
        web.getWebViewClient().onPageStarted(web, web.getUrl(), null);
        web.getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals(MainActivity.DARK_BACKGROUND, Page.frame(app));

        call("setTheme", "theme", "light");
        assertEquals(MainActivity.LIGHT_BACKGROUND, Page.frame(app));
        Configuration night = new Configuration(app.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        app.configurationChange(night);
        Page.idle();
        assertEquals(MainActivity.LIGHT_BACKGROUND, Page.frame(app));

        call("setTheme", "theme", "sepia");
        assertEquals(MainActivity.DARK_BACKGROUND, Page.frame(app));
    }

    @Test
    public void safeNameKeepsNamesInsideOneFolder() {
        assertEquals("_a_b.txt", TelroniaPlugin.safeName("../a/b.txt"));
        assertEquals("a_b_c", TelroniaPlugin.safeName("a\\:b\n<c"));
        assertEquals("env", TelroniaPlugin.safeName(" ..env"));
        assertEquals("download", TelroniaPlugin.safeName(". ."));
        assertEquals("download", TelroniaPlugin.safeName(null));
        String cut = TelroniaPlugin.safeName("x".repeat(200) + ".pdf");
        assertEquals("x".repeat(116) + ".pdf", cut);
        assertEquals("y".repeat(120), TelroniaPlugin.safeName("y".repeat(150) + ".longextension"));
    }
}
