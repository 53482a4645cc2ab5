/*
 * Bridges the GL renderer callbacks and input to native engine calls. Touch, accelerometer and
 * rotation events are appended to three lists under the object's monitor by the enqueue methods.
 * Each on*Event method drains its list through drain and sends every entry to the engine in
 * arrival order, while key events skip the lists and go straight through. storeLastMotionEvent
 * keeps a copy of the latest touch so that finishAllLastMotionEvents can release every pointer at
 * pause, and onDestroy drops everything still pending.
 */
package com.Nornetia.Android;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface and frame callbacks to the engine. Input events are queued on the
 * UI thread and handed to the engine on the GL thread, where ClawGLSurfaceView posts the on*Event
 * calls.
 */
class ClawRenderer implements GLSurfaceView.Renderer {
	/**
	 * Each entry holds action, x, y, pointer id and extra, in the order nativeStylusEvent takes
	 * them.
	 */
	private final ArrayList<int[]> mStylusEvents = new ArrayList<int[]>();
	private final ArrayList<float[]> mAccelerometerEvents = new ArrayList<float[]>();
	private final ArrayList<float[]> mSensorFusionEvents = new ArrayList<float[]>();
	private MotionEvent mLastMotionEvent;

	private static native void nativeInit(int width, int height);
	private static native void nativeResize(int width, int height);
	private static native void nativeRender();
	private static native void nativeStylusEvent(int action, int x, int y, int pointerId, int extra);
	private static native void nativeKeyEvent(int action, int keyCode);
	private static native void nativeAccelerometerEvent(float x, float y, float z);
	private static native void nativeSensorFusionEvent(float[] rotationMatrix);

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The engine starts at the size ClawActivity last stored, and mInitialized is set only
		// after nativeInit returns.
		nativeInit(ClawActivity.currentWidth, ClawActivity.currentHeight);
		ClawActivity.mInitialized = true;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The size is stored before nativeResize, so a later onSurfaceCreated starts the engine at
		// the newest size.
		ClawActivity.currentWidth = width;
		ClawActivity.currentHeight = height;
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}

	public void onDestroy() {
		clearLastMotionEvent();
		synchronized(this) {
			mStylusEvents.clear();
			mAccelerometerEvents.clear();
			mSensorFusionEvents.clear();
		}
	}

	/*********************************************************************************************************************/
	/**************************************************  TOUCH EVENTS  ***************************************************/
	/*********************************************************************************************************************/

	public synchronized void enqueueStylusEvent(int action, int x, int y, int pointerId, int extra) {
		mStylusEvents.add(new int[] { action, x, y, pointerId, extra });
	}

	public void onStylusEvent() {
		for(int[] e : drain(mStylusEvents)) {
			nativeStylusEvent(e[0], e[1], e[2], e[3], e[4]);
		}
	}

	public synchronized void storeLastMotionEvent(MotionEvent event) {
		if(mLastMotionEvent != null)
			mLastMotionEvent.recycle();
		// A copy is kept because the caller's event may be reused after dispatch; the previous
		// copy is recycled first, so at most one is held.
		mLastMotionEvent = MotionEvent.obtain(event);
	}

	public synchronized void clearLastMotionEvent() {
		if(mLastMotionEvent != null)
			mLastMotionEvent.recycle();
		mLastMotionEvent = null;
	}

	/**
	 * Runs on the GL thread at pause: every pointer still down in the last stored event is sent up,
	 * so the engine holds no touch across the pause.
	 */
	public void finishAllLastMotionEvents() {
		synchronized(this) {
			if(mLastMotionEvent == null)
				return;
			for(int i = 0; i < mLastMotionEvent.getPointerCount(); i++) {
				// Two pointers at (12.7, 40.2) and (300.9, 8.0) give two ACTION_UP entries at (12,
				// 40) and (300, 8) with extra 0, since the cast truncates the coordinates.
				enqueueStylusEvent(MotionEvent.ACTION_UP, (int)mLastMotionEvent.getX(i), (int)mLastMotionEvent.getY(i), mLastMotionEvent.getPointerId(i), 0);
			}
			clearLastMotionEvent();
		}
		// Dispatch runs outside the lock and also sends any stylus events that were already
		// queued, ahead of the new ups.
		onStylusEvent();
	}

	/*********************************************************************************************************************/
	/***********************************************  KEYS AND SENSORS  **************************************************/
	/*********************************************************************************************************************/

	/** action is 0 for up and 1 for down. */
	public void keyEvent(int action, int keyCode) {
		nativeKeyEvent(action, keyCode);
	}

	public synchronized void enqueueAccelerometerEvent(float x, float y, float z) {
		mAccelerometerEvents.add(new float[] { x, y, z });
	}

	public void onAccelerometerEvent() {
		for(float[] e : drain(mAccelerometerEvents)) {
			nativeAccelerometerEvent(e[0], e[1], e[2]);
		}
	}

	public synchronized void enqueueSensorFusionEvent(float[] rotationMatrix) {
		// The caller's array is queued as it is, not copied, so the engine sees its contents as
		// they stand at drain time.
		mSensorFusionEvents.add(rotationMatrix);
	}

	public void onSensorFusionEvent() {
		for(float[] e : drain(mSensorFusionEvents)) {
			nativeSensorFusionEvent(e);
		}
	}

	/**
	 * The copy and the clear happen under the same monitor as the enqueue methods, so no event is
	 * lost or sent twice. The native calls then run on the copy without holding the lock, and
	 * events queued in the meantime wait for the next drain.
	 */
	private synchronized <T> ArrayList<T> drain(ArrayList<T> queue) {
		ArrayList<T> events = new ArrayList<T>(queue);
		queue.clear();
		return events;
	}
}
