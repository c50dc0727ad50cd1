/*
 * Robolectric tests for the settings screen, run against the gateway object from AppTestBase. Each
 * test opens a LAN or P2P session and reaches Settings through the menu with settings(). It then
 * drives dialogs with next(), type() and press(), and toggles options with tap(). Results are
 * checked in toasts, on the screen and in the JSON returned by gateway.state() or its request log.
 * next() remembers the latest dialog before acting and polls until a different, showing,
 * non-progress dialog appears, so the tests follow dialogs in the order they open. The main field,
 * the static MainActivity.settingFragment and the ShadowToast history are shared between a test
 * and its helpers.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmevex.me.fragment.SceneFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends AppTestBase {
    /**
     * Gateway UID used only by optionsAreKeptAndAct to open a P2P session.
     */
    private static final String UID = "SETTINGSGATEWAY00001";
    /**
     * Set by each test as its first step and read by closeApp; it stays null if a test fails
     * before a screen opens.
     */
    private MainActivity main;

    /** Pauses the screen (its receiver goes) and lets requests in flight end, so nothing reaches the next test. */
    @After
    public void closeApp() {
        // Skipped when no screen was opened, so a failure during setup does not add a
        // NullPointerException.
        if (main != null) main.onPause();
        run(800);
    }

    @Test
    public void wifiModeGoesToApStaAndOff() {
        main = openLanGateway();
        EditText wifi = settings(main).findViewById(R.id.wifi_mode_edit_text);
        // The field shows the mode and the SSID together, so this text proves the gateway's
        // current mode was read before any dialog is opened.
        waitFor("the Wi-Fi mode", () -> wifi.getText().toString().equals("AP HomeGateway"));

        // Item 0 of the mode list opens the access-point dialog, item 1 the SSID list and item 2
        // turns Wi-Fi off with no further dialog.
        AlertDialog ap = wifiChoice(wifi, 0);
        type(ap, R.id.editText1, "Attic");
        type(ap, R.id.editText2, "secret123");
        press(ap);
        waitFor("AP mode", () -> wifi.getText().toString().equals("AP Attic"));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // Reading the gateway's settings shows the password was sent as well as the displayed
        // SSID.
        assertEquals("secret123", setting("appwd"));

        AlertDialog list = wifiChoice(wifi, 1);
        assertEquals(Arrays.asList("HomeNet", "HomeNet-5G", "Neighbour"), items(list));
        // Picking the second SSID opens the station dialog, which is already filled with that
        // SSID.
        AlertDialog sta = next(() -> shadowOf(list).clickOnItem(1));
        assertEquals("HomeNet-5G", ((EditText) sta.findViewById(R.id.editText1)).getText().toString());
        type(sta, R.id.editText2, "wlan pass");
        press(sta);
        waitFor("STA mode", () -> wifi.getText().toString().equals("STA HomeNet-5G"));
        assertEquals("wlan pass", setting("stapwd"));

        shadowOf(next(wifi::performClick)).clickOnItem(2);
        waitFor("Wi-Fi off", () -> wifi.getText().toString().trim().equals("OFF"));
        assertEquals("OFF", setting("wifimode"));
    }

    @Test
    public void wifiAndTimeChangesThatDoNotReachTheGatewayShowTheConnectError() {
        main = openLanGateway();
        View s = settings(main);
        EditText wifi = s.findViewById(R.id.wifi_mode_edit_text);
        waitFor("the Wi-Fi mode", () -> wifi.getText().toString().equals("AP HomeGateway"));

        AlertDialog ap = wifiChoice(wifi, 0);
        type(ap, R.id.editText1, "Attic");
        type(ap, R.id.editText2, "secret123");
        // Each change is made through outOfReach from the base class, so none of them reaches the
        // gateway.
        outOfReach(main, () -> press(ap));
        AlertDialog list = wifiChoice(wifi, 1);
        AlertDialog sta = next(() -> shadowOf(list).clickOnItem(1));
        type(sta, R.id.editText2, "wlan pass");
        outOfReach(main, () -> press(sta));
        AlertDialog modes = next(wifi::performClick);
        outOfReach(main, () -> shadowOf(modes).clickOnItem(2));
        AlertDialog ntp = next(() -> s.findViewById(R.id.gateway_time_img).performClick());
        outOfReach(main, () -> press(ntp));
        // After all the failed changes the field still holds the value read at the start.
        assertEquals("AP HomeGateway", wifi.getText().toString());
        AlertDialog listModes = next(wifi::performClick);
        outOfReach(main, () -> shadowOf(listModes).clickOnItem(1)); // the SSID list
        outOfReach(main, s.findViewById(R.id.check_firmware_img)::performClick);
    }

    @Test
    public void wifiDialogsRefuseABadSsidOrPassword() {
        main = openLanGateway();
        EditText wifi = settings(main).findViewById(R.id.wifi_mode_edit_text);
        // Each row is SSID, password, expected toast. The long SSID has 33 characters, one over
        // the limit in its message, and "1234567" has 7, one short of 8.
        String[][] cases = {{"", "secret123", "Please enter the SSID"},
                {"123456789012345678901234567890123", "secret123", "The SSID can have at most 32 characters"},
                {"Attic", "", "Please enter the password"},
                {"Attic", "1234567", "The password needs at least 8 characters"}};
        for (String[] c : cases) {
            AlertDialog ap = wifiChoice(wifi, 0);
            type(ap, R.id.editText1, c[0]);
            type(ap, R.id.editText2, c[1]);
            press(ap);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        AlertDialog list = wifiChoice(wifi, 1);
        AlertDialog sta = next(() -> shadowOf(list).clickOnItem(0));
        // The station dialog is confirmed without a password.
        press(sta);
        assertEquals("Please enter the password", ShadowToast.getTextOfLatestToast());
        run(500);
        // After a short run no Wi-Fi set request appears in the log, so every refused dialog
        // stopped before sending.
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("network.cgi?set")));
    }

    @Test
    public void gatewayTimeTakesServerSyncIntervalAndTimeZone() {
        main = openLanGateway();
        View s = settings(main);
        EditText time = s.findViewById(R.id.gateway_time_edit_text);
        // The field shows only the GMT offset of the zone, while the dialog shows the offset with
        // a place name.
        waitFor("the time zone", () -> time.getText().toString().equals("(GMT+01:00)"));
        AlertDialog ntp = next(() -> s.findViewById(R.id.gateway_time_img).performClick());
        EditText server = ntp.findViewById(R.id.editText1), zone = ntp.findViewById(R.id.editText3);
        assertEquals("Germany", server.getText().toString());
        assertEquals("24", ((EditText) ntp.findViewById(R.id.editText2)).getText().toString());
        assertEquals("(GMT+01:00) Germany", zone.getText().toString());

        AlertDialog servers = next(() -> ntp.findViewById(R.id.ic_ntp_ic_sever_choose).performClick());
        shadowOf(servers).clickOnItem(items(servers).indexOf("Taiwan"));
        AlertDialog zones = next(zone::performClick);
        // Looking items up with indexOf keeps the test independent of list order; a missing label
        // gives -1, and clicking that fails the test.
        shadowOf(zones).clickOnItem(items(zones).indexOf("(GMT+08:00) Taipei"));
        assertEquals("Taiwan", server.getText().toString());
        type(ntp, R.id.editText2, "12");
        press(ntp);
        waitFor("the new time zone", () -> time.getText().toString().equals("(GMT+08:00)"));
        assertTrue(gateway.requests().contains("/network.cgi?ntpcommit"));
        // The gateway stores a server host and a zone code, not the labels picked in the dialogs.
        assertEquals("tock.stdtime.gov.tw", setting("ntpserver"));
        assertEquals("12", setting("ntpsynctime"));
        assertEquals("31", setting("timezone"));
    }

    @Test
    public void firmwareIsCheckedAndUpdatedFromSettings() {
        main = openLanGateway();
        View check = settings(main).findViewById(R.id.check_firmware_img);
        // The first check finds newer firmware and offers it in a dialog.
        AlertDialog offer = next(check::performClick);
        assertEquals("New firmware", shadowOf(offer).getTitle().toString());
        press(offer);
        waitFor("the update", () -> ShadowToast.showedToast("Firmware updated"));
        assertTrue(ShadowToast.showedToast("Updating firmware"));
        assertEquals("1.80", setting("swversion"));

        // A second check after the update reports that nothing newer exists.
        check.performClick();
        waitFor("the check", () -> ShadowToast.showedToast("The firmware is up to date"));
    }

    @Test
    public void gatewayIsBackedUpRestoredAndRebooted() {
        main = openLanGateway();
        View s = settings(main);
        // confirm opens the dialog and checks its title; run() then presses its OK.
        confirm(s, R.id.btn_back_settings, "Back up the settings to the gateway?").run();
        waitFor("the backup", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        tap(s.findViewById(R.id.userlock));
        waitFor("the user lock", () -> checkbox("user_lock") == 1);
        // The latest toast already reads "Completed" from the backup, so the restore wait also
        // needs the count to grow past this value.
        int toasts = ShadowToast.shownToastCount();
        confirm(s, R.id.btn_restore_settings, "Restore the settings from the gateway?").run();
        waitFor("the restore", () -> checkbox("user_lock") == 0 && ShadowToast.shownToastCount() > toasts);
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());

        // confirm opens the reboot confirmation first. next then records it as the previous
        // dialog, presses its OK and waits for the follow-up message dialog.
        AlertDialog done = next(confirm(s, R.id.btn_reboot, "Reboot the gateway?"));
        assertTrue(gateway.requests().contains("/network.cgi?reboot"));
        assertEquals("The gateway is rebooting. Please log in again.", shadowOf(done).getMessage().toString());
        press(done);
        assertBackAtLogin(main);
    }

    @Test
    public void languageRestartsTheApp() {
        main = openLanGateway();
        EditText language = settings(main).findViewById(R.id.language_edit_text);
        assertEquals("English", language.getText().toString());
        AlertDialog list = next(language::performClick);
        shadowOf(list).clickOnItem(items(list).indexOf("Japanese"));
        assertBackAtLogin(main);
        // The language choice changes the application's locale, not just the screen's.
        assertEquals("ja", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        LoginActivity login = startLogin();
        assertEquals("ja", login.getResources().getConfiguration().locale.getLanguage());
        // Waits for the gateway list of a newly started login screen to contain the localized add
        // entry.
        waitFor("the list in Japanese", () -> texts(gatewayList(login)).contains("ゲートウェイを追加"));
    }

    @Test
    public void logoutReturnsToTheGatewayList() {
        main = openLanGateway();
        View s = settings(main);
        // On a LAN session the clear-all and siren options are not shown.
        assertFalse(s.findViewById(R.id.clear_all_device).isShown() || s.findViewById(R.id.show_gateway_siren).isShown());
        s.findViewById(R.id.btn_logout).performClick();
        assertBackAtLogin(main);
    }

    @Test
    public void accountGoesToTheGatewayWithThisPhonesRegistration() {
        main = openLanGateway();
        // Waits for the gateway to hold this phone's registration before the account is edited.
        waitFor("the registration", () -> !registrations().isEmpty());
        View s = settings(main);
        EditText wifi = s.findViewById(R.id.wifi_mode_edit_text);
        // A filled Wi-Fi field shows the settings have loaded before the account fields are typed
        // in.
        waitFor("the Wi-Fi mode", () -> wifi.length() > 0);
        ((EditText) s.findViewById(R.id.user_name_edit_text)).setText("Ann");
        ((EditText) s.findViewById(R.id.email_edit_text)).setText("ann@example.org");
        ((EditText) s.findViewById(R.id.password_edit_text)).setText("pw1");
        // Closing the settings dialog with back is what sends the account to the gateway.
        MainActivity.settingFragment.getDialog().onBackPressed();
        waitFor("the account", () -> registrations().toString().contains("ann@example.org"));
        JsonObject me = registrations().get(0).getAsJsonObject();
        // Only one registration remains, and its token matches this phone's registerID, so the
        // account is stored on that registration and not added as a second.
        assertEquals(1, registrations().size());
        assertEquals(BaseActivity.registerID, me.get("token").getAsString());
        assertEquals("Ann", me.get("username").getAsString());
        assertEquals("pw1", me.get("password").getAsString());
    }

    @Test
    public void optionsAreKeptAndAct() {
        main = openP2pGateway(UID);
        View s = settings(main);
        // tap() is used instead of performClick so each checkbox sees a real press and release.
        tap(s.findViewById(R.id.directentry));
        tap(s.findViewById(R.id.hide_scene));
        assertEquals(View.GONE, SceneFragment.cameraViewLayout.getVisibility());
        tap(s.findViewById(R.id.userlock));
        waitFor("the user lock", () -> userCheckbox("user_lock") == 1);
        tap(s.findViewById(R.id.clear_all_device));
        waitFor("the clear-all menu", () -> userCheckbox("clear_all") == 1);
        tap(s.findViewById(R.id.show_gateway_siren));
        waitFor("the gateway siren", () -> userCheckbox("siren") == 1);
        tap(s.findViewById(R.id.do_scene_retry));
        waitFor("the scene retry", () -> setting("doscenemode").equals("1"));
        MainActivity.settingFragment.getDialog().onBackPressed();
        // After settings close, the siren option shows the view of an observer whose channel
        // functype is 1.
        waitFor("the siren tile", () -> MainActivity.sSensorObservable.observers.stream()
                .anyMatch(x -> x.getChannel().functype == 1 && x.getSensorView().getVisibility() == View.VISIBLE));

        // With the user lock on, Settings from the menu asks for a login first.
        AlertDialog login = lockedSettings(main);
        type(login, R.id.username, "admin");
        type(login, R.id.password, "wrong");
        press(login);
        assertEquals("Password does not match", ShadowToast.getTextOfLatestToast());
        // After the failed login a fresh menu and login dialog are opened.
        login = lockedSettings(main);
        type(login, R.id.username, "admin");
        type(login, R.id.password, "admin");
        press(login);
        waitFor("the settings", () -> MainActivity.settingFragment.isResumed());
        // Every option toggled above is still checked when settings are opened again.
        for (int id : new int[]{R.id.directentry, R.id.hide_scene, R.id.userlock, R.id.clear_all_device, R.id.do_scene_retry, R.id.show_gateway_siren})
            assertTrue(((CheckBox) MainActivity.settingFragment.getView().findViewById(id)).isChecked());
        // the second toggle of the scene retry leaves the gateway reachable
        tap(MainActivity.settingFragment.getView().findViewById(R.id.do_scene_retry));
        waitFor("the scene retry off", () -> setting("doscenemode").equals("0"));
        tap(MainActivity.settingFragment.getView().findViewById(R.id.show_gateway_siren));
        MainActivity.settingFragment.getDialog().onBackPressed();
        // Turning the siren option off clears its gateway flag and hides that observer's view
        // again.
        waitFor("the siren tile gone", () -> userCheckbox("siren") == 0 && MainActivity.sSensorObservable.observers.stream()
                .noneMatch(x -> x.getChannel().functype == 1 && x.getSensorView().getVisibility() == View.VISIBLE));

        // With direct entry on, a new login screen goes straight on to MainActivity.
        Intent opened = shadowOf(startLogin()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The menu (with its clear-all entry) then Settings, which asks to log in. */
    private AlertDialog lockedSettings(MainActivity main) {
        // Also checks that the menu lists the clear-all entry, which the P2P session shows.
        AlertDialog menu = next(() -> main.findViewById(R.id.setting_button).performClick());
        assertTrue(items(menu).contains("Clear all devices"));
        AlertDialog login = next(() -> shadowOf(menu).clickOnItem(items(menu).indexOf("Settings")));
        assertEquals("Log in", shadowOf(login).getTitle().toString());
        return login;
    }

    private int userCheckbox(String key) {
        // Reads userdata.checkbox, a different object from the document.checkbox read by
        // checkbox(). A missing key fails with a Gson or null exception.
        return gateway.state().getAsJsonObject("userdata").getAsJsonObject("checkbox").get(key).getAsInt();
    }

    private com.google.gson.JsonArray registrations() {
        // Array of registered devices inside the gateway's document object.
        return gateway.state().getAsJsonObject("document").getAsJsonArray("registeredDevices");
    }

    private String setting(String key) {
        // String value from the gateway's settings object; numbers come back in their text form.
        return gateway.state().getAsJsonObject("settings").get(key).getAsString();
    }

    private int checkbox(String key) {
        return gateway.state().getAsJsonObject("document").getAsJsonObject("checkbox").get(key).getAsInt();
    }

    /** Opens Settings from the main screen's setting button. */
    private View settings(MainActivity main) {
        // The menu button is used only once the pager has an adapter, that is, once the main
        // screen's tabs are set up.
        waitFor("the tabs", () -> ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null);
        AlertDialog menu = next(() -> main.findViewById(R.id.setting_button).performClick());
        shadowOf(menu).clickOnItem(items(menu).indexOf("Settings"));
        // Settings is a static fragment on MainActivity, so its view is returned only after it
        // resumes.
        waitFor("the settings", () -> MainActivity.settingFragment.isResumed());
        return MainActivity.settingFragment.getView();
    }

    private AlertDialog wifiChoice(EditText wifi, int item) {
        // Opens the mode list from the field, picks one item and returns the dialog that item
        // opens.
        AlertDialog modes = next(wifi::performClick);
        return next(() -> shadowOf(modes).clickOnItem(item));
    }

    /** Opens the button's confirmation; the returned action presses its OK. */
    private Runnable confirm(View s, int button, String title) {
        AlertDialog d = next(() -> s.findViewById(button).performClick());
        assertEquals(title, shadowOf(d).getTitle().toString());
        return () -> press(d);
    }

    private static void assertBackAtLogin(MainActivity main) {
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // start.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Does the action, then waits for a new dialog (not a progress one) to show. */
    private static AlertDialog next(Runnable action) {
        // Recorded first, so a dialog that was already showing cannot satisfy the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor("a dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so it is left out; otherwise a busy spinner
            // would be returned instead of the dialog the action opens.
            return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's OK; its listener runs from the main looper. */
    private static void press(AlertDialog d) {
        // Only the positive button is pressed; run(200) lets the listener and the work it posts go
        // ahead.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
    }

    private static List<String> items(AlertDialog d) {
        // Copies the items into Strings so indexOf, contains and list equality compare them with
        // String literals.
        List<String> out = new LinkedList<>();
        for (CharSequence c : shadowOf(d).getItems()) out.add(c.toString());
        return out;
    }

    private static void type(AlertDialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** A finger's tap on a shown view: it is pressed while its click runs. */
    private static void tap(View v) {
        // A hidden option fails here instead of being toggled without the user being able to see
        // it.
        assertTrue(v.isShown());
        long t = SystemClock.uptimeMillis();
        // A press and a release at (1,1) inside the view, 80 ms apart, make up one tap that
        // toggles the checkbox.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        run(300);
    }

    @Test
    public void gatewayTimeRefusesAnEmptySyncIntervalOrAnUnknownServer() throws Exception {
        main = openLanGateway();
        View s = settings(main);
        AlertDialog ntp = next(() -> s.findViewById(R.id.gateway_time_img).performClick());
        // An emptied sync interval is refused before any NTP request is made.
        type(ntp, R.id.editText2, "");
        press(ntp);
        assertEquals("Input can't be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("setntp")));

        // Sets a server the dialog does not list straight on the gateway over HTTP, bypassing the
        // app.
        new URL("http://" + address + "/network.cgi?setntpserver=ntp.example.net").openStream().close();
        // Clears the toast history so the next assertion can only see a toast shown by the second
        // dialog.
        ShadowToast.reset();
        AlertDialog unknown = next(() -> s.findViewById(R.id.gateway_time_img).performClick());
        press(unknown);
        assertEquals("Input can't be empty", ShadowToast.getTextOfLatestToast());
        // The refused dialog leaves the server set by the direct request unchanged.
        assertEquals("ntp.example.net", setting("ntpserver"));
    }

    @Test
    public void backupGoesOnWhenTheSettingsAreClosed() {
        main = openLanGateway();
        View s = settings(main);
        // With the gateway slowed down, the settings are closed before the backup has been
        // answered.
        gateway.delayMs = 1000; // a slow gateway: the user leaves the settings before its answer
        confirm(s, R.id.btn_back_settings, "Back up the settings to the gateway?").run();
        MainActivity.settingFragment.getDialog().onBackPressed();
        waitFor("the backup", () -> gateway.requests().contains("/network.cgi?backupappconfig"));
        run(1500);
        // After the late answer arrives, the closed settings fragment has not been added back.
        assertFalse(MainActivity.settingFragment.isAdded());
    }
}
