/*
 * Robolectric tests exercise MainActivity against the gateway reached over HTTP at address. They
 * cover tab paging and the poll indicator, sensor tiles following gateway reports, switching from
 * a sensor screen, include, security include and exclude, clearing all with a password, adding
 * cameras, settings behind a user lock, and notification flags on every device. Each test opens
 * the screen with open(), acts through the setting button's menu, tabs or tiles, then polls with
 * waitFor on gateway.requests(), gateway.state() or the tile list. After each test the two P2P
 * properties are cleared, and the activity's sensor receiver and the threads of the static camera
 * list are stopped, so nothing reaches the next test.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.google.gson.JsonElement;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.MeterSensorFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenJobsTest extends AppTestBase {
    /**
     * Two 20-character camera UIDs. CAM1 is the scanned and answering camera, and CAM2 is the LAN
     * search result.
     */
    private static final String CAM1 = "CAMAAAAAAAAAAAAAAAA1", CAM2 = "CAMBBBBBBBBBBBBBBBB2";
    /**
     * Set by open(); it stays null if a test fails before that, which the cleanup checks.
     */
    private MainActivity main;

    @After
    public void leaveMainScreen() {
        System.clearProperty("p2p.cameras");
        System.clearProperty("p2p.lansearch");
        if (main != null) {
            // The receiver is registered with the process-wide LocalBroadcastManager, so without
            // this it would keep receiving in later tests.
            LocalBroadcastManager.getInstance(main).unregisterReceiver(main.sensorReceiver);
            // sCameraDevices is static, so its camera threads would otherwise outlive the
            // activity.
            for (CameraDevice c : MainActivity.sCameraDevices) c.stopP2PCameraInThread();
        }
    }

    @Test
    public void tabsSwitchThePagesStartingOnSceneAndTheLightBreathesWhilePolling() {
        open();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The screen starts on page 2, the scene tab's position in the tabs array below.
        assertEquals(2, pager.getCurrentItem());
        int[] tabs = {R.id.sensor, R.id.room, R.id.scene, R.id.macro, R.id.schedule};
        // Tab i selects page i; for example, R.id.macro at index 3 gives page 3.
        for (int i = tabs.length - 1; i >= 0; i--) {
            tab(tabs[i]);
            assertEquals(i, pager.getCurrentItem());
        }
        // The indicator's image turns green after a poll, and it is animated while polling.
        waitFor("a poll", () -> breath(main.mBreathIndicator) == R.drawable.ic_breath_green);
        assertNotNull(main.mBreathIndicator.getAnimation());

        gateway.stop();
        waitFor("the light to go red", () -> breath(main.mBreathIndicator) == R.drawable.ic_breath_red);
        // After the gateway stops, the reconnect empties the sensor list.
        waitFor("the list cleared on reconnect", () -> main.sensorListView.getSensors().isEmpty());
        // Pausing and resuming with the gateway gone makes the activity finish and start
        // LoginActivity.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main); // the user leaves and comes back
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        waitFor("the way back to the list: the gateway is gone", main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sensorTilesShowNameStateAndBatteryAndFollowGatewayEvents() {
        open();
        tab(R.id.sensor);
        assertEquals(Arrays.asList("Living Lamp", "On"), texts(tile(2).getSensorView()));
        assertEquals(Arrays.asList("Front Door", "Closed"), texts(tile(12).getSensorView()));
        assertEquals(View.VISIBLE, lowBattery(19));
        assertEquals(View.INVISIBLE, lowBattery(13));

        // The waitFor below expects five outcomes from these reports: tile 2 OFF, tile 12 open,
        // tile 19 alarm on, low battery shown on 13 and hidden again on 19.
        gateway.report(2, 0, 5002, 0, 0);
        gateway.report(12, 0, 4102, 255, 0);
        gateway.report(19, 0, 4107, 255, 0);
        gateway.report(13, 0, 4002, 0, 215);
        gateway.report(19, 0, 4003, 255, 0);
        waitFor("the tiles to follow", () -> texts(tile(2).getSensorView()).contains("OFF")
                && texts(tile(12).getSensorView()).contains(main.getString(R.string.macro_status_open))
                && texts(tile(19).getSensorView()).contains(main.getString(R.string.sensor_status_alarm_on))
                && lowBattery(13) == View.VISIBLE && lowBattery(19) == View.INVISIBLE);

        // Tapping tile 5 opens its screen as a dialog fragment tagged "sensor".
        shownTile(5).performClick();
        waitFor("the dimmer's screen", () -> main.getFragmentManager().findFragmentByTag("sensor") != null);
        BasicSensorFragment screen = (BasicSensorFragment) main.getFragmentManager().findFragmentByTag("sensor");
        assertEquals(5, screen.getSensor().getDevice().uid);
        assertTrue(screen.getDialog().isShowing());
    }

    @Test
    public void switchingFromTheSensorScreenChangesTheGatewayAndTheTile() {
        open();
        tab(R.id.sensor);
        shownTile(2).performClick();
        waitFor("the switch screen", () -> main.getFragmentManager().findFragmentByTag("sensor") instanceof MeterSensorFragment);
        MeterSensorFragment screen = (MeterSensorFragment) main.getFragmentManager().findFragmentByTag("sensor");
        // imageView2 on the switch screen sends the change, and the gateway's channel 0 basicvalue
        // becomes 0 before the tile follows.
        screen.getDialog().findViewById(R.id.imageView2).performClick();
        waitFor("the switch on the gateway", () -> gateway.channel(2, 0).get("basicvalue").getAsInt() == 0);
        waitFor("the tile", () -> texts(tile(2).getSensorView()).contains("OFF"));
    }

    @Test
    public void includeCountsDownAndTheNewDeviceAppearsOnTheGatewaysEvents() {
        open();
        menu(R.string.dialog_list_item_include);
        // Plain include sends zwnosecure with val 1; the security include test expects val 0.
        waitFor("include mode on the gateway", () -> sent("\"cmd\":\"zwnosecure\"", "\"val\":1"));
        // The include dialog is matched by its message, and its positive button offers abort.
        AlertDialog include = waitForDialog(R.string.dialog_list_item_include);
        assertEquals(main.getString(R.string.dialog_abort), include.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // texts returns a list, so its toString looks like [47]; the pattern accepts any value in
        // the forties.
        waitFor("the countdown", () -> texts(include.findViewById(R.id.countdown_text)).toString().matches("\\[4\\d\\]"));
        waitFor("the gateway's include", () -> sent("\"cmd\":\"include\""));
        // The dialog closes on gateway events, not on a button press.
        waitFor("1001 closing the dialog", () -> !include.isShowing());
        AlertDialog configuring = waitForDialog(R.string.dialog_msg_configuring);
        waitFor("1002 closing it too", () -> !configuring.isShowing());
        assertEquals(main.getString(R.string.sensor_include), ShadowToast.getTextOfLatestToast());
        waitFor("the new device", () -> tile(26) != null);
        // Besides the new device 26, the gateway must also have received abort and savedata.
        assertTrue(sent("\"cmd\":\"abort\"") && sent("\"cmd\":\"savedata\""));
    }

    @Test
    public void securityIncludeIsAbortedByItsButton() {
        open();
        menu(R.string.dialog_list_item_security_include);
        waitFor("security include on the gateway", () -> sent("\"cmd\":\"zwnosecure\"", "\"val\":0"));
        AlertDialog include = waitForDialog(R.string.dialog_list_item_include);
        // Slows the gateway's replies, so its include events come after the Abort press.
        gateway.delayMs = 1000; // a slow gateway: its include events come after the user's Abort
        waitFor("the gateway's include", () -> sent("\"cmd\":\"include\""));
        // Requests recorded up to here are skipped, so only those caused by Abort are checked.
        int before = gateway.requests().size();
        press(include, DialogInterface.BUTTON_POSITIVE);
        assertFalse(include.isShowing());
        waitFor("abort, save and security off", () -> {
            List<String> after = gateway.requests().subList(before, gateway.requests().size());
            return after.stream().anyMatch(r -> r.contains("\"abort\"")) && after.stream().anyMatch(r -> r.contains("\"savedata\""))
                    && after.stream().anyMatch(r -> r.contains("\"zwnosecure\"") && r.contains("\"val\":0"));
        });
    }

    @Test
    public void excludeRemovesTheDeviceOnTheGatewaysEvent() {
        open();
        // Devices 25 and 24 exist before exclude; only 25 must go away.
        assertNotNull(tile(25));
        menu(R.string.dialog_list_item_exclude);
        AlertDialog exclude = waitForDialog(R.string.dialog_list_item_exclude);
        waitFor("the gateway's exclude", () -> sent("\"cmd\":\"exclude\""));
        waitFor("1003 closing the dialog", () -> !exclude.isShowing());
        assertEquals(main.getString(R.string.sensor_exclude), ShadowToast.getTextOfLatestToast());
        waitFor("the device gone", () -> tile(25) == null);
        assertNotNull(tile(24));
    }

    @Test
    public void clearAllRefusesAWrongPasswordAndResetsTheGatewayWithTheRightOne() throws Exception {
        // Stored before open() so the clear-all path asks for a password.
        setOnGateway("clear_all");
        open();
        // Six log files whose deletion proves that the local logs were cleared too.
        for (int i = 0; i < 6; i++) main.openFileOutput("log" + i, 0).close();
        menu(R.string.dialog_list_item_clear_all);
        answerPassword("wrong");
        assertEquals(main.getString(R.string.toast_error_password_not_correct), ShadowToast.getTextOfLatestToast());
        // Waits long enough that a late reset request would have been recorded.
        run(500);
        assertFalse(sent("resethw"));

        menu(R.string.dialog_list_item_clear_all);
        answerPassword("admin");
        waitFor("the reset", () -> sent("\"cmd\":\"resethw\""));
        waitFor("the tiles gone", () -> tile(2) == null && tile(25) == null);
        // The gateway's device list is empty after the reset.
        assertEquals(0, gateway.state().getAsJsonArray("devices").size());
        for (int i = 0; i < 6; i++) assertFalse(Arrays.asList(main.fileList()).contains("log" + i));
    }

    @Test
    public void addedCameraIsSavedToTheGatewayAndShowsItsPictures() {
        // A P2P camera answers for CAM1, so the added camera can deliver snapshots.
        System.setProperty("p2p.cameras", CAM1);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Makes the SCAN intent resolve, so the dialog's scan button starts it for a result.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        open();
        tab(R.id.sensor);
        AlertDialog add = menu(R.string.dialog_list_item_add_camera);
        add.findViewById(R.id.button1).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CAM1));
        assertEquals(CAM1, ((EditText) add.findViewById(R.id.editText1)).getText().toString());
        // A null UID keeps the scanned value already in the field.
        fillCamera(add, null, "1234", "Porch");

        // Cameras are saved in the cameras array of the gateway's document.
        waitFor("the camera on the gateway", () -> cameras().contains(CAM1));
        assertEquals(View.VISIBLE, main.sensorListView.findViewById(R.id.pagerLayout).getVisibility());
        CameraDevice.CameraSensorView view = main.sensorListView.viewAdapter.getCameraView(0);
        assertEquals(CAM1, view.getCameraDevice().uid);
        // The camera view needs a snapshot and a green indicator before the test passes.
        waitFor("pictures", () -> view.getCameraDevice().getSnapShot() != null
                && breath((ImageView) view.findViewById(R.id.breath_view)) == R.drawable.ic_breath_green);
    }

    @Test
    public void addCameraRefusesEmptyFieldsADuplicateAndAFifthCamera() {
        open();
        // Each row blanks exactly one field: UID, password or name. The toasts are in the same
        // order.
        String[][] bad = {{"", "1234", "A"}, {CAM1, "", "A"}, {CAM1, "1234", ""}};
        int[] toasts = {R.string.toast_error_please_input_ssid, R.string.toast_error_please_input_password, R.string.toast_error_cant_empty};
        for (int i = 0; i < bad.length; i++) {
            fillCamera(menu(R.string.dialog_list_item_add_camera), bad[i][0], bad[i][1], bad[i][2]);
            assertEquals(main.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(MainActivity.sCameraDevices.isEmpty());

        AlertDialog add = menu(R.string.dialog_list_item_add_camera);
        // No search property is set yet, so the LAN search reports not found.
        add.findViewById(R.id.button2).performClick();
        assertEquals(main.getString(R.string.toast_error_not_found), ShadowToast.getTextOfLatestToast());
        System.setProperty("p2p.lansearch", CAM2);
        add.findViewById(R.id.button2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(CAM2, ((EditText) add.findViewById(R.id.editText1)).getText().toString());
        fillCamera(add, null, "1234", "Cam 2");
        // CAM2 is already added, so a second entry is refused as a duplicate.
        fillCamera(menu(R.string.dialog_list_item_add_camera), CAM2, "1234", "Again");
        assertEquals(main.getString(R.string.toast_error_duplicate_uid), ShadowToast.getTextOfLatestToast());
        // Four more attempts after CAM2 make five in all. Only C3 to C5 fit, so the list holds
        // four and C6 is refused.
        for (int i = 3; i <= 6; i++) {
            fillCamera(menu(R.string.dialog_list_item_add_camera), "CAMCCCCCCCCCCCCCCCC" + i, "1234", "Cam " + i);
        }
        assertEquals(4, MainActivity.sCameraDevices.size());
        waitFor("four cameras on the gateway", () -> cameras().size() == 4);
        // Waits so that a late save of C6 would appear on the gateway before the check.
        run(500);
        assertFalse(cameras().contains("CAMCCCCCCCCCCCCCCCC6"));
    }

    @Test
    public void settingsOpenFromTheMenu() {
        open();
        menu(R.string.main_setting);
        // settingFragment is static and shown as a dialog once it is added.
        waitFor("the settings screen", () -> MainActivity.settingFragment.isAdded());
        assertTrue(MainActivity.settingFragment.getDialog().isShowing());
    }

    @Test
    public void settingsBehindTheUserLockAskUserAndPassword() throws Exception {
        // With user_lock stored, the settings item asks for a user name and password first.
        setOnGateway("user_lock");
        open();
        // An empty pair and a wrong password both give the not-matched toast and leave settings
        // closed.
        String[][] wrong = {{"", ""}, {"admin", "nope"}};
        for (String[] login : wrong) {
            menu(R.string.main_setting);
            login(login[0], login[1]);
            assertEquals(main.getString(R.string.toast_error_password_not_matched), ShadowToast.getTextOfLatestToast());
            assertFalse(MainActivity.settingFragment.isAdded());
        }
        menu(R.string.main_setting);
        login("admin", "admin");
        waitFor("the settings screen", () -> MainActivity.settingFragment.isAdded());
    }

    @Test
    public void notificationSetsAndClearsTamperAndLowBatteryForEveryDevice() {
        open();
        AlertDialog dialog = menu("Notification");
        // Each step gives the button to press, the channel field it changes and the value expected
        // afterwards; the clear buttons set 1 and the set buttons set 0.
        Object[][] steps = {{R.id.clear_temper, "tampernotify", 1}, {R.id.set_temper, "tampernotify", 0},
                {R.id.clear_battery, "lowbattnotify", 1}, {R.id.set_battery, "lowbattnotify", 0}};
        for (Object[] step : steps) {
            dialog.findViewById((Integer) step[0]).performClick();
            waitFor(step[1] + " = " + step[2] + " on every device", () -> {
                // Checks channel 0 of every device in the gateway's list; one mismatch keeps the
                // wait going.
                for (JsonElement d : gateway.state().getAsJsonArray("devices")) {
                    int uid = d.getAsJsonObject().get("uid").getAsInt();
                    if (gateway.channel(uid, 0).get((String) step[1]).getAsInt() != (Integer) step[2]) return false;
                }
                return true;
            });
        }
        // The negative button closes the dialog without another gateway change.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    /** Opens the stand-in and waits for the tabs, built from its server data. */
    private void open() {
        main = openLanGateway();
        // The pager gets its adapter only after the gateway's data is loaded, so this marks the
        // screen ready.
        waitFor("the tabs", () -> ((ViewPager) main.findViewById(R.id.pager)).getAdapter() != null);
    }

    private void tab(int id) {
        ((View) main.findViewById(id).getParent().getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Linear search over the current tiles; null means no such device, which the include and
     * exclude tests wait for.
     */
    private Sensor tile(int uid) {
        for (Sensor s : main.sensorListView.getSensors()) if (s.getDevice().uid == uid) return s;
        return null;
    }

    /** The tile's view once the grid shows it: a reply may rebuild the tiles, and a new one has no tap handler until it is laid out. */
    private View shownTile(int uid) {
        GridView grid = (GridView) main.sensorListView.findViewById(R.id.listView);
        // Compares the view's parent with the grid, so a tile that exists but is not laid out does
        // not pass.
        waitFor("tile " + uid + " on show", () -> tile(uid).getSensorView().getParent() == grid);
        return tile(uid).getSensorView();
    }

    private int lowBattery(int uid) {
        return tile(uid).getSensorView().findViewById(R.id.image_lowbattery).getVisibility();
    }

    private static int breath(ImageView light) {
        // The resource id the drawable was built from, compared with the green and red indicator
        // drawables.
        return shadowOf(light.getDrawable()).getCreatedFromResId();
    }

    private AlertDialog menu(int item) {
        return menu(main.getString(item));
    }

    /** Picks an item of the setting button's menu; returns the dialog it opens at once, if any. */
    private AlertDialog menu(String item) {
        main.findViewById(R.id.setting_button).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu items are compared as strings with the adapter's items.
            if (item.equals(items.getItem(i))) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // fail throws, so the null return is never reached.
        fail("no menu item " + item);
        return null;
    }

    /** Presses a dialog button; its handler and the dismissal run through the looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles for 200 ms so the click handler and the dismissal finish before the caller checks.
        run(200);
    }

    private AlertDialog waitForDialog(int message) {
        String text = main.getString(message);
        // Matches the latest dialog by its message; waitForDialogTitled matches by title instead.
        waitFor("the dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether the gateway received a request holding all the parts. */
    private boolean sent(String... parts) {
        // All parts must appear in the same request; parts spread over different requests do not
        // count.
        return gateway.requests().stream().anyMatch(r -> Arrays.stream(parts).allMatch(r::contains));
    }

    /** Turns a checkbox option on in the gateway's stored data, as a former session would have. */
    private void setOnGateway(String option) throws Exception {
        // The JSON is URL-encoded because it travels as the jsonsetall query value.
        String json = URLEncoder.encode("{\"checkbox\":{\"" + option + "\":1}}", "UTF-8");
        new URL("http://" + address + "/network.cgi?jsonsetall=" + json).openStream().close();
    }

    private void answerPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void login(String user, String password) {
        // The login dialog is recognized by its title.
        AlertDialog dialog = waitForDialogTitled(R.string.dialog_msg_login);
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private AlertDialog waitForDialogTitled(int title) {
        String text = main.getString(title);
        waitFor("the dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the add-camera dialog (a null keeps the field) and presses OK. */
    private static void fillCamera(AlertDialog add, String uid, String password, String name) {
        // Password and name are always overwritten, even with empty strings.
        if (uid != null) ((EditText) add.findViewById(R.id.editText1)).setText(uid);
        ((EditText) add.findViewById(R.id.editText2)).setText(password);
        ((EditText) add.findViewById(R.id.editText3)).setText(name);
        press(add, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Collects the uid strings of the cameras array in the gateway's document, in stored order.
     */
    private List<String> cameras() {
        List<String> uids = new java.util.ArrayList<>();
        for (JsonElement c : gateway.state().getAsJsonObject("document").getAsJsonArray("cameras")) {
            uids.add(c.getAsJsonObject().get("uid").getAsString());
        }
        return uids;
    }
}
