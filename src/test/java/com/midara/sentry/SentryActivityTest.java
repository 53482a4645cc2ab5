/*
 * Robolectric tests for the crash-reporting bridge, which sends its events and user feedback to a
 * local SentryServer that the tests read back as JSON. Each test builds a game activity, clears
 * the engine stub and starts a new server. After each test the SDK is closed before the server, so
 * the next init starts from a fresh hub. startReporting repeats the app's launch setup with the
 * stub's settings and a flag set, and event(i) waits until i + 1 events have arrived. The tests
 * cover option setup, level mapping, engine events sent at once or saved as a dump for the next
 * start, the feedback form and log forwarding.
 */
package com.midara.sentry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import androidx.preference.PreferenceManager;
import com.Nornetia.Android.ClawActivity;
import com.midara.casino.R;
import enginestub.Engine;
import enginestub.SentryServer;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentryActivityTest {
    /**
     * Empty arrays for the parallel-array parameters of saveEvent when an event has no frames,
     * tags or extras.
     */
    private static final String[] NONE = new String[0];
    private ClawActivity activity;
    private SentryServer server;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
        server = new SentryServer();
    }

    @After
    public void stop() {
        Sentry.close();
        server.close();
    }

    /** Starts crash reporting as the app does at launch. */
    private void startReporting(int flags) {
        // A flags value of 0 keeps the default behaviour. FLAG_DO_NOT_ASK_USER stops the feedback
        // screen from opening when a saved dump is sent.
        SentryActivity.init(activity, Engine.setting("crashlogUrl"), Engine.setting("sentryDsn"), Engine.setting("sentryFeedbackUrl"), "release", "casino", "android", flags);
        SentryActivity.StartJavaExceptionsLogging();
    }

    /**
     * Blocks until index + 1 events have reached the server, so event(1) waits for two events and
     * returns the second. The assert fails with a readable message if fewer arrive.
     */
    private JSONObject event(int index) throws InterruptedException {
        List<JSONObject> events = server.await(server.events, index + 1);
        assertTrue("event " + index + " reached the server", events.size() > index);
        return events.get(index);
    }

    @Test
    public void startConfiguresTheSdkAndTheNativeLayer() throws Exception {
        startReporting(0);
        SentryOptions options = Sentry.getCurrentHub().getOptions();
        assertEquals(Engine.setting("sentryDsn"), options.getDsn());
        // Java events carry the "java" environment, and the release joins the project and platform
        // names with the build version, "casinoandroid-1.0".
        assertEquals("java", options.getEnvironment());
        assertEquals("casinoandroid-1.0", options.getRelease());
        // The native layer is set up with the cache directory path, and dispose later calls its
        // cleanup.
        SentryActivity.StartNativeCrashesLogging();
        assertEquals(activity.getCacheDir().toString(), Engine.last("setup")[0]);

        SentryActivity.captureMessage("table opened", 1);
        JSONObject sent = event(0);
        assertEquals("release", sent.getJSONObject("tags").getString("build.type"));
        assertEquals("1.0", sent.getJSONObject("tags").getString("build.version"));
        SentryActivity.dispose();
        assertTrue(Engine.last("cleanup") != null);
    }

    @Test
    public void messagesGoAtTheMappedLevelWithTheUpdatedUser() throws Exception {
        startReporting(0);
        SentryActivity.updateUserData("player-9");
        assertEquals("player-9", PreferenceManager.getDefaultSharedPreferences(activity).getString("sentry_user_id", null));
        // Level 2 arrives as "warning", tagged with the user id saved in preferences just above.
        SentryActivity.captureMessage("low chips", 2);
        JSONObject sent = event(0);
        assertEquals("warning", sent.getString("level"));
        assertEquals("low chips", sent.getJSONObject("message").getString("formatted"));
        assertEquals("player-9", sent.getJSONObject("user").getString("id"));
    }

    @Test
    public void engineEventsGoAtOnceBelowErrorAndAsADumpOnTheNextStartAbove() throws Exception {
        startReporting(0);
        // The arrays are parallel: file names, line numbers and context lines build the stack
        // frames, and the pairs that follow give extras uid=7, tag table=vip and extra chips=100.
        // Level 2 is sent at once, and the line "12" becomes lineno 12.
        SentryActivity.saveEvent("lua warning", "1.0", "lua", new String[] {"game.lua", "table.lua"}, new String[] {"12", "x"},
                new String[] {"deal()", "shuffle()"}, new String[] {"uid"}, new String[] {"7"}, new String[] {"table"}, new String[] {"vip"},
                new String[] {"chips"}, new String[] {"100"}, 2);
        JSONObject sent = event(0);
        assertEquals("warning", sent.getString("level"));
        assertEquals("lua", sent.getString("environment"));
        assertEquals("vip", sent.getJSONObject("tags").getString("table"));
        assertEquals("100", sent.getJSONObject("extra").getString("chips"));
        assertEquals("7", sent.getJSONObject("extra").getString("uid"));
        JSONObject frame = sent.getJSONObject("exception").getJSONArray("values").getJSONObject(0)
                .getJSONObject("stacktrace").getJSONArray("frames").getJSONObject(0);
        assertEquals("game.lua", frame.getString("filename"));
        assertEquals("deal()", frame.getString("context_line"));
        assertEquals(12, frame.getInt("lineno"));

        File dump = new File(activity.getCacheDir(), "sentry-lua/lua_crash.dump");
        // Level 3 is written to lua_crash.dump instead of being sent. After the 300 ms wait the
        // server still holds only the first event.
        SentryActivity.saveEvent("lua error", "1.0", "lua", NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, 3);
        assertTrue(dump.exists());
        Thread.sleep(300);
        assertEquals(1, server.events.size());
        // The next start sends the dump as an "error" event and deletes the file. With
        // FLAG_DO_NOT_ASK_USER no feedback screen is started.
        startReporting(SentryActivity.FLAG_DO_NOT_ASK_USER);
        assertEquals("error", event(1).getString("level"));
        assertEquals("lua error", event(1).getJSONObject("message").getString("message"));
        assertFalse(dump.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the user is not asked", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDumpWithoutALevelIsSentAsFatal() throws Exception {
        // Builds a dump by hand in the layout this test writes: the serialised fields without a
        // trailing level, Base64-encoded, behind a 4-byte header whose last two bytes are the
        // encoded length, high byte first. For example, a length of 300 gives 0, 0, 1, 44.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (Object field : new Object[] {"old crash", "0.9", "lua", NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE}) out.writeObject(field);
        }
        byte[] encoded = Base64.encode(bytes.toByteArray(), Base64.DEFAULT);
        File dump = new File(activity.getCacheDir(), "sentry-lua/lua_crash.dump");
        dump.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write(new byte[] {0, 0, (byte) (encoded.length >> 8), (byte) encoded.length});
            out.write(encoded);
        }
        // A dump that has no level is sent as "fatal".
        startReporting(SentryActivity.FLAG_DO_NOT_ASK_USER);
        assertEquals("fatal", event(0).getString("level"));
    }

    @Test
    public void errorEventAsksForFeedbackAndSendUploadsItWithTheEventId() throws Exception {
        startReporting(0);
        SentryEvent error = new SentryEvent(new IllegalStateException("dealer lost"));
        error.setLevel(SentryLevel.ERROR);
        Sentry.captureEvent(error);
        // An error-level event starts ReportRequest once the main looper runs, and the intent
        // carries the id of the event sent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportRequest.class.getName(), ask.getComponent().getClassName());
        String eventId = ask.getStringExtra(Uploader.EXTRA_EVENT_ID);
        assertEquals(eventId, event(0).getString("event_id"));

        ReportRequest form = Robolectric.buildActivity(ReportRequest.class, ask).setup().get();
        ((EditText) form.findViewById(R.id.feedback)).setText("It froze\nat the table");
        form.findViewById(R.id.send).performClick();
        assertTrue(form.isFinishing());
        Intent upload = shadowOf(form).getNextStartedService();
        assertEquals(Uploader.class.getName(), upload.getComponent().getClassName());
        // Runs Uploader's handler directly on this thread, so the feedback has been uploaded
        // before the server is read.
        Robolectric.buildIntentService(Uploader.class, upload).create().get().onHandleIntent(upload);

        JSONObject feedback = new JSONObject(server.await(server.feedback, 1).get(0));
        assertEquals("It froze at the table", feedback.getString("comments"));
        assertEquals(eventId, feedback.getString("event_id"));
        // The feedback request is authorised with "DSN " followed by the DSN and is sent as UTF-8
        // JSON.
        assertEquals("DSN " + Engine.setting("sentryDsn"), server.feedbackHeaders.get(0).getFirst("Authorization"));
        assertEquals("application/json; charset=utf-8", server.feedbackHeaders.get(0).getFirst("Content-Type"));

        // Cancel and Back both close the form, and Cancel starts no upload.
        ReportRequest cancelled = Robolectric.buildActivity(ReportRequest.class, ask).setup().get();
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedService());
        ReportRequest backed = Robolectric.buildActivity(ReportRequest.class, ask).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void logLinesReachTheEnginesLog() {
        // Each line is forwarded to the engine's "log" with its android.util.Log level and is kept
        // in a text buffer as "tag: message".
        Log.d("Table", "dealt");
        Log.i("Table", "won");
        Log.w("Table", "slow");
        Log.e("Table", "lost");
        assertArrayEquals(new Object[] {android.util.Log.DEBUG, "Table", "dealt"}, Engine.calls("log").get(0));
        assertArrayEquals(new Object[] {android.util.Log.ERROR, "Table", "lost"}, Engine.last("log"));
        assertTrue(new String(Log.getLog(), StandardCharsets.UTF_8).contains("Table: won"));
    }
}
