/*
 * Tests HTTPModule.doHttpsRequest against a local server. The result array holds the status code,
 * the body length and the Base64 body, followed by header name and value pairs. The final int
 * picks the method: 0 for GET, 1 for POST, 2 for HEAD. Failed connections and expired timeouts
 * come back as "404", while a real error status keeps its own code.
 */
package com.midara.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HTTPModuleTest {
    private static final String[] NONE = new String[0];

    @Test
    public void getPostAndHeadReturnCodeLengthBodyAndLowerCaseHeaders() throws Exception {
        try (LocalServer server = new LocalServer().serve("/chips", 201, "stack".getBytes("UTF-8"), 0, "X-Table", "Seven")) {
            // Parameter pairs become the query string, so {"n", "1"} produces /chips?n=1.
            String[] got = HTTPModule.doHttpsRequest(server.authority(), "chips", "http", new String[] {"n", "1"}, new String[] {"Accept", "text/plain"}, NONE, null, 0);
            assertEquals("201", got[0]);
            assertEquals("5", got[1]);
            assertEquals(Base64.encodeToString("stack".getBytes("UTF-8"), Base64.NO_WRAP), got[2]);
            // Header names come back in lower case, each followed by its value; the value is
            // expected with a trailing space.
            int header = java.util.Arrays.asList(got).indexOf("x-table");
            assertTrue(header > 2);
            assertEquals("Seven ", got[header + 1]);
            assertEquals("GET", server.requests.get(0).method);
            assertEquals("/chips?n=1", server.requests.get(0).uri);

            HTTPModule.doHttpsRequest(server.authority(), "chips", "http", NONE, NONE, NONE, "bet=5".getBytes("UTF-8"), 1);
            assertEquals("POST", server.requests.get(1).method);
            assertEquals("bet=5", new String(server.requests.get(1).body, "UTF-8"));

            // A HEAD request still returns the status, but its length is "0".
            String[] head = HTTPModule.doHttpsRequest(server.authority(), "chips", "http", NONE, NONE, NONE, null, 2);
            assertEquals("201", head[0]);
            assertEquals("0", head[1]);
            assertEquals("HEAD", server.requests.get(2).method);
        }
        // No log lines are written under this tag while DEBUG is off.
        assertTrue("nothing is logged with DEBUG off", ShadowLog.getLogsForTag("HTTP Module").isEmpty());
    }

    @Test
    public void refusedConnectionAndExpiredReadTimeoutGive404AndAnErrorStatusKeepsItsCode() throws Exception {
        int closedPort;
        // A port is taken and then released at once, so the connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("404", HTTPModule.doHttpsRequest("127.0.0.1:" + closedPort, "x", "http", NONE, NONE, NONE, null, 0)[0]);

        try (LocalServer server = new LocalServer().serve("/slow", 200, "late".getBytes("UTF-8"), 2500)) {
            String[] late = HTTPModule.doHttpsRequest(server.authority(), "slow", "http", NONE, NONE,
                    new String[] {"readTimeout", "1", "connectionTimeout", "5"}, null, 0);
            assertEquals("404", late[0]);
        }

        try (LocalServer server = new LocalServer().serve("/full", 503, new byte[0], 0).serve("/slow", 200, "late".getBytes("UTF-8"), 2000)) {
            assertEquals("503", HTTPModule.doHttpsRequest(server.authority(), "full", "http", NONE, NONE, NONE, null, 0)[0]);
            // With a short connection timeout but a read timeout of 5, the slow answer still
            // arrives with 200.
            String[] slow = HTTPModule.doHttpsRequest(server.authority(), "slow", "http", NONE, NONE,
                    new String[] {"connectionTimeout", "1", "readTimeout", "5"}, null, 0);
            assertEquals("the wait covers the read timeout too", "200", slow[0]);
        }
        // After terminateAll, resetDownloaders empties the static downloaders collection.
        HTTPModule.terminateAll();
        HTTPModule.resetDownloaders();
        assertTrue(HTTPModule.downloaders.isEmpty());
    }
}
