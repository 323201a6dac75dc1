/*
 * Stand-in for the device's Android System WebView, which Robolectric lacks (a renderer: not
 * rebuilt). It gives only what Capacitor's Bridge and ShellScript ask of it: a ServiceWorkerController,
 * a current WebView package new enough for Capacitor, and document-start scripts, each registered
 * script kept with its origins. No other WebView feature is supported. Installed for every
 * Robolectric run by robolectric.properties.
 */
package com.telronia.stubs;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {
    /** The switch: false makes this WebView one without document-start scripts. */
    public static boolean documentStartScripts = true;
    private final List<Script> scripts = new ArrayList<>();

    /** A registered document-start script and the origins it runs in. */
    public final class Script implements ScriptHandler {
        public final String source;
        public final Set<String> origins;

        Script(String source, Set<String> origins) {
            this.source = source;
            this.origins = origins;
        }

        @Override
        public void remove() {
            scripts.remove(this);
        }
    }

    /** The scripts registered in this WebView now, oldest first. */
    public static List<Script> scripts(WebView webView) {
        return new ArrayList<>(((SystemWebView) Shadow.extract(webView)).scripts);
    }

    /** A real WebView reports an origin it loaded with the path "/". */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url.matches("https?://[^/?#]+") ? url + "/" : url);
    }

    /** Pages load at once here, so a finished page reports its progress as complete. */
    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.135";
        return info;
    }

    @Implements(className = "androidx.webkit.WebViewFeature")
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return documentStartScripts && "DOCUMENT_START_SCRIPT".equals(feature);
        }
    }

    @Implements(className = "androidx.webkit.WebViewCompat")
    public static class Compat {
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String source, Set<String> origins) {
            if (!documentStartScripts) throw new UnsupportedOperationException("document-start scripts");
            SystemWebView shadow = Shadow.extract(webView);
            Script script = shadow.new Script(source, origins);
            shadow.scripts.add(script);
            return script;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class Controller {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                // No service workers run here, so there is nothing to hand the client.
            }
        };

        @Implementation
        public static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
