/*
 * Drives MainActivity's tabs against the gateway server inherited from AppTestBase: rooms and
 * their pictures, scenes and the alarm, the web pages for consumption and advanced settings, and
 * the macro and schedule cover-flow editors. Every test calls open() first, acts through clicks,
 * touches and dialog buttons, then checks the screen as well as the gateway's JSON document or its
 * recorded requests. Checks on the gateway go through waitFor, because the app sends its changes
 * asynchronously. step() advances the main looper so that posted UI work runs. The main field
 * keeps the open activity so that leave() can pause it.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belbezo.android.ProgressHUD;
import com.google.gson.JsonObject;
import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.fragment.SceneFragment;
import com.ralmevex.me.fragment.ScheduleFragment;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsJobsTest extends AppTestBase {
    /**
     * Camera UID for the room test. It appears in the p2p.cameras property and in the camera and
     * room written through setAll, and that ties the Entrance room to this camera.
     */
    private static final String CAM = "CAMROOM0000000000001";
    /**
     * Set by open(). It stays null when a test fails before that, which leave() checks.
     */
    private MainActivity main;

    /** The screen goes to the background, so its receiver (in a process-wide broadcast manager) misses the next test's replies. */
    @After
    public void leave() {
        if (main != null) {
            main.onPause();
        }
        // Cleared after every test, so a camera list set by one test doesn't reach the next.
        System.clearProperty("p2p.cameras");
    }

    @Test
    public void roomShowsItsSensorsCameraAndChosenPictureAfterAScenePicture() throws Exception {
        System.setProperty("p2p.cameras", CAM);
        // Written as another phone would write it, before the app opens. The room list then holds
        // Living Room at index 0 and Entrance at index 1, which pickRoom relies on below.
        setAll("{\"cameras\":[{\"uid\":\"" + CAM + "\",\"display\":\"Hall Cam\",\"password\":\"admin\"}],"
                + "\"rooms\":[{\"title\":\"Entrance\",\"camera\":\"" + CAM + "\"}]}");
        open();
        tab(R.id.room);
        View room = main.roomFragment.getView();
        assertTrue(texts(room).containsAll(Arrays.asList("Living Room", "Living Lamp", "TV Plug")));
        pickRoom(1);
        assertTrue(texts(room).containsAll(Arrays.asList("Entrance", "Front Door Lock", "Hall Motion")));
        assertFalse(texts(room).contains("Living Lamp"));
        // In Entrance, which has a camera, the preview image opens the camera's sensor dialog. In
        // Living Room the same click offers a picture chooser instead, as shown further down.
        room.findViewById(R.id.room_ipcam_preview_img).performClick();
        assertTrue(shown() instanceof IPCamSensorFragment);
        dismissShown();
        tile(room, "Hall Motion").performClick();
        // The name must appear in the sensor dialog's own view tree, not only in the room's.
        assertTrue(texts(((BasicSensorFragment) shown()).getDialog().getWindow().getDecorView()).contains("Hall Motion"));
        dismissShown();

        tab(R.id.scene);
        View sceneArea = main.sceneFragment.getView().findViewById(R.id.cameraViewLayout);
        sceneArea.performClick();
        chooseItem(1); // a photo taken with the camera
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The PNG is registered at the Uri the capture intent asked the camera to write to. The
        // app therefore reads real image bytes when the OK result arrives.
        image((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String scenePicture = picture(sceneArea);
        // Scene pictures are stored under SCENE_URI followed by the gateway's UID, so a different
        // UID gives a different key.
        assertEquals(LocalStorageManager.getImageUri(main, "SCENE_URI" + MainActivity.mUID), scenePicture);

        tab(R.id.room);
        pickRoom(0);
        View roomArea = room.findViewById(R.id.room_ipcam_preview);
        room.findViewById(R.id.room_ipcam_preview_img).performClick();
        chooseItem(0); // from the library, then cancelled
        ShadowActivity.IntentForResult library = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
        // A cancelled choice must leave the room with no bitmap background at all.
        shadowOf(main).receiveResult(library.intent, Activity.RESULT_CANCELED, null);
        assertNull(picture(roomArea));
        room.findViewById(R.id.room_ipcam_preview_img).performClick();
        chooseItem(0);
        library = shadowOf(main).getNextStartedActivityForResult();
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        image(chosen);
        // The chosen Uri comes back as the result's data, the way a picker returns it.
        shadowOf(main).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        String roomPicture = picture(roomArea);
        // Room pictures are keyed by the UID followed by the room title, here Living Room. The key
        // differs from the scene's, so the scene picture must stay as it was, as the next two
        // asserts check.
        assertEquals(LocalStorageManager.getImageUri(main, MainActivity.mUID + "Living Room"), roomPicture);
        assertNotEquals(scenePicture, roomPicture);
        assertEquals(scenePicture, picture(sceneArea));
        // Switching rooms must swap the preview: Entrance shows no picture, and Living Room gets
        // its file back.
        pickRoom(1);
        assertNull(picture(room.findViewById(R.id.room_ipcam_preview)));
        pickRoom(0);
        assertEquals(roomPicture, picture(room.findViewById(R.id.room_ipcam_preview)));
        new File(roomPicture).delete(); // the picture's file gone: the default preview again
        // Reselecting the room after its file is deleted must show no bitmap, rather than the
        // picture loaded before.
        pickRoom(0);
        assertNull(picture(room.findViewById(R.id.room_ipcam_preview)));
    }

    @Test
    public void sceneRunsWithItsProgressAndASceneWithoutDevicesIsRefused() throws Exception {
        // A scene whose comps list is empty. Running it must only show a toast and send no doscene
        // request.
        setAll("{\"scenes\":[{\"title\":\"Empty\",\"icon_name\":\"ic_scene_3\",\"icon\":\"\",\"comps\":[]}]}");
        open();
        View scenes = main.sceneFragment.getView();
        tile(scenes, "Empty").performClick();
        step();
        assertEquals(main.getString(R.string.toast_no_device_in_scene), ShadowToast.getTextOfLatestToast());
        assertFalse(gateway.requests().stream().anyMatch(r -> r.contains("doscene=")));

        // The click is made once through outOfReach and repeated normally below, where the scene
        // must run.
        outOfReach(main, () -> tile(scenes, "Good Night").performClick());

        tile(scenes, "Good Night").performClick();
        Set<String> toasts = new HashSet<>();
        // Toasts replace each other, so every latest text is collected while waiting. add returns
        // true only for a text not seen before, so the condition holds on the poll where Success
        // 4/4 first appears. The progress toast 4/4 must also have been seen along the way.
        waitFor("the scene's result", () -> toasts.add(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && toasts.contains("Success 4/4"));
        assertTrue(toasts.contains("4/4"));
        // The scene runs by its title through one doscene request. The values its devices now hold
        // are then read from the gateway's channels.
        assertTrue(gateway.requests().contains("/network.cgi?doscene=Good Night"));
        assertEquals(0, gateway.channel(2, 0).get("basicvalue").getAsInt());
        assertEquals(255, gateway.channel(8, 0).get("basicvalue").getAsInt());
    }

    @Test
    public void alarmArmsAndDisarmsFromTheSceneTab() {
        open();
        View scenes = main.sceneFragment.getView();
        scenes.findViewById(R.id.alarm_toggle).performClick();
        // Arming writes enabled 1 into the gateway's alarm object. The lock icon is then compared
        // by the drawable resource it was made from.
        waitFor("the armed alarm", () -> doc().getAsJsonObject("alarm").get("enabled").getAsInt() == 1);
        assertEquals(R.drawable.ic_scenehomepage_alarm_lock, resId(scenes.findViewById(R.id.ic_lock)));
        assertEquals(1, doc().getAsJsonObject("alarm").get("siren_type").getAsInt());
        scenes.findViewById(R.id.alarm_toggle).performClick();
        waitFor("the disarmed alarm", () -> doc().getAsJsonObject("alarm").get("enabled").getAsInt() == 0);
        assertEquals(R.drawable.ic_scenehomepage_alarm_unlock, resId(scenes.findViewById(R.id.ic_lock)));
    }

    @Test
    public void consumptionAndAdvancedPagesOpenOverTheTabsAndBackClosesThem() {
        open();
        View consumption = main.sceneFragment.getView().findViewById(R.id.ic_consumption);
        assertEquals(View.VISIBLE, consumption.getVisibility());
        consumption.performClick();
        step();
        assertEquals("http://" + address + "/consumption.htm", webPage());
        // Back must remove the fragment tagged web without finishing the activity, which the next
        // two asserts check.
        main.onBackPressed();
        step();
        assertNull(main.getFragmentManager().findFragmentByTag("web"));
        assertFalse(main.isFinishing());

        main.findViewById(R.id.setting_button).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The settings entry is found by its label, not by a fixed index in the menu.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(main.getString(R.string.main_setting)));
        // Waits until the settings page is resumed and its Wi-Fi mode field holds text, before the
        // advanced button is pressed.
        waitFor("the settings", () -> MainActivity.settingFragment.isResumed() && ((TextView) MainActivity.settingFragment
                .getView().findViewById(R.id.wifi_mode_edit_text)).getText().length() > 0);
        MainActivity.settingFragment.getView().findViewById(R.id.btn_advance_settings).performClick();
        // Advanced settings load the gateway's root page into the same web fragment and remove the
        // settings page.
        assertEquals("http://" + address, webPage());
        assertFalse(MainActivity.settingFragment.isAdded());
        main.onBackPressed();
        step();
        assertNull(main.getFragmentManager().findFragmentByTag("web"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void macrosListAndCoverFlowEditor() {
        open();
        tab(R.id.macro);
        ListView list = (ListView) page(MacroFragment.class).findViewById(R.id.list);
        assertEquals("Motion Light", ((TextView) list.getChildAt(0).findViewById(android.support.design.R.id.title)).getText());
        // The row's toggle must write enabled 0 to the first macro on the gateway.
        list.getChildAt(0).findViewById(R.id.toggle).performClick();
        waitFor("the macro off", () -> macro(0).get("enabled").getAsInt() == 0);

        Gallery cards = (Gallery) page(MacroFragment.class).findViewById(R.id.coverflow);
        // card() selects a position and returns the selected view. Cards are fetched again after
        // each change, because the Gallery may hand out a different view.
        View card = card(cards, 0);
        TextView title = (TextView) card.findViewById(R.id.macro_info_title).findViewById(R.id.textView1);
        assertEquals("Motion Light", title.getText());
        // Tapping the title opens a text dialog, and its OK renames macro 0 on the gateway.
        tap(title);
        typeAndOk("Hall Light");
        waitFor("the renamed macro", () -> macro(0).get("title").getAsString().equals("Hall Light"));

        card.findViewById(R.id.event).findViewById(R.id.iconViews).performClick();
        View trigger = popup();
        // The event picker's first entry is Trigger, and OK keeps it.
        assertEquals("Trigger", ((NumberPicker) trigger.findViewById(R.id.numberPicker1)).getDisplayedValues()[0]);
        trigger.findViewById(R.id.ok).performClick();
        // The two pickers fill different fields: 5 goes to triggers[0].duration and 10 to the
        // macro's own duration.
        tap(card.findViewById(R.id.time).findViewById(R.id.iconViews));
        pickNumberAndOk(5);
        tap(card(cards, 0).findViewById(R.id.count_time_layout).findViewById(R.id.iconViews));
        pickNumberAndOk(10);
        waitFor("the durations", () -> macro(0).get("duration").getAsInt() == 10
                && macro(0).getAsJsonArray("triggers").get(0).getAsJsonObject().get("duration").getAsInt() == 5);
        JsonObject t = macro(0).getAsJsonArray("triggers").get(0).getAsJsonObject();
        assertEquals(255, t.get("threshold").getAsInt());
        assertEquals("basicvalue", t.get("field").getAsString());
        card = card(cards, 0);
        // The card shows durations with an s suffix, such as 5s and 10s, and shows the action's
        // device together with its On state.
        assertTrue(texts(card).containsAll(Arrays.asList("Hall Light", "5s", "10s", "Living Lamp", "On")));

        tile(card, "Living Lamp").performClick();
        ((Switch) popup().findViewById(R.id.switch1)).setChecked(false);
        waitFor("the action's value", () -> macro(0).getAsJsonObject("scene").getAsJsonArray("comps")
                .get(0).getAsJsonObject().get("value").getAsInt() == 0);
        assertTrue(texts(card).contains("Off"));

        tap(card.findViewById(R.id.content_play));
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        // The ProgressHUD must still be showing when the macro's command has reached channel 2,
        // and must close only after that.
        waitFor("the macro's command", () -> gateway.channel(2, 0).get("basicvalue").getAsInt() == 0);
        assertTrue(hud.isShowing());
        waitFor("the progress closed", () -> !hud.isShowing());

        // Card 1 is the add card. Its image starts a new macro named in the dialog, which leaves
        // three cards afterwards: two macros and the add card.
        tap(card(cards, 1).findViewById(R.id.imageView1));
        typeAndOk("Night Watch");
        waitFor("the new macro", () -> doc().getAsJsonArray("macros").size() == 2);
        assertEquals("Night Watch", macro(1).get("title").getAsString());
        assertEquals(3, cards.getAdapter().getCount());
        // The image on the info title deletes the macro shown on card 1, Night Watch, so only Hall
        // Light remains.
        tap(card(cards, 1).findViewById(R.id.macro_info_title).findViewById(R.id.imageView1));
        waitFor("the macro deleted", () -> doc().getAsJsonArray("macros").size() == 1);
        assertEquals("Hall Light", macro(0).get("title").getAsString());
    }

    @Test
    public void schedulesListAndCoverFlowEditor() {
        open();
        tab(R.id.schedule);
        ListView list = (ListView) page(ScheduleFragment.class).findViewById(R.id.list);
        assertTrue(texts(list).contains("Evening"));
        list.getChildAt(0).findViewById(R.id.toggle).performClick();
        waitFor("the schedule off", () -> schedule(0).get("enabled").getAsInt() == 0);

        Gallery cards = (Gallery) page(ScheduleFragment.class).findViewById(R.id.coverflow);
        // Times show an AM or PM prefix before the 24-hour digits, for example PM 18:00.
        assertTrue(texts(card(cards, 0)).containsAll(Arrays.asList("Evening", "PM 18:00", "PM 23:00", "Daily", "Macro")));
        tap(card(cards, 1).findViewById(R.id.imageView1));
        typeAndOk("Morning");
        waitFor("the new schedule", () -> doc().getAsJsonArray("schedules").size() == 2);
        // The new schedule's end month is kept, to show that editing the start and the end time
        // leaves it unchanged.
        int endMonth = schedule(1).get("end_month").getAsInt();
        View card = card(cards, 1);
        tap(card.findViewById(R.id.schedule_info_title).findViewById(R.id.textView1));
        typeAndOk("Wake Up");
        tap(card.findViewById(R.id.item1).findViewById(R.id.content));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2014, 2, 15);
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(7);
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(card.findViewById(R.id.item2).findViewById(R.id.content)); // only the time changes
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) dialog.findViewById(R.id.timePicker1)).setHour(8);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(card.findViewById(R.id.item3).findViewById(R.id.content));
        popup().findViewById(R.id.item2).performClick(); // Weekly
        // Weekly is stored as weekdays 1.
        waitFor("the edited schedule", () -> schedule(1).get("weekdays").getAsInt() == 1);
        JsonObject s = schedule(1);
        assertEquals("Wake Up", s.get("title").getAsString());
        assertEquals(Arrays.asList(3, 15, 7, 30, endMonth, 8), Arrays.asList(s.get("start_month").getAsInt(),
                s.get("start_day").getAsInt(), s.get("start_hour").getAsInt(), s.get("start_minute").getAsInt(),
                s.get("end_month").getAsInt(), s.get("end_hour").getAsInt()));
        assertTrue(texts(card).containsAll(Arrays.asList("Wake Up", "AM 07:30", "Weekly")));

        // The view with the id sence opens the scene chooser. Choosing Welcome Home stores the
        // schedule's macro as a JSON object, whereas an existing schedule holds a macro name as a
        // string.
        tap(card.findViewById(R.id.sence));
        assertEquals("Welcome Home", ((TextView) popup().findViewById(R.id.item2)).getText());
        popup().findViewById(R.id.item2).performClick();
        waitFor("the linked scene", () -> schedule(1).get("macro").isJsonObject());
        tap(card(cards, 1).findViewById(R.id.content_play));
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        // The linked scene's commands set channel 6 to 99 and channel 5 to 80, while the
        // ProgressHUD is still showing.
        waitFor("the scene's commands", () -> gateway.channel(6, 0).get("basicvalue").getAsInt() == 99);
        assertEquals(80, gateway.channel(5, 0).get("basicvalue").getAsInt());
        waitFor("the progress closed", () -> !hud.isShowing());

        // Deleting the new schedule must leave only Evening at index 0.
        tap(card(cards, 1).findViewById(R.id.schedule_info_title).findViewById(R.id.imageView1));
        waitFor("the schedule deleted", () -> doc().getAsJsonArray("schedules").size() == 1);
        assertEquals("Evening", schedule(0).get("title").getAsString());
    }

    /** Opens the gateway and lets the app settle: its push registration is on the gateway and it has polled since. */
    private void open() {
        main = openLanGateway();
        waitFor("the registration and two polls since", () -> {
            List<String> r = gateway.requests();
            // The sublist starts at the first /send.dat request, so polls made before registration
            // don't count toward the two.
            return r.contains("/send.dat") && r.subList(r.indexOf("/send.dat"), r.size()).stream()
                    .filter(q -> q.contains("jsongetevent")).count() >= 2;
        });
        step();
    }

    /** Opens a tab; the app reloads its data on a page change if the gateway's has changed: that load is waited for. */
    private void tab(int id) {
        // Read before the click, which starts any reload. The scene list object held beforehand
        // lets the wait detect a new list, even when its contents are equal.
        boolean reloads = main.doesUiNeedUpdate();
        Object loaded = SceneFragment.getSceneInfos();
        ((View) main.findViewById(id).getParent().getParent()).performClick();
        if (reloads) {
            waitFor("the reloaded data", () -> SceneFragment.getSceneInfos() != loaded);
        }
        step();
    }

    /** Lets the main looper run half a second of its clock: frames, layout, posted work. */
    private static void step() {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private void pickRoom(int which) {
        ViewGroup selector = (ViewGroup) main.roomFragment.getView().findViewById(R.id.ralmevex_selector);
        // Child 0 is clicked first and the child at which after it. With which at 0, that same
        // child is clicked twice.
        selector.getChildAt(0).performClick();
        selector.getChildAt(which).performClick();
        step();
    }

    /** The cell of a grid (or list) under parent that shows the given text. */
    private static View tile(View parent, String text) {
        // Inside an AdapterView each direct child is a cell, and the first cell whose subtree
        // shows the text is returned whole. Otherwise the search goes depth-first and returns null
        // when no adapter cell holds the text.
        if (parent instanceof AdapterView) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                if (texts(((ViewGroup) parent).getChildAt(i)).contains(text)) {
                    return ((ViewGroup) parent).getChildAt(i);
                }
            }
        }
        for (int i = 0; parent instanceof ViewGroup && i < ((ViewGroup) parent).getChildCount(); i++) {
            View found = tile(((ViewGroup) parent).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View page(Class<?> fragment) {
        // Returns the view of the first added fragment of that class, or null when none is added.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    private Fragment shown() {
        // Steps first so that a dialog fragment shown just before is resumed. An
        // IPCamSensorFragment is found here too, as the camera check needs.
        step();
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof BasicSensorFragment && f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private void dismissShown() {
        ((BasicSensorFragment) shown()).dismiss();
        step();
    }

    private static void chooseItem(int which) {
        // Clicks the list item at that index in the most recent AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    /** An image the user has (a real PNG), behind the given content Uri. */
    private void image(Uri uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 24 by 16 RGB image written as PNG, so the app decodes real image bytes.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", out);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
    }

    /** The file the picture a view shows was read from, or null for none. */
    private static String picture(View view) {
        Drawable d = view.getBackground();
        // Robolectric records the path a bitmap was decoded from. A background that is missing or
        // isn't a bitmap gives null.
        return d instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath() : null;
    }

    private static int resId(View image) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private String webPage() {
        // Steps so that the fragment transaction commits. The web fragment must be visible before
        // its WebView's last loaded URL is read.
        step();
        Fragment web = main.getFragmentManager().findFragmentByTag("web");
        assertTrue(web.isVisible());
        return shadowOf((WebView) web.getView()).getLastLoadedUrl();
    }

    private static void tap(View view) {
        // Down and up share one down time, with the up 50 ms later at point (1,1), and both go
        // straight to the view. This suits views that act on touch events rather than on
        // performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        step();
    }

    private static View card(Gallery cards, int position) {
        // A looper step after setSelection lets the Gallery lay out the card before it is
        // returned.
        cards.setSelection(position);
        step();
        return cards.getSelectedView();
    }

    private static View popup() {
        // The content of the most recent PopupWindow shown anywhere in the app.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void typeAndOk(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
    }

    private static void pickNumberAndOk(int value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
    }

    private JsonObject doc() {
        // doc(), macro() and schedule() index into the gateway's document. An index past the end
        // of the array throws.
        return gateway.state().getAsJsonObject("document");
    }

    private JsonObject macro(int i) {
        return doc().getAsJsonArray("macros").get(i).getAsJsonObject();
    }

    private JsonObject schedule(int i) {
        return doc().getAsJsonArray("schedules").get(i).getAsJsonObject();
    }

    /** Another phone has set this on the gateway (its jsonsetall). */
    private void setAll(String json) throws Exception {
        // The JSON is URL-encoded as the jsonsetall query. Opening and closing the stream sends
        // the GET, and the body is never read.
        new URL("http://" + address + "/network.cgi?jsonsetall=" + URLEncoder.encode(json, "UTF-8")).openStream().close();
    }

    @Test
    public void scheduleSceneChooserShowsSixOfSevenScenes() throws Exception {
        StringBuilder scenes = new StringBuilder();
        // Builds five scenes, Scene 3 through Scene 7, with a comma before every one but the
        // first, for example {Scene 3},{Scene 4}.
        for (int i = 3; i <= 7; i++) {
            scenes.append(i > 3 ? "," : "").append("{\"title\":\"Scene ").append(i).append("\",\"icon_name\":\"ic_scene_3\",\"icon\":\"\",\"comps\":[]}");
        }
        setAll("{\"scenes\":[" + scenes + "]}");
        open();
        tab(R.id.schedule);
        Gallery cards = (Gallery) page(ScheduleFragment.class).findViewById(R.id.coverflow);
        tap(card(cards, 1).findViewById(R.id.imageView1));
        typeAndOk("Morning");
        tap(card(cards, 1).findViewById(R.id.sence));
        // The chooser's item6 must show Scene 6.
        assertEquals("Scene 6", ((TextView) popup().findViewById(R.id.item6)).getText());
    }

    @Test
    public void renamingAScheduleLeavesItsMacroAlone() {
        open();
        tab(R.id.schedule);
        Gallery cards = (Gallery) page(ScheduleFragment.class).findViewById(R.id.coverflow);
        tap(card(cards, 0).findViewById(R.id.schedule_info_title).findViewById(R.id.textView1));
        typeAndOk("Night");
        waitFor("the renamed schedule", () -> schedule(0).get("title").getAsString().equals("Night"));
        // The schedule refers to its macro by name, and renaming the schedule must change neither
        // that reference nor the macro's title.
        assertEquals("Motion Light", schedule(0).get("macro").getAsString());
        assertEquals("Motion Light", macro(0).get("title").getAsString());
    }
}
