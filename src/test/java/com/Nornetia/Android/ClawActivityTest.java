/*
 * Drives ClawActivity under Robolectric and checks, through the calls Engine records, that
 * lifecycle changes, touches, keys, gamepad input and sensor readings reach the engine. Before
 * each test, setup clears those records and registers an accelerometer, a rotation-vector sensor
 * and a gamepad with id 5 on the shadow services. startGame brings the activity to the resumed,
 * focused state and runs the renderer's surface callback. view fetches the GL view from the static
 * layout in ClawActivityCommon. Much of the checked state is static on ClawActivity and
 * ClawActivityCommon, so tests read it there rather than through the controller, and they switch
 * features off again before they end.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import enginestub.Engine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityTest {
    /**
     * The application's sensor manager; tests push readings through its shadow to the listeners
     * the activity registered.
     */
    private SensorManager sensors;

    @Before
    public void resetEngine() {
        // Clears the recorded engine calls, so each test's counts and last-call checks see only
        // calls made after this point.
        Engine.reset();
        Context app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added to the shadow manager before any activity exists; the sensor test
        // later reads ClawActivity.mSensorAccelerometer and mSensorFusion as the sources of its
        // events.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // Id 5 matters: the gamepad test removes exactly this device. It reports joystick and
        // gamepad sources, with an X axis in -1..1 and a left trigger in 0..1.
        InputDevice pad = new InputDevice.Builder().setId(5).setName("pad").setDescriptor("pad")
                .setSources(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0).build();
        // Adding the pad to the shadow input manager is what lets EnableGamepad return true in the
        // tests; once the pad is removed there, the test expects false.
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
    }

    /** Starts the game as the app and the GL thread do: activity up and focused, surface created. */
    private ActivityController<ClawActivity> startGame() {
        // setup runs create, start, post-create, resume and visible, and windowFocusChanged(true)
        // then gives the window focus, so the game is fully running before any checks.
        ActivityController<ClawActivity> controller = Robolectric.buildActivity(ClawActivity.class).setup().windowFocusChanged(true);
        // There is no GL thread here, so the renderer's surface-created callback is called
        // directly with null GL and config arguments.
        view().mRenderer.onSurfaceCreated(null, null);
        return controller;
    }

    private static ClawGLSurfaceView view() {
        // The GL view is the first child of the static layout, so this works only after an
        // activity has been created.
        return (ClawGLSurfaceView) ClawActivityCommon.mLayout.getChildAt(0);
    }

    @Test
    public void startGivesEngineContextSizesAndFlagsAndFinishesOnce() {
        // Only create runs here, so the checks below cover what onCreate alone hands to the
        // engine.
        ActivityController<ClawActivity> controller = Robolectric.buildActivity(ClawActivity.class).create();
        ClawActivity activity = controller.get();

        // Engine.last gives the argument array of the latest recorded call with that name; slot 0
        // is the context passed over.
        assertSame(activity, Engine.last("nativeSetContext")[0]);
        // The manifest asks for landscape: the larger side is the width, on a portrait 320x470 screen.
        assertEquals(470, ClawActivityCommon.getPhysicalWidth());
        assertEquals(320, ClawActivityCommon.getPhysicalHeight());
        // Right after create, the current size equals the physical size.
        assertEquals(470, ClawActivity.currentWidth);
        assertEquals(320, ClawActivity.currentHeight);
        // mFlags and the stencil constant are compared with the values set up on the engine side.
        assertEquals(Engine.intSetting("appFlags"), ClawActivity.mFlags);
        assertEquals(Engine.intSetting("stencilFlag"), ClawActivity.CLAW_AF_STENCIL);

        GLSurfaceView view = (GLSurfaceView) ClawActivityCommon.mLayout.getChildAt(0);
        // The GL view fills its parent in both directions.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);

        // finish and destroy both run, yet exactly one nativeFinish call is expected, and
        // mCalledFinish must be set.
        activity.finish();
        controller.destroy();
        assertEquals(1, Engine.calls("nativeFinish").size());
        assertTrue(activity.mCalledFinish);
    }

    /**
     * Records each lifecycle and result callback as a string, in call order, so one list
     * comparison checks both the order and the result's request code.
     */
    static class Listener implements ClawActivityListener, ClawActivityCycleListener {
        final List<String> steps = new ArrayList<>();
        public void onActivityResult(int requestCode, int resultCode, Intent data) { steps.add("result " + requestCode); }
        public void onActivityCreate() { steps.add("create"); }
        public void onActivityStart() { steps.add("start"); }
        public void onActivityRestart() { steps.add("restart"); }
        public void onActivityResume() { steps.add("resume"); }
        public void onActivityPause() { steps.add("pause"); }
        public void onActivityStop() { steps.add("stop"); }
        public void onActivityDestroy() { steps.add("destroy"); }
    }

    @Test
    public void pauseAndFocusLossPauseTheGameOnceAndResumeBringsItBack() {
        // The accelerometer and gamepad are switched on before pausing, so the test can see the
        // pause drop them and the resume bring them back.
        ActivityController<ClawActivity> controller = startGame();
        ClawActivity.EnableAccelerometer();
        assertTrue(ClawActivity.EnableGamepad());
        Listener listener = new Listener();
        ClawActivityCommon.AddCycleListener(listener);
        ClawActivityCommon.AddListener(listener);
        // Reset after setup, so the counts below include only calls caused by the pause and the
        // resume.
        Engine.reset();

        // Pause and focus loss both happen, yet exactly one nativePause is expected. The view's
        // sensor listener, the gamepad and the wake lock must all be released.
        controller.pause().windowFocusChanged(false);
        assertNotNull(Engine.last("nativePause"));
        assertEquals(1, Engine.calls("nativePause").size());
        assertFalse(shadowOf(sensors).hasListener(view()));
        assertNull(ClawActivityCommon.mGamepad);
        assertFalse(ClawActivityCommon.mWakeLock.isHeld());

        // In the same way, resume and focus gain give one nativeResume. The accelerometer listener
        // is back on the view, the pad is attached again, the wake lock is held, and audio focus
        // is reported as gained.
        controller.resume().windowFocusChanged(true);
        assertNotNull(Engine.last("nativeResume"));
        assertEquals(1, Engine.calls("nativeResume").size());
        assertTrue(shadowOf(sensors).hasListener(view(), ClawActivity.mSensorAccelerometer));
        assertNotNull(ClawActivityCommon.mGamepad);
        assertTrue(ClawActivityCommon.mWakeLock.isHeld());
        assertEquals(true, Engine.last("nativeAudioFocusChange")[0]);

        // The listener of the last audio focus request is fired by hand with a permanent loss,
        // which must reach the engine as false.
        shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(false, Engine.last("nativeAudioFocusChange")[0]);

        // The expected list has no create or start, because the listeners were added after those
        // ran. The result call made between the two pauses appears in order as "result 7".
        controller.get().onActivityResult(7, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "resume", "result 7", "pause", "stop", "destroy"), listener.steps);
        // The listeners are held statically, so they are removed here to keep them from receiving
        // other tests' events.
        ClawActivityCommon.RemoveCycleListener(listener);
        ClawActivityCommon.RemoveListener(listener);
    }

    /**
     * Builds a MotionEvent from x,y pairs, giving pointer i the id i; an odd trailing value is
     * dropped by the integer division. For example, (ACTION_DOWN, 10, 20) gives one pointer, id 0,
     * at (10, 20).
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Meta state, buttons, edge flags, device id, source and flags are all zero, and x/y
        // precision is 1.
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesKeysGamepadAndSensorsReachTheEngine() {
        startGame();
        ClawGLSurfaceView view = view();
        // Two fingers go down, move and lift in turn; the actions for the second pointer carry
        // index 1 shifted into the pointer-index bits.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        // Each row reads action, x, y, pointer index and a last field that is 1 only for the first
        // pointer's move. The single move yields one call per pointer, and both down and up of
        // pointer 1 are reported as plain ACTION_DOWN and ACTION_UP.
        List<Object[]> stylus = Engine.await("nativeStylusEvent", 6);
        assertArrayEquals(new Object[] {MotionEvent.ACTION_DOWN, 10, 20, 0, 0}, stylus.get(0));
        assertArrayEquals(new Object[] {MotionEvent.ACTION_DOWN, 30, 40, 1, 0}, stylus.get(1));
        assertArrayEquals(new Object[] {MotionEvent.ACTION_MOVE, 11, 21, 0, 1}, stylus.get(2));
        assertArrayEquals(new Object[] {MotionEvent.ACTION_MOVE, 31, 41, 1, 0}, stylus.get(3));
        assertArrayEquals(new Object[] {MotionEvent.ACTION_UP, 31, 41, 1, 0}, stylus.get(4));
        assertArrayEquals(new Object[] {MotionEvent.ACTION_UP, 11, 21, 0, 0}, stylus.get(5));

        // O/X swapped: the confirm key reaches the engine as back.
        ClawActivityCommon.mIsOXKeysSwapped = true;
        // The swap flag is static, so it is cleared right after the key press and cannot affect
        // later checks.
        ClawActivityCommon.mActivity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        ClawActivityCommon.mIsOXKeysSwapped = false;
        assertArrayEquals(new Object[] {1, KeyEvent.KEYCODE_BACK}, Engine.last("nativeKeyEvent"));

        assertTrue(ClawActivity.EnableGamepad());
        // Button B is expected to arrive as button 1, pressed.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertArrayEquals(new Object[] {1, true}, Engine.last("nativeGamepadButton"));
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // The event's device id is the pad's own and its source is joystick, which ties it to the
        // pad; only AXIS_X is set, to 0.5.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1,
                ClawActivityCommon.mGamepad.getId(), 0, InputDevice.SOURCE_JOYSTICK, 0);
        view.dispatchGenericMotionEvent(stick);
        // One stick event yields eight axis calls. Slot 0 carries the X value 0.5, and slot 4, the
        // trigger by the message, reads 0, the released position at the bottom of its 0..1 range.
        List<Object[]> axes = Engine.await("nativeSetAxis", 8);
        assertArrayEquals(new Object[] {0, 0.5f}, axes.get(0));
        assertArrayEquals("a released trigger on its own axis reads 0", new Object[] {4, 0f}, axes.get(4));
        ClawActivity.DisableGamepad();


        // Sensor readings are pushed straight to the registered listeners through the shadow
        // manager.
        ClawActivity.EnableAccelerometer();
        ClawActivity.EnableSensorFusion();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ClawActivity.mSensorAccelerometer).setValues(new float[] {SensorManager.GRAVITY_EARTH, 0, SensorManager.GRAVITY_EARTH}).build());
        // Gravity on X and Z, with 0 on Y, is expected as -1, 0, -1: each value is in units of g
        // with the sign flipped for this reading.
        assertArrayEquals(new Object[] {-1f, 0f, -1f}, Engine.last("nativeAccelerometerEvent"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ClawActivity.mSensorFusion).setValues(new float[] {0, 0, 0, 1}).build());
        // The rotation-vector values (0, 0, 0, 1) are x, y, z and the scalar of a quaternion with
        // no rotation, so the engine must get the 3x3 identity matrix, within 1e-6.
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, (float[]) Engine.last("nativeSensorFusionEvent")[0], 1e-6f);
        // Both are switched off so the static sensor state does not carry into the next test.
        ClawActivity.DisableAccelerometer();
        ClawActivity.DisableSensorFusion();
    }

    @Test
    public void gamepadListenerStaysSingleWhileWaitingAndOnlyThePadsRemovalDisablesIt() {
        startGame();
        InputManager inputs = (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
        // The platform's private list of device listeners is read by reflection, so the test can
        // count registrations before and after.
        List<?> registered = ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
        int before = registered.size();
        assertTrue(ClawActivity.EnableGamepad());
        // The activity's static gamepad listener is fetched by reflection so the test can fire
        // device events by hand.
        InputManager.InputDeviceListener listener = ReflectionHelpers.getStaticField(ClawActivity.class, "mGamepadListener");
        // Removing an unknown id, 99, leaves the pad in place; removing id 5, the pad from setup,
        // clears it.
        listener.onInputDeviceRemoved(99);
        assertNotNull("another device's removal leaves the pad", ClawActivityCommon.mGamepad);
        listener.onInputDeviceRemoved(5);
        assertNull(ClawActivityCommon.mGamepad);

        // With the pad gone from the input manager, EnableGamepad returns false while a listener
        // stays registered. A device-added event for id 6 must not register a second one, so the
        // list ends exactly one longer than at the start.
        shadowOf(inputs).removeInputDevice(5);
        assertFalse(ClawActivity.EnableGamepad());
        ReflectionHelpers.<InputManager.InputDeviceListener>getStaticField(ClawActivity.class, "mGamepadListener").onInputDeviceAdded(6);
        assertEquals("one listener waits for a device", before + 1, registered.size());
    }
}
