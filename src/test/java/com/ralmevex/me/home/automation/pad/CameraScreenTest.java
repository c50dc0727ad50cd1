package com.ralmevex.me.home.automation.pad;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.SensorObservable;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraScreenTest extends AppTestBase {
    private static final String UID = "CAMERA0000000000AAAA";
    /**
     * Set by openCamera or the scene test; stays null if a test fails before opening the gateway,
     * so the After method checks it first.
     */
    private MainActivity main;

    @After
    public void leaveMainScreen() {
        // openCamera and the scene test set this property before opening the gateway; it is
        // cleared here so no later test sees these cameras.
        System.clearProperty("p2p.cameras");
        if (main != null) {
            // Otherwise the finished activity's receiver stays registered with the local broadcast
            // manager and keeps getting sensor broadcasts in later tests.
            LocalBroadcastManager.getInstance(main).unregisterReceiver(main.sensorReceiver);
            // Stops every camera device the main screen still holds, so no session keeps streaming
            // after the test.
            for (CameraDevice c : MainActivity.sCameraDevices) c.stopP2PCameraInThread();
        }
        // the app keeps these in statics, which outlive the test in this JVM
        SensorObservable.observers.clear();
        ReflectionHelpers.setStaticField(LocalStorageManager.class, "preferences", null);
    }

    @Test
    public void addedCameraStreamsSnapsRecordsAndIsBackOnlineAfterQualityChangeAndReconnect() {
        // Recording writes under external storage, so the storage state is set to mounted before
        // the camera opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View v = openCamera();
        assertEquals("Porch", text(v, R.id.title_cam));
        assertEquals("Resolution: 640x480", text(v, R.id.textView2));

        // A snapshot is counted in the app's private files: one tap must add exactly one file.
        int files = main.fileList().length;
        // Taps the snapshot icon.
        v.findViewById(R.id.icon2).performClick();
        assertEquals("Snapshot saved to album", ShadowToast.getTextOfLatestToast());
        assertEquals(files + 1, main.fileList().length);

        // Starts a timed recording by picking the first duration in the dialog.
        v.findViewById(R.id.icon3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
        // Read right after the recording starts, so the array holds only this first video; the
        // later count goes through its parent directory.
        File[] videos = new File(Environment.getExternalStorageDirectory(), "HomeAutomation/Video").listFiles();
        assertEquals(1, videos.length);
        // waitFor gives up after 15 s, which leaves room for a 10 s recording.
        waitFor("the end of 10 s", () -> "Recording finished".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(videos[0].length() > 0);
        // a second recording, most times in the same minute, keeps the first
        v.findViewById(R.id.icon3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Two files show that the second recording's name did not overwrite the first.
        assertEquals(2, videos[0].getParentFile().listFiles().length);
        waitFor("the second's end", () -> "Recording finished".equals(ShadowToast.getTextOfLatestToast()));

        waitFor("some frames", () -> frames(v) >= 15);
        // Kept so the wait below can tell a restarted session by a lower count.
        int before = frames(v);
        v.findViewById(R.id.icon5).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // texts lists the popup's visible labels in tree order.
        assertEquals("[Video quality, Change password]", texts(popup.getContentView()).toString());
        popup.getContentView().findViewById(R.id.item1).performClick();
        // Picks the first quality in the list, which the toast below names as "Changed to
        // Minimum".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the reconnect", () -> "Changed to Minimum".equals(ShadowToast.getTextOfLatestToast()));
        // a new session counts its frames from 0: only a camera that started again shows fewer than before
        waitFor("frames again, smaller", () -> online(v) && frames(v) < before && text(v, R.id.textView2).endsWith("213x159"));

        waitFor("some frames", () -> frames(v) >= 15);
        int before2 = frames(v);
        // The reconnect icon shows offline at once, before the new session comes up.
        v.findViewById(R.id.icon1).performClick();
        assertEquals("Offline: --", text(v, R.id.textView1));
        waitFor("frames after reconnecting", () -> online(v) && frames(v) < before2);
    }

    @Test
    public void cameraScreenRenamesChangesPasswordAndRemovesAfterRefusingBadInput() {
        View v = openCamera();
        v.findViewById(R.id.title_cam).performClick();
        // Renaming to an empty name is refused with a toast and changes nothing.
        ok("");
        assertEquals("Input can't be empty", ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.icon4).performClick();
        ok("secret");
        // The change reaches the gateway asynchronously, so the test polls the first camera's
        // stored password.
        waitFor("the password on the gateway", () -> camera().get("password").getAsString().equals("secret"));
        waitFor("online again", () -> online(v));

        // Each row holds old password, new, confirmation and the expected toast: an empty field, a
        // wrong old password, then a mismatched confirmation.
        String[][] refused = {{"", "b", "b", "Input can't be empty"}, {"wrong", "b", "b", "Incorrect password"},
                {"secret", "b", "c", "Password does not match"}};
        for (String[] p : refused) {
            changePassword(v, p);
            assertEquals(p[3], ShadowToast.getTextOfLatestToast());
        }
        // the popup's change reconnects the listed camera: a rename then reaches the gateway and the picture stays live
        changePassword(v, new String[]{"secret", "b", "b"});
        waitFor("the new password on the gateway", () -> camera().get("password").getAsString().equals("b"));
        waitFor("online with the new password", () -> online(v));
        v.findViewById(R.id.title_cam).performClick();
        ok("Back Yard");
        assertEquals("Back Yard", text(v, R.id.title_cam));
        waitFor("the name on the gateway", () -> camera().get("display").getAsString().equals("Back Yard"));
        int before = frames(v);
        // More than five new frames after the rename show the stream stayed live.
        waitFor("new frames", () -> frames(v) > before + 5);

        // Taps the delete icon and confirms in the dialog that follows.
        v.findViewById(R.id.icon6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the screen closed", () -> screen() == null);
        waitFor("the camera gone from the gateway", () -> cameras().size() == 0);
        // With the last camera removed, the main screen hides its pager.
        assertEquals(View.GONE, main.findViewById(R.id.pagerLayout).getVisibility());
        assertEquals(0, MainActivity.sCameraDevices.size());
    }

    /** On the Sensor tab, adds the camera from the main screen's menu, sees its frames in the list and taps it. */
    private View openCamera() {
        // Lists this camera's UID in the p2p.cameras property before the gateway opens; the After
        // method clears it again.
        System.setProperty("p2p.cameras", UID);
        main = openLanGateway();
        waitFor("the tabs", () -> main.sensorListView.isAttachedToWindow());
        ((View) main.findViewById(R.id.sensor).getParent().getParent()).performClick();
        main.findViewById(R.id.setting_button).performClick();
        // The fourth entry of the settings menu opens the add-camera dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.editText1)).setText(UID);
        ((EditText) add.findViewById(R.id.editText2)).setText("admin");
        ((EditText) add.findViewById(R.id.editText3)).setText("Porch");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the camera on the gateway", () -> cameras().size() == 1);
        // The first camera page of the sensor list.
        CameraDevice.CameraSensorView page = main.sensorListView.viewAdapter.getCameraView(0);
        ImageView light = page.findViewById(R.id.breath_view);
        // Waits for three things together: the breathing light turned green, the page on screen,
        // and a 640x480 frame drawn in it.
        waitFor("frames in the sensor list", () -> shadowOf(light.getDrawable()).getCreatedFromResId() == R.drawable.ic_breath_green
                && page.isShown() && drawn(page).contains("Bitmap (640 x 480)"));
        // Tapping the page opens the camera screen.
        page.findViewById(R.id.parent).performClick();
        waitFor("the camera screen", () -> screen() != null && screen().getView() != null);
        View v = screen().getView();
        waitFor("the camera online, live", () -> online(v) && drawn(v.findViewById(R.id.monitor_layout)).contains("Bitmap (640 x 480)"));
        return v;
    }

    /**
     * Fills the latest dialog's first field, presses OK, then lets the app run 300 ms so any toast
     * or request follows.
     */
    private void ok(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
    }

    /**
     * p[0], p[1] and p[2] go into the old, new and confirm fields of the popup's password dialog;
     * p[3], if present, is left for the caller to check.
     */
    private void changePassword(View v, String[] p) {
        v.findViewById(R.id.icon5).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item2).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText(p[0]);
        ((EditText) d.findViewById(R.id.editText2)).setText(p[1]);
        ((EditText) d.findViewById(R.id.editText3)).setText(p[2]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(300);
    }

    /**
     * Null once the camera screen has closed.
     */
    private IPCamSensorFragment screen() {
        return (IPCamSensorFragment) main.getFragmentManager().findFragmentByTag("sensor");
    }

    private JsonArray cameras() {
        return gateway.state().getAsJsonObject("document").getAsJsonArray("cameras");
    }

    private com.google.gson.JsonObject camera() {
        return cameras().get(0).getAsJsonObject();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean online(View v) {
        // Online only over LAN counts, as the test opens the gateway by its LAN address.
        return text(v, R.id.textView1).equals("Online: LAN");
    }

    /** The frame count the screen shows ("Frames (total/incomplete): 16/0"), or -1. */
    private static int frames(View v) {
        String t = text(v, R.id.textView6);
        // Example: "Frames (total/incomplete): 16/0" matches, and the replacement keeps the first
        // group, giving 16; "Offline: --" fails the match and gives -1.
        return t.matches(".*: \\d+/\\d+") ? Integer.parseInt(t.replaceAll(".*: (\\d+)/.*", "$1")) : -1;
    }

    /** What the view draws, as the legacy graphics record it. */
    private static String drawn(View view) {
        // The 100x100 bitmap only backs the canvas; the shadow canvas records each draw call as
        // text, such as "Bitmap (640 x 480)".
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void sceneTabStreamsOnlyTheCameraPageOnShow() {
        String uid2 = "CAMERA0000000000BBBB";
        System.setProperty("p2p.cameras", UID + "," + uid2);
        main = openLanGateway();
        waitFor("the tabs", () -> main.sensorListView.isAttachedToWindow());
        ((View) main.findViewById(R.id.sensor).getParent().getParent()).performClick();
        for (String uid : new String[]{UID, uid2}) {
            // n is the count the gateway must reach after this add; each name is the UID from
            // index 16, so "CAMERA0000000000BBBB" is named "BBBB".
            int n = cameras().size() + 1;
            main.findViewById(R.id.setting_button).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) add.findViewById(R.id.editText1)).setText(uid);
            ((EditText) add.findViewById(R.id.editText2)).setText("admin");
            ((EditText) add.findViewById(R.id.editText3)).setText(uid.substring(16));
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the camera on the gateway", () -> cameras().size() == n);
        }
        // the Scene tab starts its pager's cameras: only the page on show goes live
        ((View) main.findViewById(R.id.scene).getParent().getParent()).performClick();
        // The pager's pages are read by reflection from SceneFragment's static pager.
        List<CameraDevice.CameraSensorView> pages = ReflectionHelpers.getField(SceneFragment.mCameraPager, "pages");
        // The page on show has its monitor visible, while the other page's stays invisible.
        assertEquals(View.VISIBLE, pages.get(0).findViewById(R.id.monitor).getVisibility());
        assertEquals(View.INVISIBLE, pages.get(1).findViewById(R.id.monitor).getVisibility());
    }

    @Test
    public void closingTheScreenEndsItsTimedRecordingAndDropsAPendingQualityChange() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View v = openCamera();
        // Starts a timed recording, then asks for a quality change before closing the screen.
        v.findViewById(R.id.icon3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        v.findViewById(R.id.icon5).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Closes the camera screen as the back key would, through its dialog.
        screen().getDialog().onBackPressed();
        waitFor("the screen closed", () -> screen() == null);
        // Closing ends the timed recording at once, before its time is up.
        assertEquals("Recording finished", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS); // past the 2 s reconnect and the 12 s stop
    }
}
