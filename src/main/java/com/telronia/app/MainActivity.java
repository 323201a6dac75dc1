/*
 * Hosts the Capacitor WebView that serves the app's local pages and keeps the window frame, back
 * navigation, notification links and bundle updates in step with them. onCreate chooses the bundle
 * and registers the plugin before super.onCreate builds the bridge, then wires listeners that need
 * it. The frame color starts from the OS theme, then follows the page's reported theme, or turns
 * dark when a page reports none; it is kept in the static background so the plugin can match it. A
 * downloaded bundle is swapped in with recreate, either on arrival before any user input, or after
 * a minute in the background; both paths wait out calls and pages other than home.
 */
package com.telronia.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;
import com.getcapacitor.WebViewListener;

import java.io.File;

public class MainActivity extends BridgeActivity {
    // Frame colors for light and dark pages.
    static final int LIGHT_BACKGROUND = Color.WHITE;
    static final int DARK_BACKGROUND = Color.parseColor("#0f0f10");
    /**
     * Serves as both the delay before the background check and the minimum time stopped before a
     * bundle switch.
     */
    private static final long SWITCH_AFTER_MS = 60_000;
    // Base text zoom in percent, scaled by the system font size.
    private static final int TEXT_ZOOM = 115;
    /**
     * Static so TelroniaPlugin can read it for the Custom Tab toolbar; holds whichever frame
     * applyFrame last set, starting dark.
     */
    static int background = DARK_BACKGROUND;
    /**
     * Cleared when each page starts and set by pageTheme, so onPageLoaded can tell whether this
     * page reported a theme.
     */
    private boolean pageThemed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance so onStart can cancel exactly the callback onStop posted.
     */
    private final Runnable switchLater = this::switchInBackground;
    private boolean stopped;
    private long stoppedAt;
    /**
     * Set by any touch or key event and never cleared, so after the first input a new bundle waits
     * for the background path.
     */
    private boolean touched;
    /**
     * Lets onNewIntent ignore intents that arrive before onCreate has handled the launch intent.
     */
    private boolean created;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(TelroniaPlugin.class);
        // Drop any base path Capacitor persisted, so the launch below decides it.
        SharedPreferences legacy = getSharedPreferences("CapWebViewSettings", MODE_PRIVATE);
        // commit writes synchronously, so the removal is stored before the bridge reads its
        // settings.
        legacy.edit().remove("serverBasePath").commit();
        // Pick the build to serve before the Bridge is created.
        File freshBuild = BundleStore.startLaunch(this);
        if (freshBuild != null) {
            bridgeBuilder.setServerPath(
                    new ServerPath(ServerPath.PathType.BASE_PATH, freshBuild.getAbsolutePath()));
        }
        // Each new activity starts with no call flagged until the page reports one through
        // callActive.
        TelroniaPlugin.onCall = false;
        super.onCreate(savedInstanceState);
        // Needs the bridge, so it must follow super.onCreate.
        bridge.getWebView().setWebChromeClient(new TelroniaChromeClient(bridge));
        View root = getWindow().getDecorView();
        // The OS theme paints the frame before anything is known about the page.
        applyFrame(!systemIsDark());
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                pageThemed = false;
            }

            @Override
            public void onPageLoaded(WebView view) {
                // A page that didn't report its theme gets the dark frame.
                if (!pageThemed) {
                    applyFrame(false);
                }
            }
        });
        // Text zoom follows the system font size, capped at 200%.
        float fontScale = getResources().getConfiguration().fontScale;
        // A font scale of 1.3 gives round(115 × 1.3 = 149.5) = 150%; any scale above about 1.74
        // hits the 200% cap.
        bridge.getWebView().getSettings().setTextZoom(Math.round(Math.min(TEXT_ZOOM * fontScale, 200)));
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout());
            // Bottom padding takes the larger of the bar and the keyboard, e.g. a 48 px bar with
            // an 800 px keyboard gives 800.
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Pad the content clear of the system bars, cutouts and keyboard.
            view.setPadding(system.left, system.top, system.right,
                    Math.max(system.bottom, keyboard.bottom));
            // Consuming the insets keeps them from reaching child views, so this padding alone
            // accounts for bars and keyboard.
            return WindowInsetsCompat.CONSUMED;
        });
        // Back asks the page first. If the page doesn't take it, go back within the
        // app's own history, leave a bot page for home, or fall through to the default.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The event is cancelable; if a listener calls preventDefault, dispatchEvent
                // returns false and the script answers true.
                bridge.getWebView().evaluateJavascript(
                        "(function(){return !dispatchEvent(new Event('telronia:back',{cancelable:true}));})()",
                        answer -> {
                            // "true" means the page handled back itself.
                            if (!"true".equals(answer)) navigateBack();
                        });
            }

            private void navigateBack() {
                WebView web = bridge.getWebView();
                WebBackForwardList list = web.copyBackForwardList();
                int i = list.getCurrentIndex();
                // WebView history is used only when the previous entry is on the local app's
                // origin.
                String previous = i > 0 ? list.getItemAtIndex(i - 1).getUrl() : null;
                if (previous != null && previous.startsWith(ShellScript.APP_ORIGIN + "/")) {
                    web.goBack();
                    return;
                }
                // On a bot page with nothing to go back to, return home inside the page.
                String current = web.getUrl();
                if (current != null && current.startsWith(ShellScript.APP_ORIGIN + "/bot/")) {
                    route(web, "/");
                    return;
                }
                // Disabling this callback for one dispatch hands back to the dispatcher's next
                // handler or fallback; re-enabling keeps it active for later presses.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
        // Skipped when restoring from saved state, so a recreate doesn't reopen the same link.
        if (savedInstanceState == null) openFromNotification(getIntent(), true);
        // Set after the launch intent is handled, so onNewIntent handles only later intents.
        created = true;
        // When ShellScript reports the WebView as unsupported, an inline notice replaces the page
        // and no bundle check is started.
        if (!ShellScript.isSupported()) {
            bridge.getWebView().loadData("<body style='background:#0f0f10;color:#f4f4f5;font:16px system-ui;"
                            + "padding:24px'><h3>Update Android System WebView</h3>"
                            + "<p>Telronia needs a newer Android System WebView. Update it from the Play Store, "
                            + "then reopen the app.</p></body>",
                    "text/html", "utf-8");
            return;
        }
        // Look for a newer bundle; a downloaded one may switch in.
        BundleUpdater.check(this, this::checked);
    }

    private boolean systemIsDark() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // Called from the plugin when the page reports its theme.
    void pageTheme(boolean light) {
        // Marks the current page as themed, so onPageLoaded won't replace the frame with dark.
        pageThemed = true;
        applyFrame(light);
    }

    void applyFrame(boolean light) {
        // The decor view and WebView share one color so no other color shows around the page;
        // light bars get dark icons.
        background = light ? LIGHT_BACKGROUND : DARK_BACKGROUND;
        View root = getWindow().getDecorView();
        root.setBackgroundColor(background);
        // The bridge or its WebView may not exist yet when this runs.
        if (bridge != null && bridge.getWebView() != null)
            bridge.getWebView().setBackgroundColor(background);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        controller.setAppearanceLightStatusBars(light);
        controller.setAppearanceLightNavigationBars(light);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapply the current frame after the configuration change.
        boolean light = background == LIGHT_BACKGROUND;
        getWindow().getDecorView().post(() -> applyFrame(light));
    }

    // Recreate when BundleStore reports that the launch timed out.
    private void launchTimedOut() {
        // BundleStore decides whether the launch ran out of time; the isDestroyed check stops a
        // late callback from recreating a dead activity.
        if (!isDestroyed() && BundleStore.launchTimedOut(this)) recreate();
    }

    // A freshly downloaded bundle tries to switch in.
    private void checked(BundleUpdater.Result result) {
        // Posted so the decision runs on the main thread, where the WebView URL and the activity
        // flags are read.
        if ("downloaded".equals(result.status)) handler.post(this::switchOnArrival);
    }

    /** Switches to a downloaded bundle right away while the user hasn't interacted,
     *  no call is active and the home page is showing; otherwise waits for the app
     *  to sit in the background. */
    private void switchOnArrival() {
        // Any failed condition hands off to switchInBackground, which returns at once unless
        // stopped; in that case the callback posted by onStop retries later.
        if (touched || stopped || isFinishing() || isDestroyed() || TelroniaPlugin.onCall
                || BundleStore.next(this) == null
                || !(ShellScript.APP_ORIGIN + "/").equals(bridge.getWebView().getUrl())) {
            switchInBackground();
            return;
        }
        recreate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touched = true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        touched = true;
        return super.dispatchKeyEvent(event);
    }

    // After a minute in the background, swap in a downloaded bundle unless a call is
    // active or the home page isn't showing.
    private void switchInBackground() {
        // If the app stopped at 100,000 ms and this runs at 130,000 ms, 30,000 is under 60,000 and
        // nothing happens; onStop's delayed post checks again at 160,000.
        if (!stopped || isFinishing() || isDestroyed()
                || SystemClock.elapsedRealtime() - stoppedAt < SWITCH_AFTER_MS
                || TelroniaPlugin.onCall || BundleStore.next(this) == null
                || !(ShellScript.APP_ORIGIN + "/").equals(bridge.getWebView().getUrl())) return;
        recreate();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        // Returning to the foreground cancels the pending background switch.
        handler.removeCallbacks(switchLater);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        stoppedAt = SystemClock.elapsedRealtime();
        // Fires one minute after stopping unless onStart removes it first.
        handler.postDelayed(switchLater, SWITCH_AFTER_MS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before onCreate has finished, the launch intent is handled there.
        if (created) openFromNotification(intent, false);
    }

    @Override
    public void onDestroy() {
        // Only a real exit ends the call.
        if (isFinishing()) CallService.stop(this);
        // Drops pending switch and timeout callbacks so none run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        AttentionService.start(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AttentionService.start(this);
        // Returning to the app clears the summary.
        AttentionService.updateSummary(this, null, null);
        askForNotifications();
        // Checks again only when BundleUpdater reports one is due, so frequent resumes don't each
        // start a check.
        if (BundleUpdater.due()) BundleUpdater.check(this, this::checked);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When startClock returns true, a check is armed for 10 seconds later, and launchTimedOut
        // then recreates if BundleStore reports a timeout.
        if (hasFocus && BundleStore.startClock(this)) {
            handler.postDelayed(this::launchTimedOut, BundleStore.READY_WITHIN_MS);
        }
    }

    // Only a bot link is opened; when booting or away from the local app it is
    // loaded, otherwise the page routes to it in place.
    private void openFromNotification(Intent intent, boolean booting) {
        Uri uri = intent == null ? null : intent.getData();
        // Intents for any other URL are ignored and left on the activity unchanged.
        if (uri == null || !uri.toString().startsWith(ShellScript.APP_ORIGIN + "/bot/")) return;
        // Clears the data on the stored intent so a later getIntent or a recreate won't open the
        // same link again.
        setIntent(new Intent(intent).setData(null));
        String path = uri.getPath();
        // The path must be exactly /bot/ plus 1 to 64 letters, digits, underscores or hyphens;
        // /bot/a_1 passes, while /bot/a/b fails.
        if (path == null || !path.matches("^/bot/[A-Za-z0-9_-]{1,64}$")) return;
        WebView web = bridge.getWebView();
        String current = web.getUrl();
        if (booting || current == null || !current.startsWith(ShellScript.APP_ORIGIN + "/")) {
            // Loading is posted to the WebView so it runs after the current step finishes.
            web.post(() -> web.loadUrl(ShellScript.APP_ORIGIN + path));
        } else {
            route(web, path);
        }
    }

    // Navigates the single-page app without reloading: replace the URL and raise popstate.
    private static void route(WebView web, String path) {
        // The path goes inside a single-quoted JavaScript string; callers pass either "/" or a
        // path already matched against the bot pattern.
        web.evaluateJavascript("history.replaceState(null,'','" + path +
                "');dispatchEvent(new PopStateEvent('popstate'));", null);
    }

    // Android 13+ needs permission to show notifications; ask once, only when signed in.
    void askForNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (!AttentionService.signedIn(this)) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getSharedPreferences("telronia", MODE_PRIVATE);
        // The flag is written before the request, so the prompt appears at most once even if it is
        // dismissed, for as long as the preference is kept.
        if (prefs.getBoolean("askedNotifications", false)) return;
        prefs.edit().putBoolean("askedNotifications", true).apply();
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }
}
