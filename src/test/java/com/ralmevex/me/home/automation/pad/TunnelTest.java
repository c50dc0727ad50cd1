/*
 * Opens gateways from the login list, using the gateway server and helpers from AppTestBase. Each
 * test first resets the app's singletons through LoginJobsTest. The tests cover opening a gateway
 * by its P2P UID, opening the first stored gateway through direct entry, and a UID that can't be
 * reached. The P2P tests stop the activity's tunnel when they end.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;

import static com.ralmevex.me.home.automation.pad.LoginJobsTest.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening a gateway from the login list: through the P2P tunnel, its failure, and direct entry. */
public class TunnelTest extends AppTestBase {

    @Before
    public void freshSingletons() throws Exception {
        // Reuses LoginJobsTest's reset on a throwaway instance, so both classes start from the
        // same app state.
        new LoginJobsTest().freshSingletons();
    }

    @Test
    public void p2pGatewayOpensThroughTheTunnelAndLoadsLikeALanOne() {
        MainActivity main = openP2pGateway(UID);
        waitFor("the event poll", () -> gateway.requests().stream().anyMatch(r -> r.contains("jsongetevent")));
        waitFor("the server data", () -> gateway.requests().stream().anyMatch(r -> r.startsWith("/get.dat")));
        // Through the tunnel the app talks to a local port rather than to the gateway's own
        // address.
        assertTrue(NetworkManager.ip.startsWith("127.0.0.1:"));
        assertTrue(gateway.requests().contains("/network.cgi?getswversion"));
        assertTrue(main.sensorListView.getSensors().size() > 20);
        main.p2pTunnel.stop();
    }

    @Test
    public void unknownUidReturnsToTheListWithTheConnectErrorAndEndsDirectEntry() {
        // Direct entry set to 1 makes login open the first gateway by itself. The relaunched login
        // starting nothing shows that a failed open turns direct entry off.
        LocalStorageManager.setDirectEntry(RuntimeEnvironment.getApplication(), 1);
        addGateway("Home", UID, "admin", "admin");
        Intent open = shadowOf(startLogin()).getNextStartedActivity();
        // The UID reaches no gateway, so MainActivity shows the connect error, finishes, and
        // starts LoginActivity again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(ShadowToast.showedToast("Can't connect to the gateway"));
        assertTrue(main.isFinishing());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertEquals(Arrays.asList("Home", UID), texts(LoginJobsTest.rows(login).getChildAt(0)));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void directEntryOpensTheFirstGatewayByItself() {
        LocalStorageManager.setDirectEntry(RuntimeEnvironment.getApplication(), 1);
        addGateway("Home", address, "admin", "admin");
        addGateway("Office", UID, "admin", "admin");
        LoginActivity login = startLogin();
        // Login finishes after starting MainActivity for the first row, which is the LAN gateway,
        // not the P2P one added second.
        assertTrue(login.isFinishing());
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(address, open.getStringExtra("uid"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor("the devices", () -> main.sensorListView != null && main.sensorListView.getSensors() != null
                && main.sensorListView.getSensors().size() > 20);
    }

    @Test
    public void namesOfGoneDevicesLeaveTheGatewayWhateverTheyHold() throws Exception {
        // One name is empty and one holds an equals sign. The app must delete both, whatever the
        // value holds.
        String names = "{\"targetNames\":{\"1.98.0\":\"\",\"1.99.0\":\"a=b\"}}";
        new URL("http://" + address + "/network.cgi?jsonsetall=" + Uri.encode(names)).openStream().close();
        MainActivity main = openP2pGateway(UID);
        waitFor("the names dropped", () -> !gateway.state().getAsJsonObject("document").getAsJsonObject("targetNames").has("1.98.0")
                && !gateway.state().getAsJsonObject("document").getAsJsonObject("targetNames").has("1.99.0"));
        // The delete request must carry the stored value as a quoted JSON string, including the
        // one with the equals sign.
        assertTrue(gateway.requests().stream().anyMatch(r -> r.startsWith("/network.cgi?jsondel=") && r.contains("\"a=b\"")));
        main.p2pTunnel.stop();
    }
}
