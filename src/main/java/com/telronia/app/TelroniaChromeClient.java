/*
 * Decides the WebView's permission requests, letting only the app's own origin capture audio.
 * `onPermissionRequest` denies any other origin, and any request without audio capture. If
 * `RECORD_AUDIO` is already held, it grants at once. Otherwise it parks the request in `pending`
 * and opens the system dialog. The launcher's callback grants or denies whatever is still pending,
 * and a cancel clears it. All three touch `pending`, which holds at most one request.
 */
package com.telronia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Arrays;

class TelroniaChromeClient extends BridgeWebChromeClient {

    private final Bridge bridge;
    private final ActivityResultLauncher<String> askMicrophone;
    /** The request waiting on the system permission dialog. A newer request replaces and denies it. */
    private PermissionRequest pending;

    TelroniaChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        // AndroidX requires this registration before the activity is started, so this client must
        // be built while the activity is being created.
        this.askMicrophone = bridge
            .getActivity()
            .registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // Read and cleared first, so a cancelled or already replaced request is never
                // settled twice.
                PermissionRequest request = pending;
                pending = null;
                if (request == null) return;
                if (granted) {
                    request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                } else {
                    request.deny();
                }
            });
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only the app's own origin may receive the microphone.
        Uri origin = request.getOrigin();
        boolean trustedOrigin =
            origin != null &&
            ShellScript.APP_ORIGIN.equals(origin.getScheme() + "://" + origin.getAuthority());
        boolean wantsMic = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        if (!trustedOrigin || !wantsMic) {
            request.deny();
            return;
        }
        if (
            ContextCompat.checkSelfPermission(bridge.getContext(), Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only audio capture is granted, even if the request also listed other resources such
            // as the camera.
            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            return;
        }
        if (pending != null) pending.deny(); // one system dialog at a time
        pending = request;
        askMicrophone.launch(Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Compared by identity, so cancelling an older request leaves a newer pending one in
        // place.
        if (pending == request) pending = null;
    }
}
