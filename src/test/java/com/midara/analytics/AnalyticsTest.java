/*
 * Checks the analytics helpers with a started ClawActivity. It covers the arrays from both
 * fillDeviceInfo methods, the advertising and app-set ids, HAController's typed event logging and
 * HA's HTTP requests. Setup starts the activity, calls HAClaw.InitWithClawActivity and passes the
 * activity to com.midara.device.HA. It then clears Engine records, so only calls from the test
 * body are counted. HTTP goes to a LocalServer on port 80.
 */
package com.midara.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Build;
import com.Nornetia.Android.ClawActivity;
import enginestub.Engine;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        HAClaw.InitWithClawActivity();
        com.midara.device.HA.SetActivity(activity);
        Engine.reset();
    }

    @Test
    public void deviceInfoArraysHoldEachFactInItsPlace() {
        // The test fixes each slot: 0 a version string, 1 the OS release, 2 manufacturer, 3 model,
        // 6 language, 10 screen width in pixels, 12 the device kind, 13 a fixed identifier, 14 a
        // non-negative number, 16 the supported ABIs joined with "|".
        String[] info = HA.fillDeviceInfo();
        assertEquals(18, info.length);
        assertEquals("1.0", info[0]);
        assertEquals(Build.VERSION.RELEASE, info[1]);
        assertEquals(Build.MANUFACTURER, info[2]);
        assertEquals(Build.MODEL, info[3]);
        assertEquals(Locale.getDefault().getLanguage(), info[6]);
        assertEquals("" + activity.getResources().getDisplayMetrics().widthPixels, info[10]);
        assertEquals("phone", info[12]);
        assertEquals("com.midara.casino", info[13]);
        assertTrue(Integer.parseInt(info[14]) >= 0);
        assertEquals(String.join("|", Build.SUPPORTED_ABIS), info[16]);
        // A second call must give the same ABI string, not one with the list added again.
        assertEquals("ABIs are not repeated", info[16], HA.fillDeviceInfo()[16]);

        // The com.midara.device variant returns 17 slots, shares slots 0, 12 and 13, and holds 35
        // in slot 16.
        String[] device = com.midara.device.HA.fillDeviceInfo();
        assertEquals(17, device.length);
        assertEquals("1.0", device[0]);
        assertEquals("phone", device[12]);
        assertEquals("com.midara.casino", device[13]);
        assertEquals("35", device[16]);

        assertEquals(HA.connectionStatus(), com.midara.device.HA.connectionStatus());
        // For this activity the device class reports portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, com.midara.device.HA.getOrientation());
        assertTrue(com.midara.device.HA.DeviceNetworkType() >= 0);
    }

    @Test
    public void adIdsStayEmptyWithoutAProviderOrPlayServicesOnThisMachine() throws InterruptedException {
        // With no provider or Play services here, both ids are empty at once and again after half
        // a second, so nothing fills them in later.
        assertEquals("", AndroidID.getGaid());
        assertEquals("", AndroidID.getAppSetId());
        Thread.sleep(500);
        assertEquals("", AndroidID.getGaid());
        assertEquals("", AndroidID.getAppSetId());
    }

    @Test
    public void controllerPushesEachValueByItsTypeThenLogsTheEvent() {
        // The fourth constructor argument reaches the engine as slot 3 of the init call and is
        // returned by getUserId.
        HAController controller = new HAController("game", "push", true, "player-1");
        assertEquals("player-1", Engine.last("HAController.init")[3]);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("won", true);
        event.put("level", 3);
        // Values cover boolean, int, a long beyond int range, float and string; the whole map must
        // arrive unchanged in a single logEvent call.
        event.put("coins", 5_000_000_000L);
        event.put("ratio", 0.5f);
        event.put("table", "blackjack");
        controller.logEvent(event);
        assertEquals(event, Engine.last("HAController.logEvent")[0]);
        assertEquals("player-1", controller.getUserId());

        Map<String, Object> bad = new LinkedHashMap<>();
        bad.put("seat", 2);
        // A double is not an accepted type, so logEvent throws and nothing is logged. The int
        // placed before it must not leak into the next event either.
        bad.put("odds", 1.5);
        assertThrows(UnsupportedOperationException.class, () -> controller.logEvent(bad));
        assertEquals(1, Engine.calls("HAController.logEvent").size());
        Map<String, Object> next = new LinkedHashMap<>();
        next.put("table", "poker");
        controller.logEvent(next);
        assertEquals("nothing of the refused event is staged", next, Engine.last("HAController.logEvent")[0]);
    }

    @Test
    public void analyticsRequestsGetAndPost() throws Exception {
        // HA takes a host name as its endpoint, with no port: the server listens on port 80.
        String text = "a" + "\u00e9".repeat(100);
        // /text is "a" plus 100 "é" characters, two UTF-8 bytes each, so a read boundary can fall
        // inside one; /full answers 503 with an empty body.
        try (LocalServer server = new LocalServer(80).serve("/events", "ok").serve("/text", text).serve("/full", 503, new byte[0], 0)) {
            // Arguments are host, path, scheme, query pairs, header pairs and body. A null body
            // gives a GET whose pairs become "?id=7" and an X-Game header, and the result is
            // status then body.
            String[] got = HA.doHttpsRequest(server.authority(), "events", "http", new String[] {"id", "7"}, new String[] {"X-Game", "casino"}, null);
            assertEquals("200", got[0]);
            assertEquals("ok", got[1]);
            assertEquals("/events?id=7", server.requests.get(0).uri);
            assertEquals("casino", server.requests.get(0).headers.getFirst("X-Game"));

            // A non-null body turns the request into a POST that sends the body unchanged.
            String[] posted = HA.doHttpsRequest(server.authority(), "events", "http", new String[0], new String[0], "{}".getBytes("UTF-8"));
            assertEquals("200", posted[0]);
            assertEquals("POST", server.requests.get(1).method);
            assertEquals("{}", new String(server.requests.get(1).body, "UTF-8"));

            assertEquals("a character split across reads stays whole", text, HA.doHttpsRequest(server.authority(), "text", "http", new String[0], new String[0], null)[1]);
            // A 503 still returns its status, with an empty string as the body.
            assertArrayEquals(new String[] {"503", ""}, HA.doHttpsRequest(server.authority(), "full", "http", new String[0], new String[0], null));
        }
        // After terminateAll, HA.downloaders must be empty.
        HA.terminateAll();
        assertFalse(HA.downloaders.iterator().hasNext());
    }
}
