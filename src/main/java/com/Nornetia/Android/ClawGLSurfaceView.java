/*
 * Hosts the OpenGL ES 2.0 surface and turns Android input into calls on the renderer and on native
 * code. Construction installs ConfigChooser and ContextFactory. These pick an exact RGB565 config
 * and create a main context that shares objects with a second context stored in ClawActivity.
 * Touch, gamepad, key, pause/resume and sensor callbacks arrive on the caller's thread. Most of
 * them stage data in the renderer or the gamepad object, then use queueEvent so the matching
 * handler or native call runs on the GL thread. Safe-area values from the display cutout are
 * written into ClawActivity statics when the view is attached.
 */
package com.Nornetia.Android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowInsets;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ClawGLSurfaceView extends GLSurfaceView implements SensorEventListener {
	/*********************************************************************************************************************/
	/**************************************************  CLASSES  ********************************************************/
	/*********************************************************************************************************************/

	/**
	 * An EGL helper class.
	 */
	public static class ConfigChooser implements EGLConfigChooser {
		// Subclasses can adjust these values:
		public int mRedSize;
		public int mGreenSize;
		public int mBlueSize;
		public int mAlphaSize;
		public int mDepthSize;
		public int mStencilSize;
		public int mSamples;

		/**
		 * EGL_RENDERABLE_TYPE bit for OpenGL ES 2.0; EGL10 defines no constant for it.
		 */
		private static int EGL_OPENGL_ES2_BIT = 0x0004;

		/**
		 * Depth, stencil, alpha and samples are absent, so configs of any depth or sample count
		 * come back for the three-argument chooseConfig to filter; the list must end with
		 * EGL_NONE.
		 */
		private static int[] s_configAttribs2 = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };

		/**
		 * Stores the wanted sizes; a depth or stencil of zero means any size is accepted.
		 */
		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int multisampling) {
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;
			mStencilSize = stencil;
			mSamples = multisampling;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// This EGL config specification is used to specify 2.0 rendering.
			// We use a minimum size of 4 bits for red/green/blue, but will
			// perform actual matching in chooseConfig() below.

			// Get the number of minimally matching EGL configurations
			{
				int[] num_config = new int[1];

				// The first call passes a null array so EGL only writes the number of matches into
				// num_config; the second call fills an array of exactly that size.
				egl.eglChooseConfig(display, ConfigChooser.s_configAttribs2, null, 0, num_config);

				int numConfigs = num_config[0];

				// Zero matches means no ES 2.0 config with at least 4-bit colour exists, and
				// config selection ends with this exception.
				if (numConfigs <= 0) {
					throw new IllegalArgumentException("No configs match configSpec");
				}

				// Allocate then read the array of minimally matching EGL configs
				EGLConfig[] configs = new EGLConfig[numConfigs];
				egl.eglChooseConfig(display, ConfigChooser.s_configAttribs2, configs, numConfigs, num_config);

				// Now return the "best" one
				return chooseConfig(egl, display, configs);
			}
		}

		/**
		 * Runs at most two passes over the configs and returns the first one whose depth and
		 * stencil are at least the requested sizes and whose red, green, blue and alpha sizes
		 * equal the requested ones exactly. Pass 0 also demands EGL_SAMPLES equal to mSamples;
		 * pass 1 ignores samples. For example, with (5,6,5,0,16,0,4), a 4-sample RGB565 config
		 * with 24-bit depth wins in pass 0. If none exists, pass 1 accepts the same config with
		 * any sample count, while an RGBA8888 config is rejected in both passes.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			// The exact sample count pass only runs when multisampling was requested
			int i = mSamples != 0 ? 0 : 1;

			// With i starting at 1 the do-while runs exactly once, since ++i then reaches 2.
			do {
				for(EGLConfig config : configs) {
					// A failed samples query reads as 0, so such a config never passes the
					// exact-sample check.
					if(i == 0 && findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, 0) != mSamples) {
						continue;
					}

					int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
					int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

					// Depth and stencil are minimums, so 24-bit depth satisfies a request for 16;
					// the colour sizes below must match exactly.
					if(d >= mDepthSize && s >= mStencilSize) {
						int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
						int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
						int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
						int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
						if((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {
							return config;
						}
					}
				}
			} while(++i < 2);

			// Reached only when neither pass found a config.
			return null;
		}

		/**
		 * Returns the attribute through the shared mValue buffer, or defaultValue if
		 * eglGetConfigAttrib fails; every caller passes 0, so an unreadable attribute counts as
		 * zero bits.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if(egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}

			return defaultValue;
		}

		/**
		 * Logs the config count, then every attribute of each config, numbered from 0.
		 */
		private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			int numConfigs = configs.length;

			Log.d("ConfigChooser", String.format("%d configurations", numConfigs));

			for(int i = 0; i < numConfigs; ++i) {
				Log.d("ConfigChooser", String.format("Configuration %d:\n", i));
				printConfig(egl, display, configs[i]);
			}
		}

		private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// The attribute ids and the names array below are parallel, 33 entries each in the
			// same order; adding or moving one entry without the other mislabels every later line
			// of output.
			int[] attributes = { EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_DEPTH_SIZE,
					EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL, EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS,
					EGL10.EGL_MAX_PBUFFER_WIDTH, EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE, 0x3030, // EGL_PRESERVED_RESOURCES
					EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE, EGL10.EGL_TRANSPARENT_RED_VALUE,
					EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE, 0x3039, // EGL_BIND_TO_TEXTURE_RGB
					0x303A, // EGL_BIND_TO_TEXTURE_RGBA
					0x303B, // EGL_MIN_SWAP_INTERVAL
					0x303C, // EGL_MAX_SWAP_INTERVAL
					EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE, 0x3042 // EGL_CONFORMANT
			};

			String[] names = { "EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT",
					"EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
					"EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE",
					"EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
					"EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE",
					"EGL_CONFORMANT" };

			int[] value = new int[1];

			for(int i = 0; i < attributes.length; i++) {
				int attribute = attributes[i];
				String name = names[i];
				if(egl.eglGetConfigAttrib(display, config, attribute, value)) {
					Log.d("ConfigChooser", String.format("  %s: %d\n", name, value[0]));
				} else {
					// A failed query leaves an EGL error pending; reading errors until EGL_SUCCESS
					// keeps it from showing up in a later eglGetError check.
					while(egl.eglGetError() != EGL10.EGL_SUCCESS) {
						;
					}
				}
			}
		}

		/**
		 * One-element out buffer reused by every findConfigAttrib call on this chooser.
		 */
		private int[] mValue = new int[1];
	}

	/**
	 * An EGL context factory.
	 */
	public static class ContextFactory implements EGLContextFactory {
		/**
		 * EGL attribute key for the requested client API version; both attribute lists below pair
		 * it with 2 to ask for ES 2.0 contexts.
		 */
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		/**
		 * Private, so only the enclosing view class can create one.
		 */
		private ContextFactory() {
		}

		/**
		 * Creates two ES 2.0 contexts on the same config. The first is stored in
		 * ClawActivity.mSharedCtx and has no share partner; the second is returned and shares
		 * textures, buffers and other objects with the first. The EGL and display handles are
		 * published to ClawActivity before either context exists. GLSurfaceView makes the returned
		 * context current on its render thread; this class never makes the stored one current.
		 */
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			ClawActivity.mEGL10 = egl;
			ClawActivity.mEGLDisplay = display;

			Log.d("Context factory", "creating OpenGL ES context");

			// Drains and logs errors left by earlier EGL calls, so the messages after each create
			// belong to that create.
			checkEglError("Before shared context creation", egl);

			//Make a shared context
			{
				int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

				ClawActivity.mSharedCtx = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			}

			checkEglError("Shared created, before main eglCreateContext", egl);

			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

			// Passing the stored context as share_context links the object namespaces of the two
			// contexts.
			EGLContext context = egl.eglCreateContext(display, eglConfig, ClawActivity.mSharedCtx, attrib_list);

			checkEglError("After main eglCreateContext", egl);

			return context;
		}

		/**
		 * Destroys the main context, then the shared one if still set. Clearing the static means a
		 * later call does not destroy the same shared context again.
		 */
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);

			if(ClawActivity.mSharedCtx != null) {
				egl.eglDestroyContext(display, ClawActivity.mSharedCtx);

				ClawActivity.mSharedCtx = null;
			}
		}
	}

	/**
	 * Logs every pending EGL error under the given prompt until eglGetError reports EGL_SUCCESS;
	 * it never throws, so failures show only in the log.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
		int error;
		while((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			Log.d("Context factory", String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}

	/*********************************************************************************************************************/
	/*************************************************  VARIABLES  *******************************************************/
	/*********************************************************************************************************************/

	public ClawRenderer mRenderer;

	/*********************************************************************************************************************/
	/************************************************  CONSTRUCTOR  ******************************************************/
	/*********************************************************************************************************************/

	public ClawGLSurfaceView(Context context) {
		super(context);
		// Focus lets this view receive the key events that dispatchKeyEvent translates for the
		// gamepad.
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Create an OpenGL ES 2.0 context
		setEGLContextFactory(new ContextFactory());

		// Asks for exact RGB565 with no alpha. A 16-bit depth buffer, an 8-bit stencil and 4
		// samples are requested only when the matching bit in ClawActivity.mFlags is set; a
		// cleared bit gives 0. For example, flags with only the Z-buffer bit produce (5, 6, 5, 0,
		// 16, 0, 0), so ConfigChooser runs a single pass with any stencil size allowed.
		setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, (ClawActivity.mFlags & ClawActivity.CLAW_AF_DGL_Z_BUFFER) == ClawActivity.CLAW_AF_DGL_Z_BUFFER ? 16 : 0,
				(ClawActivity.mFlags & ClawActivity.CLAW_AF_STENCIL) == ClawActivity.CLAW_AF_STENCIL ? 8 : 0, (ClawActivity.mFlags & ClawActivity.CLAW_AF_MULTISAMPLE) == ClawActivity.CLAW_AF_MULTISAMPLE ? 4 : 0));

		mRenderer = new ClawRenderer();
		// The context factory and config chooser must be set before setRenderer, which starts the
		// GL thread; GLSurfaceView throws IllegalStateException if they are set afterwards.
		setRenderer(mRenderer);

		// Asks GLSurfaceView to keep the EGL context across onPause, so destroyContext need not
		// run on every pause; the device may still drop the context.
		setPreserveEGLContextOnPause(true);

		// Applies to the thread running this constructor, not the GL thread; MAX_PRIORITY is 10,
		// so the priority becomes 7.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 3);
	}

	/*********************************************************************************************************************/
	/************************************************  ON DESTROY  *******************************************************/
	/*********************************************************************************************************************/

	public void onDestroy() {
		// Calls the renderer directly on the calling thread, unlike the other hooks here, which go
		// through queueEvent.
		mRenderer.onDestroy();
	}

	/*********************************************************************************************************************/
	/*************************************************  GET CUTOUT  ******************************************************/
	/*********************************************************************************************************************/

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		int sdk = Build.VERSION.SDK_INT;
		// getDisplayCutout exists from API 28. On older versions, or when the insets or cutout are
		// null, the safe-area statics keep whatever ClawActivity already holds.
		if (sdk < Build.VERSION_CODES.P) return;
		WindowInsets insets = getRootWindowInsets();
		if (insets == null) return;
		DisplayCutout cutout = insets.getDisplayCutout();
		if (cutout == null) return;

		ClawActivity.safeX = cutout.getSafeInsetLeft();
		ClawActivity.safeY = cutout.getSafeInsetTop();
		// Safe size is the initial size minus the insets on both sides; for example, initWidth
		// 2400 with left 80 and right 0 gives safeWidth 2320 and safeX 80.
		ClawActivity.safeWidth = ClawActivity.initWidth - cutout.getSafeInsetLeft() - cutout.getSafeInsetRight();
		ClawActivity.safeHeight = ClawActivity.initHeight - cutout.getSafeInsetTop() - cutout.getSafeInsetBottom();
		Log.d("ClawActivity", "Cutout detected, setting safe resolution: " + ClawActivity.safeWidth + "x" + ClawActivity.safeHeight + ", safe X = " + ClawActivity.safeX + ", safe Y = " + ClawActivity.safeY);
	}

	/*********************************************************************************************************************/
	/**************************************************  TOUCH EVENTS  ***************************************************/
	/*********************************************************************************************************************/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs on every touch, whether or not the action is handled below.
		ClawActivityCommon.UpdateStatusBarVisibility();

		boolean update = false;
		// Pointer index comes from the high byte of the action; for a second finger going down the
		// action is 0x0105, giving index 1.
		int pointerindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				pointerindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				mRenderer.enqueueStylusEvent(MotionEvent.ACTION_DOWN, (int)event.getX(pointerindex), (int)event.getY(pointerindex), event.getPointerId(pointerindex), 0);
				mRenderer.storeLastMotionEvent(event);
				update = true;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				pointerindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				// Extra fingers also reach the renderer as ACTION_DOWN; only the pointer id tells
				// them apart from the first finger.
				mRenderer.enqueueStylusEvent(MotionEvent.ACTION_DOWN, (int)event.getX(pointerindex), (int)event.getY(pointerindex), event.getPointerId(pointerindex), 0);
				mRenderer.storeLastMotionEvent(event);
				update = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// pointerindex now holds the pointer count. Every pointer is sent, and only the
				// first entry carries count minus one in the last argument; the others carry 0.
				// With three fingers the entries get 2, 0 and 0.
				pointerindex = event.getPointerCount();
				for(int i = 0; i < pointerindex; i++) {
					mRenderer.enqueueStylusEvent(MotionEvent.ACTION_MOVE, (int)event.getX(i), (int)event.getY(i), event.getPointerId(i), (i == 0 ? pointerindex - 1 : 0));
				}
				mRenderer.storeLastMotionEvent(event);
				update = true;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				pointerindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				mRenderer.enqueueStylusEvent(MotionEvent.ACTION_UP, (int)event.getX(pointerindex), (int)event.getY(pointerindex), event.getPointerId(pointerindex), 0);
				// The stored event is cleared as soon as any finger lifts, even if others stay
				// down.
				mRenderer.clearLastMotionEvent();
				update = true;
				break;

			case MotionEvent.ACTION_UP:
				pointerindex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				mRenderer.enqueueStylusEvent(MotionEvent.ACTION_UP, (int)event.getX(pointerindex), (int)event.getY(pointerindex), event.getPointerId(pointerindex), 0);
				mRenderer.clearLastMotionEvent();
				update = true;
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture is reported as all pointers going up
				pointerindex = event.getPointerCount();
				for(int i = 0; i < pointerindex; i++) {
					// Same count scheme as ACTION_MOVE: two pointers give last arguments 1 and 0.
					mRenderer.enqueueStylusEvent(MotionEvent.ACTION_UP, (int)event.getX(i), (int)event.getY(i), event.getPointerId(i), (i == 0 ? pointerindex - 1 : 0));
				}
				mRenderer.clearLastMotionEvent();
				update = true;
				break;

			default:
				break;
		}

		// onStylusEvent is queued only after every enqueue above, so it runs on the GL thread
		// after this event's data is staged.
		if(update == true) {
			this.queueEvent(new Runnable() {
				public void run() {
					mRenderer.onStylusEvent();
				}
			});
		}

		// Returning true for a handled DOWN keeps the gesture's later MOVE and UP events coming to
		// this view; unhandled actions return false.
		return update;
	}

	/**
	 * Native function taking an axis slot from 0 to 7 and its value.
	 */
	private static native void nativeSetAxis(int axis, float value);

	/**
	 * Queues a GL-thread task that pushes all eight slots of the gamepad's axis array, the size
	 * ClawInputDevice allocates. Values are read when the task runs, so several queued tasks may
	 * send the same latest values.
	 */
	private void axisValuesChanged() {
		this.queueEvent(new Runnable() {
			public void run() {
				for(int n = 0; n < 8; n++) {
					nativeSetAxis(n, ClawActivityCommon.mGamepad.getAxisValue(n));
				}
			}
		});
	}

	/*********************************************************************************************************************/
	/************************************************  CTRLS: GENERIC  ***************************************************/
	/*********************************************************************************************************************/

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		int src = event.getSource();

		// Requires the gamepad flag and a joystick-class source; any other generic motion goes
		// straight to the base class.
		if(ClawActivityCommon.mGamepadEnabled == true && (src & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// Motion from any other joystick device is ignored.
					if(event.getDeviceId() == ClawActivityCommon.mGamepad.getId()) {
						ClawActivityCommon.mGamepad.onMotion(event);
						axisValuesChanged();
					}
					break;
			}
		}
		// Always delegates, so this override never consumes the event itself.
		return super.dispatchGenericMotionEvent(event);
	}

	/*********************************************************************************************************************/
	/*******************************************  CTRLS: KEY DOWN / KEY UP  **********************************************/
	/*********************************************************************************************************************/

	private static native void nativeGamepadButton(int btn, boolean value);

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Codes from ClawInputDevice: 0 or more is a button index, -2 means axis slots may have
		// changed, and -1 means the key was not handled.
		int res = -1;
		if(ClawActivityCommon.mGamepadEnabled == true && ClawActivityCommon.mGamepad != null) {

			switch(event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					res = ClawActivityCommon.mGamepad.onKeyDown(event);
					if(res >= 0) {
						// Copied into a final local so the queued task sends this button index on
						// the GL thread.
						final int key = res;
						this.queueEvent(new Runnable() {
							public void run() {
								nativeGamepadButton(key, true);
							}
						});
						return true;
					} else if(res == -2) {
						// A digital L2 or R2 press sets a trigger slot, so all eight axes are
						// resent instead of a button.
						axisValuesChanged();
						return true;
					}
					// res is -1 here, for key repeats and for keys that are not gamepad, back or
					// menu keys; these fall through to the base class.
					break;
				case KeyEvent.ACTION_UP:
					// Key-up has no repeat filter, so every release of a mapped key reaches native
					// code.
					res = ClawActivityCommon.mGamepad.onKeyUp(event);
					if(res >= 0) {
						final int key = res;
						this.queueEvent(new Runnable() {
							public void run() {
								nativeGamepadButton(key, false);
							}
						});
						return true;
					} else if(res == -2) {
						axisValuesChanged();
						return true;
					}
					break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/*********************************************************************************************************************/
	/***********************************************  HARDWARE KEYS  *******************************************************/
	/*********************************************************************************************************************/

	public void keyEvent(final int action, final int keycode) {
		ClawActivityCommon.UpdateStatusBarVisibility();

		// Forwards the key to the renderer on the GL thread; action and keycode are final so the
		// task can capture them.
		queueEvent(new Runnable() {
			public void run() {
				mRenderer.keyEvent(action, keycode);
			}
		});
	}

	/*********************************************************************************************************************/
	/*************************************************  PAUSE / RESUME  **************************************************/
	/*********************************************************************************************************************/

	private static native void nativePause();

	/**
	 * Queued so that the motion cleanup and the native pause run in this order on the GL thread,
	 * after work already in its queue.
	 */
	public void pause() {
		ClawActivityCommon.UpdateStatusBarVisibility();

		queueEvent(new Runnable() {
			public void run() {
				mRenderer.finishAllLastMotionEvents();

				// Skips the native pause when the activity has called finish.
				if(ClawActivityCommon.mActivity.mCalledFinish == false) {
					nativePause();
				}
			}
		});
	}

	private static native void nativeResume();

	public void resume() {
		ClawActivityCommon.UpdateStatusBarVisibility();

		queueEvent(new Runnable() {
			public void run() {
				// Same finish check as pause, so a finishing activity gets neither native call.
				if(ClawActivityCommon.mActivity.mCalledFinish == false) {
					nativeResume();
				}
			}
		});
	}

	/*********************************************************************************************************************/
	/***************************************************  ASENSORS  ******************************************************/
	/*********************************************************************************************************************/

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Accelerometer readings are divided by gravity and negated, so 9.81 m/s² on x becomes about
	 * -1.0. Then x and y are turned to match the screen rotation and staged in the renderer.
	 * Rotation-vector readings become a 3x3 rotation matrix. In both cases the data is staged
	 * first and the renderer's handler is then queued on the GL thread; events from any other
	 * sensor are ignored.
	 */
	public void onSensorChanged(SensorEvent event) {
		float x;
		float y;
		float temp;

		if(event.sensor == ClawActivity.mSensorAccelerometer) {
			x = 0.0f - event.values[0] / SensorManager.GRAVITY_EARTH;
			y = 0.0f - event.values[1] / SensorManager.GRAVITY_EARTH;
			float z = 0.0f - event.values[2] / SensorManager.GRAVITY_EARTH;

			switch(ClawActivityCommon.mActivity.getWindow().getWindowManager().getDefaultDisplay().getRotation()) {
				// Turns device axes into screen axes; under ROTATION_90, x 0.5 and y 0.2 become x
				// -0.2 and y 0.5. ROTATION_0 leaves them unchanged, and z is never turned.
				case Surface.ROTATION_90:
					temp = x;
					x = -y;
					y = temp;
					break;
				case Surface.ROTATION_180:
					x = -x;
					y = -y;
					break;
				case Surface.ROTATION_270:
					temp = x;
					x = y;
					y = -temp;
					break;
			}

			mRenderer.enqueueAccelerometerEvent(x, y, z);

			this.queueEvent(new Runnable() {
				public void run() {
					mRenderer.onAccelerometerEvent();
				}
			});
		} else if(event.sensor == ClawActivity.mSensorFusion) {
			float[] R = new float[9];

			// Given a 9-element array, getRotationMatrixFromVector writes the 3x3 matrix row by
			// row.
			SensorManager.getRotationMatrixFromVector(R, event.values);

			mRenderer.enqueueSensorFusionEvent(R);

			this.queueEvent(new Runnable() {
				public void run() {
					mRenderer.onSensorFusionEvent();
				}
			});
		}
	}
}
