/*
 * Stand-in for Google's sign-in behind Credential Manager (a sign-in service: not rebuilt). At SDK
 * 35 androidx.credentials hands the request to the framework's CredentialManager, which Robolectric
 * never answers; this answers it as the account sheet would: for the device account it is given, a
 * Google ID token credential made from the request's client id and nonce; a cancellation when the
 * user dismisses the sheet; no credential when the device has no account. Installed for every
 * Robolectric run by robolectric.properties.
 */
package com.telronia.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleAccountSheet {
    /** The device's Google account, or null for none. */
    public static String account;
    /** Whether the user dismisses the sheet. */
    public static boolean dismissed;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption google = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            try {
                google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
            } catch (RuntimeException notSignInWithGoogle) {
                // Another kind of credential: the sheet offers nothing for it.
            }
        }
        if (dismissed) {
            GetCredentialException e = new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "dismissed");
            executor.execute(() -> callback.onError(e));
        } else if (account == null || google == null) {
            GetCredentialException e = new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account");
            executor.execute(() -> callback.onError(e));
        } else {
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    new GoogleIdTokenCredential.Builder().setId(account)
                            .setIdToken(idToken(google.getServerClientId(), google.getNonce())).build().getData());
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        }
    }

    /** An unsigned ID token naming the account, audience (the client id) and nonce. */
    private static String idToken(String clientId, String nonce) {
        try {
            String claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("sub", account).put("email", account).put("nonce", nonce).toString();
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
