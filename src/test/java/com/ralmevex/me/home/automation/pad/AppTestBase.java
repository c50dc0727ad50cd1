package com.ralmevex.me.home.automation.pad;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmevex.me.define.CheckBoxInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import gatewaystub.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the gateway stand-in, on a loopback address of this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected GatewayServer gateway;
    protected String address;

    @Before
    public void startGateway() throws Exception {
        // frames at a phone's pace, on the looper's clock: the breathing light animates for ever
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Port 0 lets the system choose a free port, read back for the address.
        gateway = GatewayServer.start("127.0.0.2:0");
        address = "127.0.0.2:" + gateway.port();
        // the app keeps these in statics: each test starts from their first values
        MainActivity.gCompareVer = 0.0;
        MainActivity.gGatewayver = 0;
        MainActivity.gCheckBoxInfo = new CheckBoxInfo();
        MainActivity.sRegisteredDevices = new LinkedList<>();
        MainActivity.toSettingFlag = false;
        BaseActivity.registerID = null;
    }

    @After
    public void stopGateway() {
        gateway.stop();
        // Cleared so a later test's P2P lookups do not find this test's gateway.
        System.clearProperty("p2p.devices");
    }

    /** Lets the main looper run, its clock advancing, until the condition holds (15 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock limit; each round also moves the looper clock 100 ms, so the app's timers
        // run ahead of real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // Gives the gateway and the app's worker threads real time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Does the action with the gateway out of reach, until its answer's toast, which must be the connect error; the main screen stays. */
    protected void outOfReach(MainActivity main, Runnable action) {
        ShadowToast.reset();
        // Port 1 on the same loopback address, where the test's gateway does not listen.
        NetworkManager.ip = "127.0.0.2:1";
        action.run();
        waitFor("the answer", () -> ShadowToast.shownToastCount() > 0);
        // Put back before the checks, so a failing check does not leave the app pointed at port 1.
        NetworkManager.ip = address;
        assertEquals(main.getString(R.string.toast_error_connect_gateway), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    /** Lets the app run for the given time: its polls and timers go on. */
    protected static void run(long millis) {
        // The looper clock moves 100 ms per round, so more app time passes than the given
        // wall-clock time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void addGateway(String name, String uid, String user, String password) {
        GatewayDAO dao = new GatewayDAO(RuntimeEnvironment.getApplication());
        GatewayDAO.GatewayDTO dto = new GatewayDAO.GatewayDTO();
        dto.displayName = name;
        dto.uid = uid;
        dto.userName = user;
        dto.password = password;
        dao.update(dao.getAll().size(), dto);
    }

    protected static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return login;
    }

    /** The login list's rows, as the user sees them. */
    protected static ListView gatewayList(LoginActivity login) {
        return (ListView) login.findViewById(R.id.list);
    }

    /** Taps the first gateway of the list and starts the main screen that it asks for. */
    protected MainActivity openFirstGateway() {
        LoginActivity login = startLogin();
        ListView list = gatewayList(login);
        // Row 0 must be laid out; it is the first gateway only while the list is not scrolled.
        list.getChildAt(0).performClick();
        // The started activity is only recorded; the test builds it from that intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The gateway must report at least one device, or this times out.
        waitFor("the devices", () -> main.sensorListView != null && main.sensorListView.getSensors() != null
                && main.sensorListView.getSensors().size() > 0);
        return main;
    }

    /** Adds the stand-in by its LAN address and opens it. */
    protected MainActivity openLanGateway() {
        // For a LAN gateway the uid field holds the address.
        addGateway("Home", address, "admin", "admin");
        return openFirstGateway();
    }

    /** Adds the stand-in under a P2P UID (the tunnel reaches it) and opens it. */
    protected MainActivity openP2pGateway(String uid) {
        // Form "uid=host:port"; cleared in stopGateway.
        System.setProperty("p2p.devices", uid + "=" + address);
        addGateway("Home", uid, "admin", "admin");
        return openFirstGateway();
    }

    /** The visible texts under a view. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden subtrees are skipped whole, INVISIBLE as well as GONE; only each view's own flag
        // is checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the order is depth-first, a parent before its children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
