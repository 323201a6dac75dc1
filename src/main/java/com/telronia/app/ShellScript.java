/*
 * Builds a JavaScript preload that defines a frozen, read-only window.telroniaDesktop object, and
 * registers it to run at document start in APP_ORIGIN documents. build reads the stored token for
 * BuildConfig.SERVER from TokenStore and the running bundle from BundleStore, then splices them
 * into the script as a JSON literal, so the page sees the values as they were at install time.
 * Calling install again swaps out the registration held in the static handler, which is how fresh
 * token or bundle values reach later page loads.
 */
package com.telronia.app;

import android.content.Context;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

/**
 * WebViewCompat document-start script exposing window.telroniaDesktop to the app
 * origin. Only registered when document-start scripts are available; otherwise
 * the page sees no telroniaDesktop at all.
 *
 * Functions call Capacitor's native dispatch directly.
 */
final class ShellScript {
    /** The only origin the preload is injected into. */
    static final String APP_ORIGIN = "http://telronia.localhost";

    /**
     * Registration from the most recent install, shared by every caller; it is kept so the next
     * install can remove it first.
     */
    private static ScriptHandler handler;

    private ShellScript() {
    }

    static boolean isSupported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    }

    /**
     * Registers (or replaces) the preload.
     */
    static void install(Context context, WebView webView) {
        if (!isSupported()) return;
        if (handler != null) handler.remove();
        // Runs only in documents whose origin matches APP_ORIGIN. Without the earlier remove, a
        // second script would redefine the non-configurable telroniaDesktop property and throw.
        handler = WebViewCompat.addDocumentStartJavaScript(
            webView, build(context), Collections.singleton(APP_ORIGIN));
    }

    private static String build(Context context) {
        String json;
        try {
            // Null when no token is stored or it could not be decrypted; it becomes JSON null, so
            // the page reads token === null.
            String token = TokenStore.read(context, BuildConfig.SERVER);
            JSONObject config = new JSONObject();
            config.put("apiBase", BuildConfig.SERVER);
            config.put("token", token == null ? JSONObject.NULL : token);
            String running = BundleStore.running();
            config.put("bundle", running == null ? JSONObject.NULL : running);
            // JSONObject escapes quotes and backslashes, so this string can be pasted directly
            // into the script source as an object literal.
            json = config.toString();
        } catch (Exception e) {
            // Any failure while building the config reaches install's caller as an unchecked
            // exception, and addDocumentStartJavaScript is then never called.
            throw new IllegalStateException(e);
        }
        // In subframes the script returns before defining anything, so only the top-level document
        // gets the object. call logs rejections and swallows them, so saveToken, openExternal,
        // haptic and the others give the page nothing to await. googleSignIn, download, saveFile
        // and bundle.check return the native promise, so callers see both results and errors;
        // bundle.apply resolves to undefined. setTheme sends 'dark' for anything other than
        // 'light', so setTheme('system') sends 'dark'. BundleUpdater.SHELL is inserted as raw
        // source text, not as a quoted string.
        return "(function () {\n"
            + "  if (window.top !== window) return;\n"
            + "  var config = " + json + ";\n"
            + "  var call = function (method, options) {\n"
            + "    return window.Capacitor.nativePromise('Telronia', method, options || {})"
            + ".catch(function (e) { console.error('telronia: ' + method, e); });\n"
            + "  };\n"
            + "  Object.defineProperty(window, 'telroniaDesktop', { value: Object.freeze({\n"
            + "    apiBase: config.apiBase,\n"
            + "    token: config.token,\n"
            + "    platform: 'android',\n"
            + "    saveToken: function (token) { call('saveToken', { token: token == null ? null : String(token) }); },\n"
            + "    openExternal: function (url) { call('openExternal', { url: String(url) }); },\n"
            + "    googleSignIn: function (clientId, nonce) { return window.Capacitor.nativePromise('Telronia', 'googleSignIn', { clientId: String(clientId), nonce: String(nonce) }); },\n"
            + "    callActive: function (active, bot) { call('callActive', { active: !!active, bot: bot == null ? null : String(bot) }); },\n"
            + "    haptic: function (kind) { call('haptic', { kind: String(kind || 'light') }); },\n"
            + "    setTheme: function (theme) { call('setTheme', { theme: theme === 'light' ? 'light' : 'dark' }); },\n"
            + "    download: function (url, name, mime) { return window.Capacitor.nativePromise('Telronia', 'download', { url: String(url), name: String(name), mime: String(mime || '') }); },\n"
            + "    saveFile: function (name, mime, base64) { return window.Capacitor.nativePromise('Telronia', 'saveFile', { name: String(name), mime: String(mime || ''), base64: String(base64) }); },\n"
            + "    bundle: Object.freeze({\n"
            + "      shell: " + BundleUpdater.SHELL + ",\n"
            + "      version: config.bundle,\n"
            + "      ready: function () { call('bundleReady'); },\n"
            + "      check: function () { return window.Capacitor.nativePromise('Telronia', 'bundleCheck', {}); },\n"
            + "      apply: function () { return window.Capacitor.nativePromise('Telronia', 'bundleApply', {}).then(function () {}); }\n"
            + "    })\n"
            + "  }) });\n"
            + "})();\n";
    }
}
