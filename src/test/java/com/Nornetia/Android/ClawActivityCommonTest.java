/*
 * Robolectric tests for the ClawActivityCommon bridge. Each test builds a real ClawActivity and
 * clears the recorded engine calls. It then calls the static bridge methods and checks both the
 * Android state they change and the native calls recorded by the Engine stub. Keyboard calls run
 * on a separate thread through onEngineThread, as the engine makes them, while the other calls are
 * made straight from the test thread.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import enginestub.Engine;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityCommonTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // The reset comes after setup, so native calls made while the activity starts do not
        // count. The exact counts below, such as two nativeFillAndroidFD calls, depend on it.
        Engine.reset();
    }

    /** Runs a bridge call on a worker thread as the engine does, while the UI thread runs what it posts. */
    private static void onEngineThread(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        idleUntil(() -> !engine.isAlive());
        // This final idle runs work posted just before the thread ended, which the wait alone
        // could leave pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void softKeyboardSendsTextAndEnterAndClosesFromTheEngineThread() throws InterruptedException {
        onEngineThread(() -> ClawActivityCommon.OpenKb("hello", 4, 0, "name"));
        EditText edit = (EditText) ClawActivityCommon.mLayout.getChildAt(1);
        // The second argument caps the length, so "hello" with 4 shows "hell".
        assertEquals("hell", edit.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);

        edit.setText("a\nb");
        // The newline is dropped before the text reaches the engine, so "a\nb" arrives as "ab".
        assertEquals("ab", Engine.last("nativeOnText")[0]);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, Engine.calls("nativeOnTextNewLine").size());

        onEngineThread(() -> ClawActivityCommon.SetKbText("hi"));
        assertEquals("hi", edit.getText().toString());
        onEngineThread(() -> ClawActivityCommon.SetKbEditLayout(5, 6, 100, 30, Color.WHITE, 12, Color.BLACK, "sans-serif"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(5, params.leftMargin);
        assertEquals(6, params.topMargin);
        // The margins come from the first two arguments and the text color from the seventh,
        // Color.BLACK.
        assertEquals(Color.BLACK, edit.getCurrentTextColor());

        onEngineThread(ClawActivityCommon::CloseKb);
        // Closing reports an empty keyboard rectangle and removes the edit field, leaving one
        // child in the layout.
        assertArrayEquals(new Object[] {0, 0, 0, 0}, Engine.last("nativeSetVkbRect"));
        assertEquals(1, ClawActivityCommon.mLayout.getChildCount());

        onEngineThread(() -> ClawActivityCommon.OpenKb("", 0, 2, ""));
        edit = (EditText) ClawActivityCommon.mLayout.getChildAt(1);
        // Input type 2 gives a phone field, where 0 gave a text field.
        assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());
        onEngineThread(ClawActivityCommon::CloseKb);
    }

    @Test
    public void orientationStatusBarWakeLockAndSizes() {
        ClawActivityCommon.SetOrientation(ClawActivityCommon.DisplayOrientation.DISPLAY_ORIENTATION_0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ClawActivityCommon.SetOrientation(ClawActivityCommon.DisplayOrientation.DISPLAY_ORIENTATION_AUTO_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // With auto-rotation on, AUTO_PORTRAIT asks for sensor portrait. After auto-rotation is
        // turned off, 180 still yields sensor portrait and 90 yields plain landscape.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ClawActivityCommon.SetOrientation(ClawActivityCommon.DisplayOrientation.DISPLAY_ORIENTATION_AUTO_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        ClawActivityCommon.SetOrientation(ClawActivityCommon.DisplayOrientation.DISPLAY_ORIENTATION_180);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        ClawActivityCommon.SetOrientation(ClawActivityCommon.DisplayOrientation.DISPLAY_ORIENTATION_90);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        View decor = activity.getWindow().getDecorView();
        ClawActivityCommon.SetStatusBarVisible(false);
        // The idle lets any posted UI work run before the decor flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        ClawActivityCommon.SetStatusBarVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

        ClawActivityCommon.PreventDimming(false);
        ClawActivityCommon.EnableWakeLock(true);
        // With dimming allowed, enabling the wake lock does not hold it; it is held only once
        // PreventDimming(true) follows.
        assertFalse(ClawActivityCommon.mWakeLock.isHeld());
        ClawActivityCommon.PreventDimming(true);
        assertTrue(ClawActivityCommon.mWakeLock.isHeld());

        // The longer screen side, 470, is expected as the width and 320 as the height.
        assertEquals(470, ClawActivityCommon.getPhysicalWidth());
        assertEquals(320, ClawActivityCommon.getPhysicalHeight());
        // The safe area equals the current surface size, with its origin at 0, 0.
        assertEquals(ClawActivity.currentWidth, ClawActivityCommon.getSafeWidth());
        assertEquals(ClawActivity.currentHeight, ClawActivityCommon.getSafeHeight());
        assertEquals(0, ClawActivityCommon.getSafeX() + ClawActivityCommon.getSafeY());
        assertTrue(ClawActivityCommon.Minimize());
    }

    @Test
    public void fillAndroidFdPrefersTexturesAndRefusesMissingNames() {
        assertTrue(ClawActivityCommon.FillAndroidFD("claw.dat"));
        Object[] fd = Engine.last("nativeFillAndroidFD");
        // Index 2 of the recorded call is the length, 13 here for the texture file's contents.
        assertEquals("texture data\n".length(), fd[2]);
        assertTrue(ClawActivityCommon.FillAndroidFD("claw.snd"));
        assertEquals("sound data\n".length(), Engine.last("nativeFillAndroidFD")[2]);
        assertFalse(ClawActivityCommon.FillAndroidFD("missing.dat"));
        // A missing name returns false without a native call, so only two calls were recorded.
        assertEquals(2, Engine.calls("nativeFillAndroidFD").size());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The idle delivers the MEDIA_MOUNTED broadcast, which ends in nativeExternalStorageChange
        // with true.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, Engine.last("nativeExternalStorageChange")[0]);
        assertTrue(ClawActivityCommon.mExternalDir.endsWith("/"));
    }

    @Test
    public void playMovieStartsTheVideoViewOnceUntilItsResult() {
        // Locations 0, 1 and 2 map, in that order, to a resource URI of the package, the files
        // directory and the external directory.
        String[] uris = {"android.resource://com.midara.casino/0", "file:///" + ClawActivityCommon.mFilesDir + "/intro.mp4",
                "file:///" + ClawActivityCommon.mExternalDir + "/intro.mp4"};
        for (int location = 0; location < 3; location++) {
            assertTrue(ClawActivityCommon.PlayMovie("intro.mp4", location));
            // A second request while a movie is pending is refused.
            assertFalse(ClawActivityCommon.PlayMovie("intro.mp4", location));
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(new ComponentName(activity, ClawVideoView.class), started.getComponent());
            assertEquals(uris[location], started.getDataString());

            Activity video = Robolectric.buildActivity(ClawVideoView.class, started).setup().get();
            // setContentView made the VideoView the only child of the content frame.
            VideoView player = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(uris[location], shadowOf(player).getVideoURIString());
            shadowOf(player).getOnCompletionListener().onCompletion(null);
            assertTrue(video.isFinishing());
            // Only the delivered result clears the playing state, which lets the next loop pass
            // start a movie again.
            shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
            assertFalse(ClawActivityCommon.IsMoviePlaying());
        }
    }

    @Test
    public void deviceQueries() {
        ClawActivityCommon.SetClipboard("copied");
        assertEquals("copied", ClawActivityCommon.GetClipboard());

        // StartVibra's argument is the duration in milliseconds, 200 here.
        ClawActivityCommon.StartVibra(200);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        ClawActivityCommon.StopVibra();
        assertFalse(shadowOf(vibrator).isVibrating());

        // Opening the browser starts an ACTION_VIEW intent that carries the URL unchanged.
        assertTrue(ClawActivityCommon.OpenWebBrowser("https://example.com/help"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());

        assertEquals(Locale.getDefault().getLanguage(), ClawActivityCommon.GetLanguageCode());
        assertEquals(Locale.getDefault().getCountry(), ClawActivityCommon.GetCountryCode());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        assertEquals("fr", ClawActivityCommon.GetNetworkCountryCode());
        assertEquals("com.midara.casino", ClawActivityCommon.GetPackageName());
        // Device, model and release names come back lower-cased.
        assertEquals(Build.DEVICE.toLowerCase(), ClawActivityCommon.GetDeviceName());
        assertEquals(Build.MODEL.toLowerCase(), ClawActivityCommon.GetModelName());
        assertEquals("35", ClawActivityCommon.GetOSVersion());
        assertEquals(Build.VERSION.RELEASE.toLowerCase(), ClawActivityCommon.GetOSRelease());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3,221,225,472 bytes, and it is returned unchanged.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3L << 30, ClawActivityCommon.GetTotalMemory());

        assertEquals(0, ClawActivityCommon.GetUserAccountsCount());
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        // The count stays 0 until a ClawActivity is created with mGetAccounts on. The flag is
        // cleared afterward so that it does not carry into other tests.
        ClawConfig.mGetAccounts = true;
        Robolectric.buildActivity(ClawActivity.class).create();
        ClawConfig.mGetAccounts = false;
        assertEquals(1, ClawActivityCommon.GetUserAccountsCount());
        assertEquals("player@example.com", ClawActivityCommon.GetUserAccount(0));
        // An index past the last account gives null.
        assertNull(ClawActivityCommon.GetUserAccount(1));
    }
}
