/*
 * Opens device screens on a gateway added through the login screen and drives them as a user
 * would. It covers renaming, the settings menu (configuration, notifications, security, removal),
 * and the switch, meter, dimmer, curtain, siren, door-lock and keypad screens. openGateway keeps
 * the activity controller so leaveTheApp can pause, stop and destroy it. open stores the shown
 * fragment in f, which view, text, log and menu then read. Results are checked in the gateway's
 * state (basicvalue, config, usercodes, targetNames) and on screen, with waits wherever the app
 * answers asynchronously.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.sensor.BasicSensorFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SensorScreensTest extends AppTestBase {
    /**
     * Template for the gateway's checkbox settings. The two %d placeholders take the siren and
     * clear_all values.
     */
    private static final String CHECKBOX = "{\"pro_macro\":0,\"siren\":%d,\"clear_all\":%d,\"pro_schedule\":0,\"pro_room\":0,"
            + "\"user_lock\":0,\"pro_scene\":0,\"daylight\":0}";
    private ActivityController<MainActivity> app;
    private MainActivity main;
    /**
     * The sensor screen opened last by open, which close dismisses.
     */
    private BasicSensorFragment f;

    @After
    public void leaveTheApp() {
        // the app keeps its state in static fields: leave it as the user would, before the next test
        if (app != null) {
            app.pause().stop().destroy();
            // Gives posted work and request threads time to end after destroy.
            run(1000);
        }
    }

    @Test
    public void sensorScreenRenamesAndLogsEventsUntilCleared() {
        openGateway(address);
        open(2);
        // The title opens a rename dialog. The new name must appear on the screen, on the tile,
        // and under key 1.2.0 in the gateway's targetNames.
        tap(view(R.id.title));
        ((EditText) dialog().findViewById(R.id.editText1)).setText("Desk Lamp");
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Desk Lamp", ((TextView) view(R.id.title)).getText().toString());
        assertTrue(texts(sensor(2).getSensorView()).contains("Desk Lamp"));
        waitFor("the new name on the gateway", () -> "Desk Lamp".equals(
                gateway.state().getAsJsonObject("document").getAsJsonObject("targetNames").get("1.2.0").getAsString()));

        ListView log = (ListView) view(R.id.listView1);
        // Each reported event adds one line at the top of the log, and the clear button empties
        // it.
        int before = log.getAdapter().getCount();
        gateway.report(2, 0, 5002, 0, 0);
        waitFor("the event in the log", () -> log.getAdapter().getCount() == before + 1);
        assertTrue(log.getAdapter().getItem(0).toString().contains("Changed to OFF"));
        tap(view(R.id.clearbutton));
        assertEquals(0, log.getAdapter().getCount());
    }

    @Test
    public void settingsMenuConfiguresNotifiesSecuresAndRemovesTheDevice() throws Exception {
        // Sent to the gateway before the app connects, with siren 0 and clear_all 1.
        gatewayGets("jsonsetall={\"checkbox\":" + String.format(CHECKBOX, 0, 1) + "}");
        openGateway(address);
        open(12);
        // Writes 7 to parameter 5 of device 12, reads it back into the emptied field, then checks
        // that neither button changes the field while inside outOfReach.
        menu(R.string.dialog_msg_set_config);
        AlertDialog config = dialog();
        ((EditText) config.findViewById(R.id.param)).setText("5");
        EditText value = (EditText) config.findViewById(R.id.value);
        value.setText("7");
        tap(config.findViewById(R.id.btn_write));
        waitFor("the written value", () -> "7".equals(config(12, "5")));
        waitFor("the toast", () -> "Completed".equals(ShadowToast.getTextOfLatestToast()));
        value.setText("");
        tap(config.findViewById(R.id.btn_read));
        waitFor("the read value", () -> value.getText().toString().equals("7"));
        outOfReach(main, () -> config.findViewById(R.id.btn_write).performClick());
        outOfReach(main, () -> config.findViewById(R.id.btn_read).performClick());
        assertEquals("7", value.getText().toString());
        tap(config.findViewById(R.id.btn_done));

        menu(R.string.dialog_msg_set_notification);
        // Toggling tamper and confirming must give tampernotify 1 and leave lowbattnotify at 0.
        tap(dialog().findViewById(R.id.set_tamper));
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("tamper notification off", () -> gateway.channel(12, 0).get("tampernotify").getAsInt() == 1);
        assertEquals(0, gateway.channel(12, 0).get("lowbattnotify").getAsInt());

        menu(R.string.dialog_msg_set_security); // unticked, then cancelled: still on when it opens again
        tap(dialog().findViewById(R.id.set_security));
        tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        menu(R.string.dialog_msg_set_security);
        assertTrue(((CheckBox) dialog().findViewById(R.id.set_security)).isChecked());
        // Confirmed this time, so mainscene becomes 1.
        tap(dialog().findViewById(R.id.set_security));
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("security off", () -> gateway.channel(12, 0).get("mainscene").getAsInt() == 1);

        // Removal asks for confirmation and then the password. With admin, the channel, the tile
        // and the open screen all disappear.
        menu(R.string.dialog_msg_remove_device);
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        password("admin");
        waitFor("the device gone from the gateway", () -> gateway.channel(12, 0) == null);
        waitFor("the tile gone", () -> main.sensorListView.getSensors().stream().noneMatch(s -> s.getDevice().uid == 12));
        assertNull(screen());
    }

    @Test
    public void sensorScreenRefusesAnEmptyNameAndAWrongRemovalPassword() throws Exception {
        gatewayGets("jsonsetall={\"checkbox\":" + String.format(CHECKBOX, 0, 1) + "}");
        openGateway(address);
        open(2);
        tap(view(R.id.title));
        ((EditText) dialog().findViewById(R.id.editText1)).setText("");
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(main.getString(R.string.toast_error_cant_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Living Lamp", ((TextView) view(R.id.title)).getText().toString());

        menu(R.string.dialog_msg_remove_device);
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // A wrong password gives a toast, leaves device 2 on the gateway and its screen open,
        // sends no removefailnode request, and keeps the old name.
        password("wrong");
        assertEquals(main.getString(R.string.toast_error_password_not_correct), ShadowToast.getTextOfLatestToast());
        // Allows time for any removal request to show up before checking that none was sent.
        run(500);
        assertNotNull(gateway.channel(2, 0));
        assertNotNull(screen());
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("removefailnode")));
        assertEquals("Living Lamp", gateway.state().getAsJsonObject("document").getAsJsonObject("targetNames").get("1.2.0").getAsString());
    }

    @Test
    public void switchPlugValveAndMeterScreensSwitchRefreshAndRead() {
        openGateway(address);
        open(2);
        // Device 2 opens as ON. Its image switches it so that basicvalue becomes 0, and both the
        // screen and the tile show OFF.
        assertEquals("ON", text(R.id.value));
        tap(view(R.id.imageView2));
        waitFor("the lamp off", () -> basic(2) == 0);
        waitFor("the screen off", () -> text(R.id.value).equals("OFF"));
        waitFor("the tile off", () -> texts(sensor(2).getSensorView()).contains("OFF"));
        // The refresh button sends getswitch for uid 2.
        tap(view(R.id.get_switch));
        waitFor("the refresh", () -> gateway.requests().stream().anyMatch(r -> r.contains("\"getswitch\",\"uid\":2}")));
        close();

        open(3);
        assertEquals("45.0W", text(R.id.value));
        // A reading of 1200 shows as 120.0W on the screen and 120.0 W on the tile, so values are
        // in tenths of a watt.
        gateway.report(3, 0, 4804, 255, 1200);
        waitFor("the new reading", () -> text(R.id.value).equals("120.0W"));
        assertTrue(log(0).contains("Changed to 120.0W"));
        assertTrue(texts(sensor(3).getSensorView()).contains("120.0 W"));
        close();

        open(4);
        // Device 4 hides the switch image and shows only its reading.
        assertEquals(View.GONE, view(R.id.imageView2).getVisibility());
        assertEquals("0.0W", text(R.id.value));
        close();

        open(25);
        // Device 25's image sets basicvalue 255, and its tile then shows ON.
        tap(view(R.id.imageView2));
        waitFor("the valve open", () -> basic(25) == 255);
        waitFor("the tile on", () -> texts(sensor(25).getSensorView()).contains("ON"));
    }

    @Test
    public void dimmerSetsItsLevelBySliderMinMaxAndRefreshes() {
        openGateway(address);
        open(5);
        assertEquals("50%", text(R.id.percent));
        // A reported level of 70 shows as 70% and adds a log line. The dimmer has its own clear
        // button id.
        gateway.report(5, 0, 5002, 70, 0);
        waitFor("the reported level", () -> text(R.id.percent).equals("70%"));
        assertTrue(log(0).contains("Changed to 70"));
        tap(view(R.id.dimmer_btnclear));
        assertEquals(0, ((ListView) view(R.id.listView1)).getAdapter().getCount());
        // The max and min images send 99 and 0, and the slider sends its progress.
        tap(view(R.id.imageView4));
        waitFor("full light", () -> basic(5) == 99);
        waitFor("99%", () -> text(R.id.percent).equals("99%"));
        tap(view(R.id.imageView3));
        waitFor("no light", () -> basic(5) == 0);
        waitFor("0%", () -> text(R.id.percent).equals("0%"));
        slide((SeekBar) view(R.id.seekBar1), 30);
        waitFor("the slider's level", () -> basic(5) == 30);
        waitFor("30%", () -> text(R.id.percent).equals("30%"));
        tap(view(R.id.get_switch));
        waitFor("the refresh", () -> gateway.requests().stream().anyMatch(r -> r.contains("\"getswitch\",\"uid\":5}")));
    }

    @Test
    public void curtainMovesByButtonsOpensClosesAndBySlider() {
        openGateway(address);
        open(6);
        // Holding + for a second raises the curtain. The level then shown must match the gateway's
        // basicvalue.
        hold(R.id.btn_plus);
        int up = level();
        assertTrue(up > 0);
        waitFor("the level after +", () -> basic(6) == up);
        // the screen asks the curtain's position again 5 s after a move: let that answer come first
        nextEventSeen();
        hold(R.id.btn_minus);
        int down = level();
        assertTrue(down < up);
        waitFor("the level after -", () -> basic(6) == down);

        // The open and close images send 99 and 0, and the slider sends 40.
        tap(view(R.id.imageView4));
        waitFor("open", () -> basic(6) == 99);
        waitFor("99%", () -> text(R.id.value).equals("99%"));
        tap(view(R.id.imageView3));
        waitFor("closed", () -> basic(6) == 0);
        waitFor("0%", () -> text(R.id.value).equals("0%"));
        slide((SeekBar) view(R.id.seekBar1), 40);
        waitFor("the slider's level", () -> basic(6) == 40);
        waitFor("40%", () -> text(R.id.value).equals("40%"));
    }

    @Test
    public void sirenPlaysSixTonesAndMutes() {
        openGateway(address);
        open(7);
        // Each tone image sends its position, 1 to 6. The last pressed tone turns red while tone 1
        // stays white, and tapping the text mutes to 0, turning tone 6 white again.
        int[] tones = {R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView7};
        for (int i = 0; i < 6; i++) {
            int tone = i + 1;
            tap(view(tones[i]));
            waitFor("tone " + tone, () -> basic(7) == tone);
        }
        assertEquals(R.drawable.ic_siren_6_red, drawable(tones[5]));
        assertEquals(R.drawable.ic_siren_1_white, drawable(tones[0]));
        tap(view(R.id.textView1));
        waitFor("muted", () -> basic(7) == 0);
        assertEquals(R.drawable.ic_siren_6_white, drawable(tones[5]));
    }

    @Test
    public void gatewaysInnerSirenPlaysTonesAndMutesOverP2p() throws Exception {
        String uid = "GATEWAYSIREN00000001";
        // Siren is set to 1 before connecting, and the inner siren's tile (uid 0) must then become
        // visible.
        gatewayGets("jsonsetuserdata={\"checkbox\":" + String.format(CHECKBOX, 1, 0) + "}");
        // The system property pairs the twenty-character UID with the test gateway's address for
        // the P2P connection.
        System.setProperty("p2p.devices", uid + "=" + address);
        try {
            openGateway(uid);
            waitFor("the inner siren's tile", () -> sensor(0).getSensorView().getVisibility() == View.VISIBLE);
            open(0);
            tap(view(R.id.imageView4));
            // The gateway's own siren is driven through its syssound setting rather than a
            // device's basicvalue.
            waitFor("the gateway's tone", () -> gateway.state().getAsJsonObject("settings").get("syssound").getAsInt() == 3);
            tap(view(R.id.textView1));
            waitFor("the gateway muted", () -> gateway.state().getAsJsonObject("settings").get("syssound").getAsInt() == 0);
        } finally {
            // Cleared in finally so that the property and MainActivity's static version fields do
            // not leak into later tests.
            System.clearProperty("p2p.devices");
            MainActivity.gGatewayver = 0;
            MainActivity.gCompareVer = 0.0;
        }
    }

    @Test
    public void doorLockLocksAndSetsReadsAndRemovesAUserCode() {
        openGateway(address);
        open(8);
        // The lock image toggles the lock: unlocked is basicvalue 0 and locked is 255, with UNLOCK
        // logged.
        tap(view(R.id.imageView2));
        waitFor("unlocked", () -> basic(8) == 0);
        String unlock = main.getString(R.string.macro_status_doorlock_unlock);
        waitFor("the tile unlocked", () -> texts(sensor(8).getSensorView()).contains(unlock));
        assertTrue(log(0).contains("UNLOCK"));
        tap(view(R.id.imageView2));
        waitFor("locked", () -> basic(8) == 255);

        menu(R.string.dialog_msg_set_usercode);
        AlertDialog pad = dialog();
        // Keys 152468: the first two digits form user id 15 and the next four form code 2468.
        keys(pad, "152468");
        assertEquals("15", ((Button) pad.findViewById(R.id.useridtext)).getText().toString());
        Button code = (Button) pad.findViewById(R.id.usercodetext);
        assertEquals("2468", code.getText().toString());
        tap(pad.findViewById(R.id.setbtn));
        // The lock stores the code as character codes, so digits 2, 4, 6, 8 become 50, 52, 54, 56.
        waitFor("the code on the lock", () -> "[50,52,54,56]".equals(String.valueOf(userCodes().get("15"))));
        tap(code);
        tap(pad.findViewById(R.id.getbtn));
        waitFor("the code read back", () -> code.getText().toString().equals("2468"));
        tap(pad.findViewById(R.id.removebtn));
        waitFor("the code removed", () -> !userCodes().has("15"));
        tap(pad.findViewById(R.id.getbtn));
        // With no code stored, the field shows - - - -.
        waitFor("no code", () -> code.getText().toString().equals("- - - -"));
        // the id cleared before the read repeats: the repeat asks for the same id
        long asked = gateway.requests().stream().filter(r -> r.contains("usercodeget")).count();
        tap(pad.findViewById(R.id.getbtn));
        tap(pad.findViewById(R.id.useridtext));
        waitFor("the read repeated", () -> gateway.requests().stream().filter(r -> r.contains("usercodeget")).count() == asked + 2);
    }

    @Test
    public void keypadStartsNoIdWithZeroCapsIdsAt20AndSetsOnlyFourDigitCodes() {
        openGateway(address);
        open(8);
        menu(R.string.dialog_msg_set_usercode);
        AlertDialog pad = dialog();
        Button id = (Button) pad.findViewById(R.id.useridtext);
        // A leading 0 is not taken as an id. Then 2 and 7 make 27, which is capped at 20, and 123
        // goes into the code.
        keys(pad, "0");
        assertEquals("", id.getText().toString());
        keys(pad, "27123");
        assertEquals("20", id.getText().toString());
        assertEquals("123", ((Button) pad.findViewById(R.id.usercodetext)).getText().toString());
        // Set with only three digits sends nothing. Later digits fill the code to four, so the 5
        // in 45 is not kept and the code reads 1234.
        tap(pad.findViewById(R.id.setbtn));
        keys(pad, "45");
        assertEquals("1234", ((Button) pad.findViewById(R.id.usercodetext)).getText().toString());
        // Tapping the id starts it again, so 3 gives id 3.
        tap(id);
        keys(pad, "3");
        assertEquals("3", id.getText().toString());
        run(500);
        // No usercodeset request may have been sent at all.
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("usercodeset")));
    }

    /** As openFirstGateway, keeping the main screen's controller for leaving the app after the test. */
    private void openGateway(String uid) {
        addGateway("Home", uid, "admin", "admin");
        LoginActivity login = startLogin();
        // Taps the first gateway in the login list and builds MainActivity from the intent that
        // login started.
        gatewayList(login).getChildAt(0).performClick();
        app = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        main = app.get();
        // Waits until the sensor list exists and holds at least one sensor.
        waitFor("the devices", () -> main.sensorListView != null && main.sensorListView.getSensors().size() > 0);
    }

    private Sensor sensor(int uid) {
        // The first sensor of the device on any channel. get() throws if there is none.
        return main.sensorListView.getSensors().stream().filter(s -> s.getDevice().uid == uid).findFirst().get();
    }

    /** Shows the Sensor tab and taps the device's tile. */
    private void open(int uid) {
        ((View) main.findViewById(R.id.sensor).getParent().getParent()).performClick();
        GridView grid = (GridView) main.sensorListView.findViewById(R.id.listView);
        // setSelection scrolls the grid toward the tile, and this repeats until the tile's view is
        // a child of the grid, so the click lands on a shown tile.
        waitFor("the tile", () -> {
            grid.setSelection(main.sensorListView.getSensors().indexOf(sensor(uid)));
            return sensor(uid).getSensorView().getParent() == grid;
        });
        sensor(uid).getSensorView().performClick();
        waitFor("the sensor screen", () -> screen() != null && screen().getView() != null && screen().getDialog().isShowing());
        f = screen();
    }

    private void close() {
        // Dismisses the fragment directly. The wait makes sure it is gone before the next open.
        f.dismiss();
        waitFor("the screen closed", () -> screen() == null);
    }

    private BasicSensorFragment screen() {
        return (BasicSensorFragment) main.getFragmentManager().findFragmentByTag("sensor");
    }

    private View view(int id) {
        return f.getDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String log(int line) {
        return ((ListView) view(R.id.listView1)).getAdapter().getItem(line).toString();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private int level() {
        // The percent text as a number, so 45% gives 45.
        return Integer.parseInt(text(R.id.value).replace("%", ""));
    }

    /** Waits for the gateway's next event and for the app to have polled it. */
    private void nextEventSeen() {
        int n = events();
        waitFor("the gateway's next event", () -> events() > n);
        // The app's poll asks for the index after the newest event: with 7 events stored, it
        // requests jsongetevent=8.
        String next = "/network.cgi?jsongetevent=" + (events() + 1);
        waitFor("the app up to date", () -> gateway.requests().contains(next));
    }

    private int events() {
        return gateway.state().getAsJsonArray("events").size();
    }

    private int basic(int uid) {
        return gateway.channel(uid, 0).get("basicvalue").getAsInt();
    }

    private String config(int uid, String key) {
        JsonObject c = gateway.state().getAsJsonObject("config").getAsJsonObject(String.valueOf(uid));
        // Null when the device has no config object or no such key.
        return c == null || !c.has(key) ? null : c.get(key).getAsString();
    }

    private JsonObject userCodes() {
        return gateway.state().getAsJsonObject("usercodes").getAsJsonObject("8");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(View v) {
        v.performClick();
        // Runs 200 ms of main-looper time after the click so that dialogs and posted handlers
        // settle.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Taps the setting button of the screen and the menu's entry. */
    private void menu(int entry) {
        tap(f.getDialog().findViewById(R.id.settingbutton));
        // The menu is the latest alert dialog's list, and entries are matched by their string
        // resource text.
        ListView items = dialog().getListView();
        String label = main.getString(entry);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Reached only when no entry matches the label.
        fail("no menu entry " + label);
    }

    private void password(String password) {
        AlertDialog d = dialog();
        // Takes the first EditText in the dialog's view tree.
        find(d.getWindow().getDecorView(), EditText.class).setText(password);
        tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Depth-first search for the first view of the given type, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void keys(AlertDialog pad, String digits) {
        int[] ids = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        // Each digit character maps to its key id through c - '0'.
        for (char c : digits.toCharArray()) tap(pad.findViewById(ids[c - '0']));
    }

    /** Drags the slider to a value and lets go. */
    private static void slide(SeekBar bar, int value) {
        // Calls the bar's listener start and stop around setProgress, as a finger drag would,
        // instead of dispatching touches.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(value);
        l.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Holds a button down for a second. */
    private void hold(int id) {
        // Touch down, one second of looper time, then touch up.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A request to the gateway from elsewhere (another phone), before the app opens it. */
    private void gatewayGets(String query) throws Exception {
        // Splits after the first '=' and URL-encodes only the value, so the JSON reaches
        // network.cgi as one parameter. The stream is opened and closed only for its effect on the
        // gateway.
        int at = query.indexOf('=') + 1;
        new URL("http://" + address + "/network.cgi?" + query.substring(0, at)
                + URLEncoder.encode(query.substring(at), "UTF-8")).openStream().close();
    }
}
