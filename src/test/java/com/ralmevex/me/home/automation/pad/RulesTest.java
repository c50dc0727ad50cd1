/*
 * Checks rules with no screens involved: updates to the registered-device list, the LAN-or-tunnel
 * choice, schedule texts, and the event log. setUp saves GatewayManager's static UID and name, and
 * tearDown restores them, because device() and the log test overwrite both.
 */
package com.ralmevex.me.home.automation.pad;

import android.content.Context;

import com.ralmevex.me.define.Event;
import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.define.RegisteredDevice;
import com.ralmevex.me.define.ScheduleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Context ctx;
    private String uid, name;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        uid = GatewayManager.UID;
        name = GatewayManager.name;
    }

    @After
    public void tearDown() {
        GatewayManager.UID = uid;
        GatewayManager.name = name;
    }

    /**
     * RegisteredDevice takes its gateway name from the static GatewayManager.name, so the name is
     * set before each construction.
     */
    private RegisteredDevice device(String token, String gateway) {
        GatewayManager.name = gateway;
        return new RegisteredDevice(token, ctx);
    }

    @Test
    public void knownTokenIsNotAddedAgainAndOnlyTenNewestAreKept() throws Exception {
        List<RegisteredDevice> list = new LinkedList<>();
        RegisteredDevice a = device("t1", "home"), b = device("t2", "home");
        list.add(a);
        list.add(b);
        // A known token with the same gateway name changes nothing and returns false.
        assertFalse(RegisteredDevice.updateRegisterDevice(list, device("t1", "home")));
        assertEquals(Arrays.asList(a, b), list);

        // The same token under another gateway name counts as an update: the old entry is removed
        // and the new one is appended.
        RegisteredDevice moved = device("t1", "office");
        assertTrue(RegisteredDevice.updateRegisterDevice(list, moved));
        assertEquals(Arrays.asList(b, moved), list);

        // With 2 + 9 = 11 entries, re-adding t2 returns true, removes b and appends the new entry
        // at index 10, so there are still 11.
        for (int i = 0; i < 9; i++) list.add(device("x" + i, "home"));
        RegisteredDevice again = device("t2", "home");
        assertTrue(RegisteredDevice.updateRegisterDevice(list, again));
        assertEquals(11, list.size());
        assertSame(again, list.get(10));
        assertFalse(list.contains(b));

        for (int i = 0; i < 2; i++) list.add(device("y" + i, "home"));
        // getLastTen is private and static, so it is called by reflection. From 13 entries it must
        // return the last ten, indices 3 to 12.
        Method lastTen = BaseActivity.class.getDeclaredMethod("getLastTen", List.class);
        lastTen.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<RegisteredDevice> kept = (List<RegisteredDevice>) lastTen.invoke(null, list);
        assertEquals(list.subList(3, 13), kept);
    }

    @Test
    public void addressUsesLanAndUidUsesTunnel() {
        // An address with a port means LAN, while a twenty-character string is treated as a tunnel
        // UID.
        assertFalse(GatewayManager.isUsingTunnel("127.0.0.2:8080"));
        assertTrue(GatewayManager.isUsingTunnel("ABCDEFGHIJKLMNOPQRST"));
    }

    @Test
    public void scheduleTextsShowDaysAndTimes() {
        ScheduleInfo s = new ScheduleInfo();
        // A new schedule ends tomorrow. Calendar months are zero-based, hence the + 1.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.MONTH) + 1, s.end_month);
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), s.end_day);
        // Default weekdays read Daily. Bit 0 is Sunday through bit 6 Saturday: 0b0100010 sets bits
        // 1 and 5 (Monday, Friday), 0b1000001 sets bits 0 and 6, and 0 gives an empty string.
        assertEquals("Daily", s.getWeekdayString(ctx));
        s.weekdays = 0b0100010;
        assertEquals("Monday, Friday", s.getWeekdayString(ctx));
        s.weekdays = 0b1000001;
        assertEquals("Sunday, Saturday", s.getWeekdayString(ctx));
        s.weekdays = 0;
        assertEquals("", s.getWeekdayString(ctx));

        // Times stay in 24-hour form with an AM/PM prefix chosen by the hour: 14 gives PM, while 0
        // and 11 give AM.
        s.start_hour = 14;
        s.start_minute = 5;
        s.end_hour = 0;
        s.end_minute = 30;
        assertEquals("PM 14:05", s.getStartDate());
        assertEquals("AM 00:30", s.getEndDate());
        s.start_hour = 11;
        s.start_minute = 59;
        assertEquals("AM 11:59", s.getStartDate());
    }

    @Test
    public void eventLogKeepsNewLinesOnceAndClearingForgetsNoStamp() {
        // Fixes GatewayManager.UID for the loggers. Lines are shared by channel name, as the
        // second "door" logger and the empty "pir" logger show.
        GatewayManager.UID = "rules-gw";
        EventLogger log = new EventLogger(ctx, "door");
        // Only a stamp newer than the last one is logged, so 150 after 200 and a repeated 200 are
        // dropped. Lines come back newest first, each prefixed by Event.getDate.
        log.writeToLogsAndStorageToFile(100L, "Open", null);
        log.writeToLogsAndStorageToFile(200L, "Close", null);
        log.writeToLogsAndStorageToFile(150L, "Late", null);
        log.writeToLogsAndStorageToFile(200L, "Close", null);
        List<String> both = Arrays.asList(Event.getDate(200) + " Close", Event.getDate(100) + " Open");
        assertEquals(both, log.getLogs());

        // A new logger for the same channel sees the stored lines and still drops the 200 it
        // already holds.
        EventLogger sameChannel = new EventLogger(ctx, "door");
        sameChannel.writeToLogsAndStorageToFile(200L, "Close", null);
        assertEquals(both, sameChannel.getLogs());
        assertEquals(0, new EventLogger(ctx, "pir").getLogs().size());

        // Clearing empties the lines but not the last stamp: a reopened logger still drops 200 and
        // accepts 300.
        log.clear();
        assertEquals(0, log.getLogs().size());
        EventLogger reopened = new EventLogger(ctx, "door");
        reopened.writeToLogsAndStorageToFile(200L, "Close", null);
        assertEquals(0, reopened.getLogs().size());
        reopened.writeToLogsAndStorageToFile(300L, "Open", null);
        assertEquals(Arrays.asList(Event.getDate(300) + " Open"), reopened.getLogs());
    }
}
