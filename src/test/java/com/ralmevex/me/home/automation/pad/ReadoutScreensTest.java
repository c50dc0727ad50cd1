/*
 * Opens sensor screens on the LAN gateway and checks what they show and which commands reach the
 * gateway: the thermostat with its pickers and second panel, the IR remote with its learn mode,
 * and the motion, door and readout sensors. Tests push readings with gateway.report, wait on tile
 * or screen text, and find sent commands as substrings of gateway.requests(). open opens the main
 * screen once per test and reaches a sensor by clicking its grid tile, and close backs out and
 * waits until the fragment tagged "sensor" is gone. leaveMainScreen resets app statics so that
 * observers and preferences from one test do not reach the next.
 */
package com.ralmevex.me.home.automation.pad;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.RemoteControlFragment;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadoutScreensTest extends AppTestBase {
    /**
     * ARGB colours compared against views: IR_ON is the background of the selected IR port, RED is
     * the learn button's text while learn mode is on, and WHITE is used otherwise.
     */
    private static final int IR_ON = 0xFF3A97FD, RED = 0xFFFF0000, WHITE = 0xFFFFFFFF;
    /**
     * Null until the first open in a test; leaveMainScreen checks it before unregistering.
     */
    private MainActivity main;

    @Test
    public void thermostatPickersAndZxt120PanelSendTheirCommands() {
        View v = open(9, 1);
        NumberPicker fan = v.findViewById(R.id.fan), mode = v.findViewById(R.id.mode), temp = v.findViewById(R.id.temperature);
        // The three picker labels joined by spaces, each read from the picker's displayed values
        // at its current index.
        assertEquals("Auto/Auto Low Cool 24℃/75°F", label(fan) + " " + label(mode) + " " + label(temp));
        // A picker change is sent only when its change button is tapped. The gateway's reports
        // then show up on the three tiles of device 9.
        fan.setValue(4);
        v.findViewById(R.id.fanchange).performClick();
        mode.setValue(1);
        v.findViewById(R.id.modechange).performClick();
        temp.setValue(6);
        v.findViewById(R.id.tempchange).performClick();
        waitFor("the thermostat's reports on its tiles", () -> status(9, 1).equals("High") && status(9, 2).equals("Heat")
                && status(9, 3).equals("21.0 °C/ 69.8 °F"));
        // Channel 3 holds the temperature in tenths, so 210 is the 21.0 °C shown on the tile.
        assertEquals(210, gateway.channel(9, 3).get("sensorvalue").getAsInt());

        // The panel button hides the picker scroll area and shows the second panel.
        v.findViewById(R.id.show_zxt120).performClick();
        assertEquals(View.GONE, v.findViewById(R.id.scroll).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.scroll2).getVisibility());
        // Kept so the test can check later that pressing other panel buttons leaves this button's
        // background alpha unchanged.
        int look = v.findViewById(R.id.cool20).getBackground().getAlpha();
        // After switching units, the labels read in Fahrenheit: 19 °C × 9/5 + 32 = 66.2 and 28 °C
        // gives 82.4.
        v.findViewById(R.id.CtoF).performClick();
        assertEquals("66.2°F 82.4°F", text(v, R.id.cool19) + " " + text(v, R.id.heat28));
        Button learn = v.findViewById(R.id.learn);
        // A panel press in learn mode goes out as a learn request (key 25, value 2 for cool19)
        // instead of a command, and learn mode turns itself off.
        learn.performClick();
        assertEquals(RED, learn.getCurrentTextColor());
        v.findViewById(R.id.cool19).performClick();
        assertEquals(WHITE, learn.getCurrentTextColor());
        sent("\"uid\":9,\"datas\":[{\"key\":\"25\",\"val\":\"2\"}]");
        // With learn mode off, presses are commands: On sets channel 2 to 5, and heat28 sets
        // channel 2 to 1 and channel 3 to 280, which is 28.0 °C in tenths.
        v.findViewById(R.id.btnon).performClick();
        waitFor("On", () -> gateway.channel(9, 2).get("sensorvalue").getAsInt() == 5);
        v.findViewById(R.id.heat28).performClick();
        waitFor("heat to 28 °C", () -> gateway.channel(9, 2).get("sensorvalue").getAsInt() == 1
                && gateway.channel(9, 3).get("sensorvalue").getAsInt() == 280);
        assertEquals(look, v.findViewById(R.id.cool20).getBackground().getAlpha()); // a press dims only its own button

        // the panel and the unit are kept for the next opening
        close();
        // Reopened through another channel of device 9: the panel is still shown and still in
        // Fahrenheit.
        v = open(9, 2);
        assertEquals(View.VISIBLE, v.findViewById(R.id.scroll2).getVisibility());
        assertEquals("66.2°F", text(v, R.id.cool19));
    }

    @Test
    public void irRemoteSendsKeysHdmiAndPortAndLearnsAKey() {
        View v = open(10, 0);
        // On opening, the remote reads its IR port from the device and highlights port 1.
        waitFor("the IR port read from the remote", () -> color(v, R.id.IR1) == IR_ON);
        // The app's shared request pool is cast so its active thread count can be read. The test
        // waits until the startup requests have finished before pressing keys.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) NetworkManager.sExecutorService;
        waitFor("the panel's and port's request threads free again", () -> pool.getActiveCount() == 0);
        // press dispatches a touch down and up rather than a click. Power goes out as value 39 and
        // HDMI2 as value 408, both on channel 0.
        press(v, R.id.power);
        v.findViewById(R.id.HDMI2).performClick();
        sent("\"cmd\":\"simpleAVcontrol\",\"uid\":10,\"val\":39,\"chid\":0");
        sent("\"cmd\":\"simpleAVcontrol\",\"uid\":10,\"val\":408,\"chid\":0");
        // Selecting port 3 moves the highlight away from port 1 and writes 3 to config parameter
        // 29 of device 10.
        v.findViewById(R.id.IR3).performClick();
        assertEquals(IR_ON, color(v, R.id.IR3));
        assertEquals(WHITE, color(v, R.id.IR1));
        waitFor("port 3 set", () -> gateway.state().getAsJsonObject("config").getAsJsonObject("10").get("29").getAsString().equals("3"));

        Button learn = v.findViewById(R.id.learn);
        learn.performClick();
        assertEquals(RED, learn.getCurrentTextColor());
        // In learn mode, a key press sends a learn request (key 25, value 40 for OK) and ends
        // learn mode.
        press(v, R.id.ok);
        assertEquals(WHITE, learn.getCurrentTextColor());
        sent("\"uid\":10,\"datas\":[{\"key\":\"25\",\"val\":\"40\"}]");
        // The key first shows the learned drawable and afterwards goes back to its normal one.
        waitFor("the key shown learned", () -> image(v.findViewById(R.id.ok)) == R.drawable.remote_control_ok_learn);
        waitFor("the key's own look back", () -> image(v.findViewById(R.id.ok)) == R.drawable.remote_control_ok);

        learn.performClick();
        press(v, R.id.plus); // a new learn window, which leaving the screen ends before its first status poll
        // Counts the status polls (key 26) sent so far. After the screen closes and six seconds of
        // main-looper time pass, this count must not grow.
        long asked = gateway.requests().stream().filter(r -> r.contains("\"key\":\"26\"")).count();
        close();
        // Moves the main looper's clock past any delayed poll, then run lets the request threads
        // finish.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        run(300);
        assertEquals(asked, gateway.requests().stream().filter(r -> r.contains("\"key\":\"26\"")).count());
    }

    @Test
    public void learnModeTurnedOffSendsKeysAsCommands() {
        View v = open(10, 0);
        // Two taps turn learn mode on and off again, so plus goes out as command value 3.
        v.findViewById(R.id.learn).performClick();
        v.findViewById(R.id.learn).performClick();
        press(v, R.id.plus);
        sent("\"cmd\":\"simpleAVcontrol\",\"uid\":10,\"val\":3,");
        close();
        // The same holds for the thermostat panel: cool20 sets channel 3 to 200, and no learn
        // request with key 25 is sent in this test.
        v = open(9, 1);
        v.findViewById(R.id.show_zxt120).performClick();
        v.findViewById(R.id.learn).performClick();
        v.findViewById(R.id.learn).performClick();
        v.findViewById(R.id.cool20).performClick();
        waitFor("cool to 20 °C", () -> gateway.channel(9, 3).get("sensorvalue").getAsInt() == 200);
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("\"key\":\"25\"")));
    }

    @Test
    public void pirTakesItsSensitivityAndShowsMotion() {
        View v = open(11, 0);
        SeekBar bar = v.findViewById(R.id.seekBar2);
        // The PIR sensitivity bar opens at progress 1.
        assertEquals(1, bar.getProgress());
        // drag returns the progress actually reached, which may be one off from 40. That exact
        // value is what config parameter 3 of device 11 must hold.
        String value = String.valueOf(drag(bar, 40));
        waitFor("the sensitivity on the sensor", () -> gateway.state().getAsJsonObject("config").getAsJsonObject("11").get("3").getAsString().equals(value));
        // This report makes the motion view visible and the tile read Triggered. The view must
        // then turn invisible again without any further report.
        gateway.report(11, 0, 4101, 255, 0);
        View motion = v.findViewById(R.id.status);
        waitFor("motion shown", () -> motion.getVisibility() == View.VISIBLE);
        assertEquals("Triggered", status(11, 0));
        waitFor("motion over", () -> motion.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void doorWindowShowsOpenAndClosed() {
        // Reported before the main screen opens, so the tile must show Open as soon as it loads.
        gateway.report(12, 0, 4102, 255, 0);
        openMain();
        waitFor("the door open on its tile", () -> status(12, 0).equals("Open"));
        View v = open(12, 0);
        assertEquals("Open", text(v, R.id.textView1));
        assertEquals(R.drawable.ic_door_open, image(v.findViewById(R.id.imageView1)));
        // The closing report updates both the screen text and the icon, and the tile too.
        gateway.report(12, 0, 4103, 0, 0);
        waitFor("the door closed", () -> text(v, R.id.textView1).equals("Closed"));
        assertEquals(R.drawable.ic_door_close, image(v.findViewById(R.id.imageView1)));
        assertEquals("Closed", status(12, 0));
    }

    @Test
    public void readoutsShowTheirValueIconAndLog() {
        // Three sensors get a report before the app opens. Only these three may show one log line
        // each. Reading 250 is 25.0 °C, which is 77.0 °F.
        gateway.report(13, 0, 4801, 0, 250);
        gateway.report(16, 0, 4104, 255, 0);
        gateway.report(24, 0, 4402, 0, 2);
        openMain();
        waitFor("the reports on the tiles", () -> status(24, 0).equals("Button 2") && status(13, 0).startsWith("25.0"));
        // Each row holds a uid, the expected value text and the expected icon resource.
        Object[][] screens = {{13, "25.0 °C/ 77.0 °F", R.drawable.ic_temperature}, {14, "300 lx", R.drawable.ic_illumination},
                {15, "55%", R.drawable.ic_humidity}, {16, "Alarm", R.drawable.ic_smoke}, {17, "0", R.drawable.ic_co},
                {18, "450ppm", R.drawable.ic_co2}, {19, "Normal", R.drawable.ic_flood}, {20, "0", R.drawable.ic_glassbreak},
                {21, "0", R.drawable.ic_gpio}, {22, "120ppbv", R.drawable.smoke_voc144}, {23, "0", R.drawable.ic_smartbutton},
                {24, "Button 2", R.drawable.ic_binary}};
        for (Object[] s : screens) {
            int uid = (Integer) s[0];
            View v = open(uid, 0);
            assertEquals("value of " + uid, s[1], text(v, R.id.textView1));
            // icon takes the first ImageView found in a depth-first walk of the screen.
            assertEquals("icon of " + uid, s[2], image(icon(v)));
            assertEquals("log of " + uid, uid == 13 || uid == 16 || uid == 24 ? 1 : 0, logs(v));
            if (uid == 13) {
                // A live report while the screen is open must replace the value: 231 reads 23.1.
                gateway.report(13, 0, 4801, 0, 231);
                waitFor("a new reading", () -> text(v, R.id.textView1).startsWith("23.1"));
            }
            close();
        }
    }

    @After
    public void leaveMainScreen() {
        if (main != null) {
            // Stops broadcasts from reaching this test's activity once the test has ended.
            LocalBroadcastManager.getInstance(main).unregisterReceiver(main.sensorReceiver);
        }
        // the app keeps these in statics, which outlive the test in this JVM
        SensorObservable.observers.clear();
        // The static preferences field is cleared by reflection.
        ReflectionHelpers.setStaticField(LocalStorageManager.class, "preferences", null);
    }

    private void openMain() {
        main = openLanGateway();
        // Waits until the sensor list is attached to the window, not just created.
        waitFor("the tabs", () -> main.sensorListView.isAttachedToWindow());
    }

    private Sensor sensor(int uid, int chid) {
        // get() throws when no sensor has this uid and channel, so a wrong id fails the test at
        // once.
        return main.sensorListView.getSensors().stream().filter(s -> s.getDevice().uid == uid && s.getChannel().chid == chid).findFirst().get();
    }

    /** Shows the Sensor tab and taps the sensor's tile (the tile the grid shows at its position). */
    private View open(int uid, int chid) {
        if (main == null) {
            openMain();
        }
        ((View) main.findViewById(R.id.sensor).getParent().getParent()).performClick();
        GridView grid = main.sensorListView.findViewById(R.id.listView);
        // Builds the tile through the adapter at the sensor's position and clicks it, so the tile
        // does not need to be scrolled into view.
        grid.getAdapter().getView(main.sensorListView.getSensors().indexOf(sensor(uid, chid)), null, grid).performClick();
        // Ready only when the fragment exists, has a view, and its dialog is showing.
        waitFor("the sensor screen", () -> screen() != null && screen().getView() != null && screen().getDialog().isShowing());
        return screen().getView();
    }

    private void close() {
        // A back press on the dialog. The wait makes sure the fragment has been removed before the
        // next open.
        screen().getDialog().onBackPressed();
        waitFor("the screen closed", () -> screen() == null);
    }

    private BasicSensorFragment screen() {
        return (BasicSensorFragment) main.getFragmentManager().findFragmentByTag("sensor");
    }

    private String status(int uid, int chid) {
        return sensor(uid, chid).getSensorView().getStatus();
    }

    private void sent(String part) {
        // Plain substring match on each recorded request, so part may stop in the middle of the
        // JSON.
        waitFor(part, () -> gateway.requests().stream().anyMatch(r -> r.contains(part)));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String label(NumberPicker p) {
        // getValue is used directly as the index into the displayed values.
        return p.getDisplayedValues()[p.getValue()];
    }

    private static int color(View v, int id) {
        return ((ColorDrawable) v.findViewById(id).getBackground()).getColor();
    }

    private static int image(ImageView v) {
        // The resource id the drawable was created from, read from its Robolectric shadow.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the view itself if it is an ImageView, otherwise the first ImageView in its children
     * depth-first, or null.
     */
    private static ImageView icon(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = icon(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int logs(View v) {
        return ((ListView) v.findViewById(R.id.listView1)).getAdapter().getCount();
    }

    private static void press(View v, int id) {
        // A down and then an up 10 ms later at (1,1), a short press inside the view.
        v.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Touches the bar at the x for the wanted progress: left padding plus track width ×
     * progress/max. For example, 40 of 100 on a 500 px bar with 20 px padding on each side gives
     * 20 + 460 × 0.4 = 204.
     */
    private int drag(SeekBar bar, int progress) {
        // Width is 0 until layout, which would put x at the padding.
        waitFor("the bar laid out", () -> bar.getWidth() > 0);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Converting pixels to progress can land one step off, so ±1 is accepted.
        assertTrue("dragged to " + bar.getProgress(), Math.abs(bar.getProgress() - progress) <= 1);
        return bar.getProgress();
    }

    @Test
    public void reopenedRemoteBlinksOnlyItsOwnKeys() {
        // Reopening the remote must not grow the static key lists: after the second opening there
        // are 11 image buttons and 4 buttons.
        open(10, 0);
        close();
        open(10, 0);
        assertEquals(11, RemoteControlFragment.gImagebuttonobject.size());
        assertEquals(4, RemoteControlFragment.gButtonobject.size());
    }
}
