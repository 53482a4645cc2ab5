/*
 * Shows a crash report screen where the user may type a description and then send or cancel. Send
 * starts the Uploader service with the launching intent's extras plus the description, then
 * closes. Cancel and the back key instead delete the stored crash data named by those extras
 * before closing.
 */
package com.midara.sentry;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ReportRequest extends AppCompatActivity {
    private static final String TAG = "SentryActivity::ReportRequest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String packageName = getApplicationContext().getPackageName();
        android.util.Log.d(TAG, "packageName: " + packageName);

        // Use Android's resource system to find the resource identifiers.
        int idLayout = getResources().getIdentifier("error_report", "layout", packageName);
        int idCancel = getResources().getIdentifier("cancel", "id", packageName);
        int idSend = getResources().getIdentifier("send", "id", packageName);
        getResources().getIdentifier("feedback", "id", packageName);

        super.onCreate(savedInstanceState);
        setContentView(idLayout);

        View cancelButton = findViewById(idCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.util.Log.d(TAG, "User canceled report send");
                cleanup();
                finish();
            }
        });

        View sendButton = findViewById(idSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
                // The activity closes at once, and the upload goes on in the service.
                finish();
            }
        });
    }

    public void sendReport() {
        String packageName = getApplicationContext().getPackageName();
        int idFeedback = getResources().getIdentifier("feedback", "id", packageName);
        EditText feedbackText = (EditText) findViewById(idFeedback);

        // get the feedback text from the editText object
        String text = null;
        if (feedbackText.getText() != null) {
            text = feedbackText.getText().toString();
        }

        // Create a service intent
        Intent i = new Intent(this, Uploader.class);
        // Copies all extras, so the service gets the crash type and file paths. Send never calls
        // cleanup, which leaves those files in place for the service.
        i.putExtras(getIntent().getExtras());

        if (text != null && text.length() > 0) {
            // Line breaks and tabs become spaces so the description is a single line; empty text
            // is not added at all.
            text = text.replaceAll("\n", " ");
            text = text.replaceAll("\t", " ");
            text = text.replaceAll("\r", " ");

            i.putExtra("problem_description", text);
        }

        android.util.Log.d(TAG, "Starting upload service");

        ComponentName result = startService(i);
        if (result == null) {
            throw new RuntimeException("Unable to start service");
        }
        android.util.Log.d(TAG, "Uploader started" + result);
    }

    @Override
    public void onBackPressed() {
        android.util.Log.d(TAG, "User canceled report send (back key)");
        cleanup();
        finish();
    }

    private void cleanup() {
        // Delete the stored crash data
        if (getIntent().getIntExtra("crash_type", -1) == 0) {
            new File(getIntent().getStringExtra("minidump_path")).delete();
        } else if (1 == getIntent().getIntExtra("crash_type", -1)) {
            try {
                String path = getIntent().getStringExtra("buffer_dir_path");
                File buffer_dir = new File(path);

                // list returns null when the path is not a directory; the resulting exception is
                // caught and logged.
                for (String file : buffer_dir.list()) {
                    new File(path, file).delete();
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error while removing Sentry Android SDK buffer directory.");
                e.printStackTrace();
            }
        }
    }
}
