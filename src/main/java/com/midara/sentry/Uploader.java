/*
 * Background intent service that posts a user's feedback comment for a captured Sentry event. Each
 * intent is handled on the service's worker thread. Only intents that carry the
 * problem_description extra produce an upload: a JSON body with a fixed name and email, the
 * comment and the event id, sent through FeedbackUploader to the feedback URL together with the
 * DSN. Failures are logged and dropped.
 */
package com.midara.sentry;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

public class Uploader extends IntentService {

    private static final String TAG = "SentryActivity::Uploader";
    public static final String EXTRA_STACK_TRACE = "stack_trace";
    public static final String EXTRA_LOG = "log";
    public static final String EXTRA_CRASHLOG_URL = "crashlog_url";
    public static final String EXTRA_FEEDBACK_URL = "feedback_url";
    public static final String EXTRA_BUFFER_DIR_PATH = "buffer_dir_path";
    public static final String EXTRA_DESCRIPTION = "problem_description";
    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_DSN = "dsn";
    public static final String EXTRA_MINIDUMP_PATH = "minidump_path";
    public static final String EXTRA_CRASH_TYPE = "crash_type";
    public static final String EXTRA_BUILD_TYPE= "build_type";
    public static final String EXTRA_PACKAGE_SHORT_NAME = "package_short";
    public static final String EXTRA_TARGET_NAME = "target_name";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_PROJECT_NAME = "project_name";
    /**
     * Fixed values sent in every feedback's name and email fields.
     */
    public static final String DEFAULT_NAME = "default";
    public static final String DEFAULT_EMAIL = "default@mail.com";

    private Intent intent;

    public Uploader() {
        // The string names the worker thread.
        super("er.uploader");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Kept in a field so handleUserFeedback can read it; intents are handled one at a time on
        // the worker thread.
        this.intent = intent;

        handleUserFeedback();
    }

    private void handleUserFeedback() {
        // Intents without a description are ignored.
        if (intent.hasExtra(EXTRA_DESCRIPTION))
        {
            try {

                String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
                String dsn = intent.getStringExtra(EXTRA_DSN);

                JSONObject json = new JSONObject();
                json.put("name", DEFAULT_NAME);
                json.put("email", DEFAULT_EMAIL);
                json.put("comments", intent.getStringExtra(EXTRA_DESCRIPTION));
                json.put("event_id", eventId);

                String sJson = json.toString();
                Log.d(TAG, "Sentry JSON: "+sJson);
                // The body is encoded as utf-8; FeedbackUploader receives the feedback URL and the
                // DSN.
                FeedbackUploader uploader = new FeedbackUploader( intent.getStringExtra(EXTRA_FEEDBACK_URL), "utf-8", dsn);

                uploader.writeFeedback(sJson);

                // Only the first response line is logged.
                List<String> response = uploader.finish();
                //Log feedback upload response
                if (response.size() > 0) {
                    Log.d(TAG, "SentryActivity feedback upload response: "+response.get(0));
                } else {
                    Log.d(TAG, "SentryActivity feedback upload response: no response");
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to upload feedback ", e);
                e.printStackTrace();
            }
        }
    }
}
