/*
 * Robolectric tests drive the gateway list of LoginActivity. They cover listing stored gateways,
 * adding one from a scan result or a LAN search, editing with field checks, deleting with removal
 * of this phone's push registration, changing a P2P password, and keeping the edit dialog across a
 * saved-state restart. Each test stores gateways with addGateway, starts the screen, and acts
 * through the row's arrow menu or the dialog buttons. It then polls with waitFor until the list,
 * the stored GatewayDAO rows, or the gateway's recorded requests and JSON state match. Singletons
 * are reset before each test and the LAN search property is cleared after it.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTestBase {
    /**
     * Three distinct 20-character UIDs. UID2 and UID3 are the two LAN search results, so picking
     * item 1 can be told apart from item 0 by the text it leaves in the field.
     */
    static final String UID = "ABCDEFGHJKLMNPRSTUVW", UID2 = "ZXYW1234567890ABCDEF", UID3 = "QQQQ1234567890QQQQQQ";

    /** As in a new process: these singletons would keep the previous test's application and receivers. */
    @Before
    public void freshSingletons() throws Exception {
        // Both fields are static, so set(null, null) clears them, and the next lookup rebuilds
        // them for this test's application. If either field is renamed, getDeclaredField throws
        // and every test fails in setup.
        for (Field f : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"), LocalStorageManager.class.getDeclaredField("preferences")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void clearLanSearch() {
        // The LAN search reads this property. Left set, a later test would find these UIDs instead
        // of getting "No device found".
        System.clearProperty("p2p.lansearch");
    }

    @Test
    public void listShowsUpToEightStoredGatewaysThenAnAddRow() {
        addGateway("Home", address, "admin", "admin");
        addGateway("Office", UID, "admin", "admin");
        ListView list = rows(startLogin());
        assertEquals(8, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Home", address), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Office", UID), texts(list.getChildAt(1)));
        assertTrue(shown(list.getChildAt(2), R.id.gateway_add) && !shown(list.getChildAt(2), R.id.gateway_item));
        // Row 3 is a padding row with no visible text.
        assertEquals(0, texts(list.getChildAt(3)).size());
        // Adds G2 to G8, which makes nine gateways: Home, Office and G2..G8. Row index 7 is G7, so
        // G8, the ninth, is not listed.
        for (int i = 2; i < 9; i++) {
            addGateway("G" + i, UID, "admin", "admin");
        }
        ListView full = rows(startLogin());
        // Scrolls so that the last row gets laid out. Layout runs through the looper, so the check
        // waits instead of asserting at once.
        full.setSelection(7);
        waitFor("the last row", () -> texts(full.getChildAt(full.getChildCount() - 1)).equals(Arrays.asList("G7", UID)));
        for (int i = 0; i < full.getChildCount(); i++) {
            assertFalse(shown(full.getChildAt(i), R.id.gateway_add));
        }
    }

    @Test
    public void addedGatewayTakesItsUidFromQrScanOrLanSearchAndADefaultName() {
        addGateway("Home", address, "admin", "admin");
        LoginActivity login = startLogin();
        // With one stored gateway, row 1 is the add row.
        rows(login).getChildAt(1).performClick();
        waitFor("the gateway dialog", () -> login.findViewById(R.id.editText1) != null);
        // Registers a scanner activity with a default-category SCAN filter, so the scan intent
        // resolves and the app's request shows up as the next started-for-result intent.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager pm = shadowOf(login.getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, scan);
        login.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        // Delivers the scanner's answer under SCAN_RESULT, which the dialog copies into the UID
        // field.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", UID));
        assertEquals(UID, text(login, R.id.editText1));

        // Comma-separated UIDs become the search results in this order, so item 1 is UID3.
        System.setProperty("p2p.lansearch", UID2 + "," + UID3);
        login.findViewById(R.id.button2).performClick();
        ShadowAlertDialog found = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[" + UID2 + ", " + UID3 + "]", Arrays.toString(found.getItems()));
        found.clickOnItem(1);
        assertEquals(UID3, text(login, R.id.editText1));
        type(login, R.id.editText2, "admin");
        type(login, R.id.editText3, "secret");
        login.findViewById(R.id.ok).performClick();
        ListView list = rows(login);
        // With one gateway already stored, the new entry gets the default name "Gateway 2" because
        // no name was typed.
        assertEquals(Arrays.asList("Gateway 2", UID3), texts(list.getChildAt(1)));
        assertTrue(shown(list.getChildAt(2), R.id.gateway_add));
        // The typed password is stored as entered, in the second DAO row.
        assertEquals("secret", new GatewayDAO(login).getAll().get(1).password);
    }

    @Test
    public void p2pGatewayNeedsUidUserAndPasswordButALanAddressDoesNot() {
        addGateway("Home", UID, "admin", "admin");
        LoginActivity login = startLogin();
        // Item 0 of the row menu is edit, which opens the dialog prefilled from the stored
        // gateway.
        rowMenu(login, 0, 0);
        waitFor("the gateway dialog", () -> login.findViewById(R.id.editText1) != null);
        assertEquals(Arrays.asList(UID, "Home", "admin"), Arrays.asList(text(login, R.id.editText1), text(login, R.id.gateway_name), text(login, R.id.editText2)));
        // Fields are blanked one after another and never refilled, so each OK click meets more
        // empty fields. The toast order then shows the check order: UID before user name before
        // password.
        String[] toasts = {"Please enter the password", "Please enter the user name", "Please enter the UID"};
        int[] fields = {R.id.editText3, R.id.editText2, R.id.editText1};
        for (int i = 0; i < 3; i++) {
            type(login, fields[i], "");
            login.findViewById(R.id.ok).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // No search property is set, so the LAN search finds nothing.
        login.findViewById(R.id.button2).performClick();
        assertEquals("No device found", ShadowToast.getTextOfLatestToast());
        // None of the rejected OK clicks saved anything; the stored password is unchanged.
        assertEquals("admin", new GatewayDAO(login).getAll().get(0).password);
        // The user name and password are still blank, yet a LAN address as the UID is accepted and
        // replaces the row's second line.
        type(login, R.id.editText1, address);
        login.findViewById(R.id.ok).performClick();
        assertEquals(Arrays.asList("Home", address), texts(rows(login).getChildAt(0)));
    }

    @Test
    public void deletedLanGatewayLeavesTheListAndDropsThisPhonesPushRegistration() throws Exception {
        // This phone's push token, as the app reads it from the MainActivity preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("registration_id", "phone-token").commit();
        // The gateway document holds two registrations, and only the first matches this phone's
        // token.
        String devices = "{\"registeredDevices\":[{\"token\":\"phone-token\",\"username\":\"me\"},{\"token\":\"other-phone\"}]}";
        // Reading the whole reply makes sure the gateway has applied the setting before the app
        // starts.
        try (InputStream in = new URL("http://" + address + "/network.cgi?jsonsetall=" + Uri.encode(devices)).openStream()) {
            in.readAllBytes();
        }
        addGateway("Home", address, "admin", "admin");
        addGateway("Office", UID, "admin", "admin");
        LoginActivity login = startLogin();
        // Item 1 of the row menu is delete.
        rowMenu(login, 0, 1);
        assertEquals(null, shadowOf(login).getNextStartedActivity()); // the list is refreshed in place
        // The deregistration happens after the click returns, so the test polls the gateway's
        // state.
        waitFor("the registration dropped", () -> !registered().contains("phone-token"));
        assertTrue(registered().contains("other-phone"));
        // The removal travels as a jsondel request that names the token.
        assertTrue(gateway.requests().stream().anyMatch(r -> r.startsWith("/network.cgi?jsondel=") && r.contains("phone-token")));
        ListView list = rows(login);
        assertEquals(Arrays.asList("Office", UID), texts(list.getChildAt(0)));
        assertTrue(shown(list.getChildAt(1), R.id.gateway_add));
    }

    @Test
    public void deletedGatewayOlderThan172GetsItsDataBackWithoutAnyOfThisPhonesRegistrations() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("registration_id", "phone-token").commit();
        // Sets the gateway's reported software version to 1.70, which is older than 1.72.
        new URL("http://" + address + "/network.cgi?setswversion=1.70").openStream().close();
        JsonObject document = gateway.state().getAsJsonObject("document");
        // The phone's token appears twice, so the check below proves that every copy is removed,
        // not only the first.
        document.add("registeredDevices", JsonParser.parseString("[{\"token\":\"phone-token\"},{\"token\":\"phone-token\"},{\"token\":\"other-phone\"}]"));
        HttpURLConnection post = (HttpURLConnection) new URL("http://" + address + "/send.dat").openConnection();
        post.setDoOutput(true);
        // Posts the edited document as the form field json, URI-encoded and then URL-encoded, to
        // write it back in one request.
        post.getOutputStream().write(("json=" + URLEncoder.encode(Uri.encode(document.toString()), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        post.getInputStream().readAllBytes();
        addGateway("Home", address, "admin", "admin");
        rowMenu(startLogin(), 0, 1);
        // The registrations no longer contain the token at all, so both copies are gone while
        // other-phone stays.
        waitFor("the registrations dropped", () -> !registered().contains("phone-token"));
        assertTrue(registered().contains("other-phone"));
    }

    @Test
    public void p2pPasswordChangeChecksItsFieldsAndGoesThroughTheTunnel() {
        // Maps UID to the HTTP address, so the P2P connection for this gateway reaches the same
        // server.
        System.setProperty("p2p.devices", UID + "=" + address);
        addGateway("Home", UID, "admin", "admin");
        LoginActivity login = startLogin();
        // Item 2 of the row menu is change password.
        rowMenu(login, 0, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.findViewById(R.id.editText1), "admin");
        type(dialog.findViewById(R.id.editText2), "new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation field is still empty.
        assertEquals("Input can't be empty", ShadowToast.getTextOfLatestToast());
        type(dialog.findViewById(R.id.editText3), "new-pas");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt reached the gateway.
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("setp2ppwd")));
        type(dialog.findViewById(R.id.editText3), "new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the success dialog's OK would end the process: it is left alone
        waitFor("the success dialog", () -> "Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(NetworkManager.ip.startsWith("127.0.0.1:"));
        assertEquals("new-pass", gateway.state().getAsJsonObject("settings").get("p2ppwd").getAsString());
        assertTrue(gateway.requests().contains("/network.cgi?p2paccountcommit"));
        assertFalse(dialog.isShowing());
        // The new password is also written back to the stored gateway.
        assertEquals("new-pass", new GatewayDAO(login).getAll().get(0).password);
    }

    /**
     * JSON text of the gateway's registeredDevices array; callers look for tokens as substrings.
     */
    private String registered() {
        return gateway.state().getAsJsonObject("document").get("registeredDevices").toString();
    }

    /** The login list, once its rows are laid out. */
    static ListView rows(LoginActivity login) {
        // Waits for the list view and for at least one laid-out child; getChildAt returns null
        // before layout.
        waitFor("the gateway list", () -> gatewayList(login) != null && gatewayList(login).getChildCount() > 0);
        return gatewayList(login);
    }

    /** Opens the row's menu (its arrow) and picks an item: 0 edit, 1 delete, 2 change password. */
    private static void rowMenu(LoginActivity login, int row, int item) {
        rows(login).getChildAt(row).findViewById(R.id.arrow).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * The row must contain the view id, or findViewById returns null and this throws.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        type(a.findViewById(id), s);
    }

    private static void type(View edit, String s) {
        ((EditText) edit).setText(s);
    }

    @Test
    public void p2pPasswordChangeThatCannotReachTheGatewayKeepsTheOldPassword() {
        // p2p.devices is not set in this test, so the connection attempt fails.
        addGateway("Home", UID, "admin", "admin"); // no P2P device answers this UID
        LoginActivity login = startLogin();
        rowMenu(login, 0, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type(dialog.findViewById(R.id.editText1), "admin");
        type(dialog.findViewById(R.id.editText2), "new-pass");
        type(dialog.findViewById(R.id.editText3), "new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the connect error", () -> ShadowToast.showedToast("Can't connect to the gateway"));
        // Gives a late success dialog time to appear before the check that none did.
        run(500);
        assertFalse("Success".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The stored password stays at its old value after the failure.
        assertEquals("admin", new GatewayDAO(login).getAll().get(0).password);
    }

    @Test
    public void editScreenOutlivesARotation() {
        addGateway("Home", address, "admin", "admin");
        addGateway("Office", UID, "admin", "admin");
        // Full lifecycle through resume, so the list is shown before the menu is used.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        rowMenu(screen.get(), 1, 0);
        waitFor("the gateway dialog", () -> screen.get().findViewById(R.id.editText1) != null);
        Bundle state = new Bundle();
        // Pause, save and stop are the steps a rotation takes before the new instance is built
        // from the bundle.
        screen.pause().saveInstanceState(state).stop();
        // A new activity restored from the bundle must reopen the edit dialog for row 1 with the
        // Office UID.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup(state).get();
        assertEquals(UID, text(again, R.id.editText1));
        type(again, R.id.gateway_name, "Shop");
        again.findViewById(R.id.ok).performClick();
        // Only the edited row changes; Home keeps its name and address.
        assertEquals(Arrays.asList("Home", address), texts(rows(again).getChildAt(0)));
        assertEquals(Arrays.asList("Shop", UID), texts(rows(again).getChildAt(1)));
    }
}
