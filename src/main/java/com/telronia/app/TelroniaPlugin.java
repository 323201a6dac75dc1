/*
 * Exposes native Android actions to the web page through the Capacitor bridge under the name
 * Telronia: token storage, call and attention services, bundle checks and reloads, theme, haptics,
 * Google sign-in, links, and file downloads and saves. Each method reads its arguments from the
 * PluginCall. Anything touching views, the activity or services is posted with
 * executeOnMainThread, and most calls resolve before that posted work has run. The static onCall
 * flag is shared with MainActivity, which reads it before swapping bundles. File names always pass
 * through safeName before reaching DownloadManager, MediaStore or the filesystem.
 */
package com.telronia.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

@CapacitorPlugin(name = "Telronia")
public class TelroniaPlugin extends Plugin {
    /**
     * Written by callActive and reset in MainActivity.onCreate; volatile so a write made outside
     * the main thread is seen by MainActivity's main-thread checks.
     */
    static volatile boolean onCall;
    /**
     * Subfolder of Downloads used by both download and saveFile on API 29 and up.
     */
    private static final String FOLDER = "Telronia";

    // Saves larger than this are refused; the whole file crosses the bridge as base64.
    private static final int SAVE_MAX_BYTES = 25 * 1024 * 1024;

    @Override
    public void load() {
        // Runs once when the bridge loads the plugin; saveToken repeats it after each token write.
        ShellScript.install(getContext(), getBridge().getWebView());
    }

    @PluginMethod
    public void saveToken(PluginCall call) {
        // A missing token arrives as null, which is written as-is and then treated as sign-out
        // below.
        String token = call.getString("token");
        TokenStore.write(getContext(), Server.ORIGIN, token);
        // The reinstall comes before the null check, so it runs on sign-out as well as sign-in.
        getBridge().executeOnMainThread(() -> {
            ShellScript.install(getContext(), getBridge().getWebView());
            if (token == null) {
                AttentionService.stop(getContext());
                return;
            }
            AttentionService.start(getContext());
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).askForNotifications();
        });
        // Resolves at once, before the main-thread work has run.
        call.resolve();
    }

    @PluginMethod
    public void callActive(PluginCall call) {
        // A missing flag defaults to false, and Boolean.TRUE.equals also turns a null into false.
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        // Set before the service switch is posted, so MainActivity's bundle checks see the new
        // call state immediately.
        onCall = active;
        String bot = call.getString("bot");
        getBridge().executeOnMainThread(() -> {
            if (active) CallService.start(getContext(), bot);
            else CallService.stop(getContext());
        });
        call.resolve();
    }

    @PluginMethod
    public void bundleReady(PluginCall call) {
        BundleStore.ready(getContext());
        call.resolve();
    }

    @PluginMethod
    public void bundleCheck(PluginCall call) {
        // Resolves only from the updater's callback, so the page waits for the check to finish;
        // version and error are added only when present.
        BundleUpdater.check(getContext(), result -> {
            JSObject data = new JSObject();
            data.put("status", result.status);
            if (result.version != null) data.put("version", result.version);
            if (result.error != null) data.put("error", result.error);
            call.resolve(data);
        });
    }

    @PluginMethod
    public void bundleApply(PluginCall call) {
        // Reloads only when a bundle is staged; resolving first lets the reply reach the page
        // before recreate tears the WebView down.
        boolean staged = BundleStore.next(getContext()) != null;
        call.resolve();
        if (staged) getBridge().executeOnMainThread(() -> getActivity().recreate());
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        // Anything other than exactly "light", including a missing value, gives the dark frame.
        boolean light = "light".equals(call.getString("theme"));
        getBridge().executeOnMainThread(() -> {
            // The instanceof check also skips the case where no activity is attached.
            if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).pageTheme(light);
        });
        call.resolve();
    }

    @PluginMethod
    public void haptic(PluginCall call) {
        int feedback;
        // CONFIRM and REJECT need API 30, so older devices get CONTEXT_CLICK and LONG_PRESS
        // instead; any unknown kind, such as "heavy", falls to KEYBOARD_TAP.
        switch (call.getString("kind", "light")) {
            case "medium": feedback = HapticFeedbackConstants.LONG_PRESS; break;
            case "success": feedback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.CONTEXT_CLICK; break;
            case "warning": feedback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS; break;
            case "select": feedback = HapticFeedbackConstants.CLOCK_TICK; break;
            default: feedback = HapticFeedbackConstants.KEYBOARD_TAP;
        }
        // Copied into an effectively final local so the lambda can capture it.
        int pattern = feedback;
        getBridge().executeOnMainThread(() -> getBridge().getWebView().performHapticFeedback(pattern));
        call.resolve();
    }

    // Native "Continue with Google": Credential Manager shows the system account sheet
    // and returns a Google ID token for the backend to verify.
    @PluginMethod
    public void googleSignIn(PluginCall call) {
        String clientId = call.getString("clientId");
        String nonce = call.getString("nonce");
        // Both values must be present, non-empty and at most 200 characters; otherwise the call is
        // rejected and no sheet is shown.
        if (clientId == null || nonce == null || clientId.isEmpty() || nonce.isEmpty()
                || clientId.length() > 200 || nonce.length() > 200) {
            call.reject("No sign-in to finish.");
            return;
        }
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetSignInWithGoogleOption.Builder(clientId)
                        .setNonce(nonce)
                        .build())
                .build();
        // Results arrive on the main executor; the activity is the context the account sheet is
        // shown from.
        CredentialManager.create(getContext()).getCredentialAsync(getActivity(), request,
                new CancellationSignal(), ContextCompat.getMainExecutor(getContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // Only a CustomCredential of the Google ID token type is accepted; any
                        // other credential, or data that createFrom can't parse, falls through to
                        // the rejection below.
                        if (credential instanceof CustomCredential && GoogleIdTokenCredential
                                .TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            try {
                                JSObject data = new JSObject();
                                data.put("idToken",
                                        GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken());
                                call.resolve(data);
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                        call.reject("Google didn't send a sign-in. Try again.");
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // Dismissing the sheet resolves with canceled:true instead of rejecting,
                        // so the page can tell a user's choice from a failure.
                        if (e instanceof GetCredentialCancellationException) {
                            JSObject data = new JSObject();
                            data.put("canceled", true);
                            call.resolve(data);
                        } else if (e instanceof NoCredentialException) {
                            call.reject("There's no Google account on this phone to sign in with.");
                        } else {
                            call.reject(e.getMessage() != null ? e.getMessage()
                                    : "Couldn't sign in with Google.");
                        }
                    }
                });
    }

    // Opens an http(s) link in a Custom Tab, falling back to any browser.
    // Only http(s) is honored.
    @PluginMethod
    public void openExternal(PluginCall call) {
        Uri uri = Uri.parse(call.getString("url", ""));
        // Lowercased with ROOT so "HTTPS" passes whatever the device locale; a URL with no scheme
        // yields "" and is rejected.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            call.reject("Only http and https links can be opened.");
            return;
        }
        getBridge().executeOnMainThread(() -> {
            try {
                // The toolbar takes the frame color that MainActivity.applyFrame last set.
                new CustomTabsIntent.Builder()
                        .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(MainActivity.background)
                                .build())
                        .build()
                        .launchUrl(getActivity(), uri);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the Custom Tab, a plain browsable VIEW intent is tried; if
                // that also finds nothing, the link is dropped without any message.
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });
        // Resolves before the launch runs, so launch failures never reach the page.
        call.resolve();
    }

    @PluginMethod
    public void download(PluginCall call) {
        Uri url = Uri.parse(call.getString("url", ""));
        // Only our own previews: same scheme and host as the server.
        Uri origin = Uri.parse(Server.ORIGIN);
        // Scheme and authority (host plus any port) must equal the server origin's, and the path
        // must carry the preview prefix; the same path on another host, or over http, is refused.
        String path = url.getPath() == null ? "" : url.getPath();
        if (!Objects.equals(url.getScheme(), origin.getScheme())
                || !Objects.equals(url.getAuthority(), origin.getAuthority())
                || !path.startsWith("/api/file-preview/")) {
            call.reject("That isn't a Telronia file link.");
            return;
        }
        String name = safeName(call.getString("name", "download"));
        String mime = call.getString("mime", "");
        try {
            DownloadManager.Request request = new DownloadManager.Request(url)
                    .setTitle(name)
                    .setDescription("Telronia")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Only a type/subtype shape is accepted, with any parameters stripped, e.g.
            // "text/plain; charset=utf-8" becomes "text/plain"; otherwise no MIME type is set on
            // the request.
            if (mime != null && mime.matches("[\\w.+-]+/[\\w.+-]+(;.*)?")) {
                request.setMimeType(mime.split(";")[0].trim());
            }
            // From API 29 the file goes to the public Downloads/Telronia folder; older versions
            // write to the app-specific external Downloads directory under the bare file name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        FOLDER + "/" + name);
            } else {
                request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, name);
            }
            ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        } catch (Exception e) {
            // Any failure while building or enqueueing the request is reported with its message,
            // and no toast is shown.
            call.reject("Couldn't start the download: " + e.getMessage());
            return;
        }
        // Confirms only that the download was queued, not that it finished.
        toast("Downloading " + name);
        call.resolve();
    }

    // Decodes a base64 file from the page and writes it into Downloads.
    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = safeName(call.getString("name", "download"));
        String mime = call.getString("mime", "application/octet-stream");
        byte[] bytes;
        try {
            // Invalid base64 throws IllegalArgumentException, which becomes a rejection.
            bytes = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("That file couldn't be read.");
            return;
        }
        // Checked after decoding, so an oversized file has already crossed the bridge and been
        // decoded in full; the limit is 25 × 1024 × 1024 = 26,214,400 bytes.
        if (bytes.length > SAVE_MAX_BYTES) {
            call.reject("That file is too big to save this way.");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, mime);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
                // The MediaStore insert creates the entry under Downloads/Telronia; a null uri or
                // stream means the provider gave no place to write and becomes an IOException.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("no place to save it");
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IOException("no place to save it");
                    out.write(bytes);
                }
            } else {
                File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // The directory must already exist or be creatable, or the save is rejected.
                if (dir == null || !(dir.isDirectory() || dir.mkdirs())) throw new IOException("no place to save it");
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(bytes);
                }
            }
        } catch (IOException e) {
            call.reject("Couldn't save the file: " + e.getMessage());
            return;
        }
        toast("Saved to Downloads/Telronia");
        call.resolve();
    }

    // Storage-identifier hygiene: never a directory component, never a dotfile, and a
    // bounded length that keeps the extension. An empty result becomes "download".
    static String safeName(String name) {
        // Each run of path separators, reserved characters or control characters becomes a single
        // underscore, then leading dots and whitespace are stripped: "../a/b.txt" gives "_a_b.txt"
        // and ".env" gives "env".
        String clean = (name == null ? "" : name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]+", "_"))
                .replaceAll("^[.\\s]+", "").trim();
        // Names over 120 characters are cut to exactly 120, keeping an extension of up to 10
        // characters including the dot; a 200-character name ending ".pdf" becomes 116 characters
        // plus ".pdf".
        if (clean.length() > 120) {
            int dot = clean.lastIndexOf('.');
            String ext = dot > 0 && clean.length() - dot <= 10 ? clean.substring(dot) : "";
            clean = clean.substring(0, 120 - ext.length()) + ext;
        }
        // Input made only of dots, whitespace or nothing ends up empty and becomes "download".
        return clean.isEmpty() ? "download" : clean;
    }

    /**
     * Toasts must be shown on the main thread, so the message is posted there.
     */
    private void toast(String message) {
        getBridge().executeOnMainThread(() ->
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
    }
}
