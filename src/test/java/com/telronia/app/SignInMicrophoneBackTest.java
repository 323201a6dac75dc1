/*
 * Robolectric tests of Google sign-in, microphone access and the back button. Sign-in outcomes
 * come from static flags on the GoogleAccountSheet stub, reset before each launch. Microphone
 * requests go through the WebView's WebChromeClient using the recording Ask request, and the
 * Android permission dialog is answered through the activity's recorded result. Back presses hand
 * the answer to the page's back event through the evaluated script's callback, then check how the
 * app routes, goes back or finishes.
 */
package com.telronia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telronia.stubs.GoogleAccountSheet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SignInMicrophoneBackTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        // These stub flags are static, so they are reset to keep one test's account from leaking
        // into the next.
        GoogleAccountSheet.account = null;
        GoogleAccountSheet.dismissed = false;
        app = Page.launch();
    }

    private JSONObject signIn(String clientId, String nonce) throws Exception {
        return Page.call(app, "googleSignIn", new JSONObject().put("clientId", clientId).put("nonce", nonce));
    }

    @Test
    public void googleSignInAnswersTokenCancelOrRejection() throws Exception {
        GoogleAccountSheet.account = "ana@example.com";
        // The id token has dot-separated parts; the second part, URL-safe base64 decoded, holds
        // JSON claims whose aud, nonce and email must echo the call.
        String token = signIn("client-1", "nonce-1").getJSONObject("data").getString("idToken");
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("client-1", claims.getString("aud"));
        assertEquals("nonce-1", claims.getString("nonce"));
        assertEquals("ana@example.com", claims.getString("email"));
        // A new nonce must produce a new token.
        assertNotEquals(token, signIn("client-1", "nonce-2").getJSONObject("data").getString("idToken"));

        // An empty client id and a 201-character nonce are both refused with the same message.
        for (String[] bad : new String[][] {{"", "nonce-1"}, {"client-1", "n".repeat(201)}}) {
            assertEquals("No sign-in to finish.", Page.rejection(signIn(bad[0], bad[1])));
        }

        GoogleAccountSheet.dismissed = true;
        // Dismissing the account sheet is answered as data with canceled true, not as a rejection.
        assertTrue(signIn("client-1", "nonce-3").getJSONObject("data").getBoolean("canceled"));

        GoogleAccountSheet.dismissed = false;
        GoogleAccountSheet.account = null;
        assertEquals("There's no Google account on this phone to sign in with.",
                Page.rejection(signIn("client-1", "nonce-4")));
    }

    /** A WebView permission request from a page, recording the answer. */
    private static final class Ask extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * granted stays null unless grant is called, so a null value shows nothing was handed out.
         */
        String[] granted;
        boolean denied;

        Ask(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Answers the system's permission dialog that the app opened. */
    private void answerSystemDialog(boolean granted) {
        // The app's permission request is recorded as a started-for-result activity; its requested
        // names must be exactly RECORD_AUDIO.
        Intent dialog = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked);
        // The result carries the same names with one grant or denial, as the system dialog would
        // return.
        shadowOf(app.get()).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void theMicrophoneGoesOnlyToTheAppsOwnPage() {
        WebChromeClient chrome = shadowOf(Page.web(app)).getWebChromeClient();
        Ask older = new Ask("http://telronia.localhost/", AUDIO);
        Ask newer = new Ask("http://telronia.localhost/call", AUDIO);
        chrome.onPermissionRequest(older);
        chrome.onPermissionRequest(newer);
        assertTrue(older.denied);
        answerSystemDialog(false);
        assertTrue(newer.denied);

        Ask asked = new Ask("http://telronia.localhost/", AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(asked);
        answerSystemDialog(true);
        assertArrayEquals(new String[] {AUDIO}, asked.granted);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ask direct = new Ask("http://telronia.localhost/", AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(direct);
        // With RECORD_AUDIO already held, no dialog is opened and audio is granted directly.
        assertArrayEquals(new String[] {AUDIO}, direct.granted);

        for (Ask refused : new Ask[] {new Ask("https://elsewhere.example/", AUDIO),
                new Ask("http://telronia.localhost:8080/", AUDIO), new Ask("http://telronia.localhost/",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE)}) {
            chrome.onPermissionRequest(refused);
            assertTrue(refused.denied);
            assertNull(refused.granted);
        }
    }

    /** Presses back and gives the page's answer to its 'telronia:back' event. */
    private void back(String pageAnswer) {
        app.get().getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView web = shadowOf(Page.web(app));
        // Back must first evaluate a script dispatching the page's back event; the callback value
        // is the page's reply.
        assertTrue(web.getLastEvaluatedJavascript().contains("'telronia:back'"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageThenHistoryThenHomeThenTheSystem() {
        WebView web = Page.web(app);
        back("true");
        assertFalse(app.get().isFinishing());

        web.loadUrl("http://telronia.localhost/bot/b1");
        back("false");
        assertEquals("history.replaceState(null,'','/');dispatchEvent(new PopStateEvent('popstate'));",
                shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(app.get().isFinishing());

        web.loadUrl("http://telronia.localhost/");
        shadowOf(web).pushEntryToHistory("https://elsewhere.example/");
        shadowOf(web).pushEntryToHistory("http://telronia.localhost/");
        back("false");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(app.get().isFinishing());

        shadowOf(web).pushEntryToHistory("http://telronia.localhost/settings");
        back("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
