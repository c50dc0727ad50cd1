/*
 * Drives the app against a gateway reached by its UID and checks three flows: a firmware offer
 * shown on connect and then accepted, this phone's registration entry written into the gateway's
 * document, and an incoming cloud message turned into a notification. In the message test, the
 * broadcast starts GcmIntentService with a wake lock held. The test then runs that service by
 * hand, and the service posts the notification and releases the lock. Each test keeps its opened
 * screen in main so that closeApp can pause it afterwards.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {
    /**
     * Twenty characters, the same form as the string that RulesTest shows isUsingTunnel treats as
     * a UID rather than an address.
     */
    private static final String UID = "PUSHTESTGATEWAY00001";
    private MainActivity main;

    /** Pauses the screen (its receiver goes) and lets requests in flight end, so nothing reaches the next test. */
    @After
    public void closeApp() {
        if (main != null) main.onPause();
        run(800);
    }

    @Test
    public void newerFirmwareIsOfferedOnConnectAndUpdated() {
        main = openP2pGateway(UID);
        waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "New firmware".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Accepting the offer starts the update, so the test waits for the closing toast and then
        // checks that the opening toast was shown too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the update", () -> ShadowToast.showedToast("Firmware updated"));
        assertTrue(ShadowToast.showedToast("Updating firmware"));
        // After the update, the gateway's stored firmware version must read 1.80.
        assertEquals("1.80", gateway.state().getAsJsonObject("settings").get("swversion").getAsString());
    }

    @Test
    public void firstRunRegistrationReachesTheGateway() {
        main = openP2pGateway(UID);
        // The test waits for the static registerID to be set, then for mine() to find the entry
        // whose token matches it.
        waitFor("this phone's entry", () -> BaseActivity.registerID != null && mine() != null);
        assertEquals("android", mine().get("platform").getAsString());
        assertEquals("Home", mine().get("gateway_name").getAsString());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The category is the app's own package, so the app's receiver is the one that gets this
        // message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("message", "Front door opened"));
        run(100);
        // The receiver hands the work to a service rather than posting the notification itself.
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        // The latest wake lock is the one taken when the service was started, and it must still be
        // held at this point.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Robolectric does not run started services by itself, so the service is built from the
        // recorded intent and started here.
        Robolectric.buildService(GcmIntentService.class, work).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Done only when exactly one notification exists and the wake lock has been released.
        waitFor("the notification", () -> shadowOf(nm).size() == 1 && !lock.isHeld());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Front door opened", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must launch LoginActivity.
        ShadowPendingIntent open = shadowOf(n.contentIntent);
        assertTrue(open.isActivityIntent());
        assertEquals(LoginActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
    }

    /**
     * Walks the gateway document's registeredDevices and returns the entry whose token equals
     * BaseActivity.registerID, or null if there is none yet. It expects the registeredDevices
     * array to exist.
     */
    private JsonObject mine() {
        for (JsonElement e : gateway.state().getAsJsonObject("document").getAsJsonArray("registeredDevices"))
            if (e.getAsJsonObject().get("token").getAsString().equals(BaseActivity.registerID)) return e.getAsJsonObject();
        return null;
    }
}
