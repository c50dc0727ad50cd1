/*
 * Opens the LAN gateway and uses the requests recorded by the test gateway to check that the app
 * polls for events and fetches get.dat before more than twenty sensors are listed.
 */
package com.ralmevex.me.home.automation.pad;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class OpenGatewayTest extends AppTestBase {

    @Test
    public void lanGatewayOpensAndLoadsItsDevices() {
        MainActivity main = openLanGateway();
        waitFor("the event poll", () -> gateway.requests().stream().anyMatch(r -> r.contains("jsongetevent")));
        waitFor("the server data", () -> gateway.requests().stream().anyMatch(r -> r.startsWith("/get.dat")));
        assertTrue(main.sensorListView.getSensors().size() > 20);
    }
}
