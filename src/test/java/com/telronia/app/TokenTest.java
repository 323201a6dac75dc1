/*
 * Checks, under Robolectric, how MainActivity handles the page's saveToken calls. A saved token is
 * kept unreadable in the telronia.tokens preferences under the server's origin, handed back to the
 * page in the preload, starts AttentionService and asks once for the notification permission. A
 * null token erases it, stops the service and clears notifications. The second test seeds a value
 * that can't be decrypted and expects launch to treat it as signed out and delete it. Each
 * Page.call is followed by Page.idle() before anything is checked.
 */
package com.telronia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app keeps tokens in, keyed by BuildConfig.SERVER, so the tests
     * can read and seed it directly.
     */
    private final SharedPreferences tokens = context.getSharedPreferences("telronia.tokens", Context.MODE_PRIVATE);

    /**
     * Robolectric's getNextStartedService removes the intent it returns, so each call sees a later
     * start, and null means none is left.
     */
    private String startedService() {
        android.content.Intent intent = shadowOf(context).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void saveTokenSignsInAndNullSignsOut() throws Exception {
        ActivityController<MainActivity> app = Page.launch();
        // With no token stored yet, launch must start no service.
        assertNull(startedService());

        Page.call(app, "saveToken", new JSONObject().put("token", "tok-1"));
        Page.idle();
        String stored = tokens.getString(BuildConfig.SERVER, null);
        assertNotNull(stored);
        // The value is present but does not hold the token text, so it is kept in a form other
        // than plain text.
        assertFalse(stored.contains("tok-1"));
        String preload = Page.preload(app);
        assertTrue(preload.contains("\"token\":\"tok-1\""));
        assertTrue(preload.contains("\"apiBase\":" + JSONObject.quote(BuildConfig.SERVER)));
        assertTrue(preload.contains("\"bundle\":null"));
        assertEquals(AttentionService.class.getName(), startedService());
        ShadowActivity activity = shadowOf(app.get());
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        Page.call(app, "saveToken", new JSONObject().put("token", "tok-2"));
        Page.idle();
        assertTrue(Page.preload(app).contains("\"token\":\"tok-2\""));
        // Same request object: a second sign-in does not ask for the permission again.
        assertSame(asked, activity.getLastRequestedPermission());

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A notification is posted first so that the sign-out below has one to clear.
        notifications.notify(7, new Notification.Builder(context, "attention").build());
        // JSONObject.NULL as the token is how the page signs out.
        Page.call(app, "saveToken", new JSONObject().put("token", JSONObject.NULL));
        Page.idle();
        assertNull(tokens.getString(BuildConfig.SERVER, null));
        assertTrue(Page.preload(app).contains("\"token\":null"));
        assertEquals(AttentionService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aTokenThatNoLongerDecryptsReadsAsSignedOutAndIsRemoved() {
        // commit() writes synchronously, so the value is in place before the activity reads it at
        // launch.
        tokens.edit().putString(BuildConfig.SERVER, "DAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit();
        ActivityController<MainActivity> app = Page.launch();
        assertTrue(Page.preload(app).contains("\"token\":null"));
        assertFalse(tokens.contains(BuildConfig.SERVER));
        // The token reads as null, so no service is started.
        assertNull(startedService());
    }
}
