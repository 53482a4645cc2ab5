/*
 * Static glue between native code and the hosting Android activity. OnStartup must run first: it
 * stores the activity, applies any simulated orientation, detects the confirm key label, reads
 * accounts and takes a screen wake lock, and most other calls then go through mActivity. Activity
 * results and lifecycle events are passed on to weakly held listeners. Text entry uses an
 * off-screen EditText built on the UI thread, which reports text, Done actions and visible-frame
 * changes back through the native methods. Callers of OpenKb, SetKbText and SetKbEditLayout block
 * until the UI thread has finished that work.
 */
package com.Nornetia.Android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Holds only static state and static methods, so there is one shared set of keyboard, orientation,
 * wake lock and listener state for the whole process.
 */
public class ClawActivityCommon {

	/**
	 * Set by OnStartup from the activity passed in. Nearly every method below dereferences it, so
	 * calling them before OnStartup fails.
	 */
	public static ClawActivity mActivity;
	/**
	 * OpenKb adds the edit field to this layout and listens on its view tree, and CloseKb removes
	 * both, so it must be set before the keyboard is opened.
	 */
	public static RelativeLayout mLayout;

	
	/**
	 * Listeners are held through weak references, so registering here does not keep a listener
	 * alive. Cleared references stay in the list and are skipped at dispatch time.
	 */
	private static ArrayList<WeakReference<ClawActivityListener> > mListeners;
	private static ArrayList<WeakReference<ClawActivityCycleListener> > mCycleListeners;

	
	public static boolean mFixedOrientation;
	public static boolean mSensorFusionEnabled;
	public static boolean mAccelerometerEnabled;
	public static boolean mGamepadEnabled;

	public enum Orientation{ DEFAULT, USER_LANDSCAPE, USER_PORTRAIT }
    /**
     * Orientation values are single bits: 0 is 1, 90 is 2, 180 is 4 and 270 is 8. The AUTO masks
     * OR them together, giving AUTO 15, AUTO_LANDSCAPE 10 and AUTO_PORTRAIT 5. SetOrientation
     * handles only 1, 2, 5 and 10.
     */
    public class DisplayOrientation {
        /**
         * Display orientation setting: Default Portrait.
         */
        public static final int DISPLAY_ORIENTATION_0 = 0x1;
        /**
         * Display orientation setting: Reverse Portrait.
         */
        public static final int DISPLAY_ORIENTATION_180 = DisplayOrientation.DISPLAY_ORIENTATION_0 << 2;
        /**
         * Display orientation setting: Default Landscape.
         */
        public static final int DISPLAY_ORIENTATION_90 = DisplayOrientation.DISPLAY_ORIENTATION_0 << 1;
        /**
         * Display orientation setting: Reverse Landscape.
         */
        public static final int DISPLAY_ORIENTATION_270 = DisplayOrientation.DISPLAY_ORIENTATION_0 << 3;

        /**
         * Special display orientation setting: Base on device sensor.
         */
        public static final int DISPLAY_ORIENTATION_AUTO = DisplayOrientation.DISPLAY_ORIENTATION_0
                | DisplayOrientation.DISPLAY_ORIENTATION_180
                | DisplayOrientation.DISPLAY_ORIENTATION_90 | DisplayOrientation.DISPLAY_ORIENTATION_270;
        /**
         * Special display orientation setting: Base on device sensor for auto
         * landscape only.
         */
        public static final int DISPLAY_ORIENTATION_AUTO_LANDSCAPE = DisplayOrientation.DISPLAY_ORIENTATION_90
                | DisplayOrientation.DISPLAY_ORIENTATION_270;
        /**
         * Special display orientation setting: Base on device sensor for auto
         * portrait only.
         */
        public static final int DISPLAY_ORIENTATION_AUTO_PORTRAIT = DisplayOrientation.DISPLAY_ORIENTATION_0
                | DisplayOrientation.DISPLAY_ORIENTATION_180;
    }
	/**
	 * Any mode other than DEFAULT makes the settings observer and OnStartup recompute the
	 * requested orientation through SimulateUserOrientation.
	 */
	private static Orientation mOrientation = Orientation.DEFAULT;
	/**
	 * Non-null only while a keyboard edit field is attached. It is created together with
	 * mEditListener on the UI thread and cleared together with it in CloseKb.
	 */
	private static EditText mEdit = null;
	private static ViewTreeObserver.OnGlobalLayoutListener mEditListener = null;
	public static String mExternalDir;
	public static File mFilesDir;
	public static boolean mExternalAvailable;
	public static boolean mIsOXKeysSwapped;
	/**
	 * True while the last layout pass found a height difference between the root view and the
	 * visible frame. CloseKb resets it to false.
	 */
	public static boolean mKbOpen;
	/**
	 * If any input device's key map shows this label on the D-pad centre key, OnStartup sets
	 * mIsOXKeysSwapped.
	 */
	private static final char DEFAULT_O_BUTTON_LABEL = '○';
	/**
	 * Stays -1 until OnStartup finds the started activity in the package's activity list. Any
	 * other value makes mFixedOrientation true.
	 */
	private static int mManifestOrientation = -1;

	public static Account[] mAccounts;
	
	/**
	 * Handshake for work posted to the UI thread. working starts true, run clears it and calls
	 * notify while holding the runnable's own monitor, and the posting thread waits on that same
	 * monitor until working is false.
	 */
	public abstract static class SynchronizedRunnable implements Runnable {
		public boolean working;
		
		private SynchronizedRunnable() {
			working = true;
		}
	}
	
	/**
	 * Ends the process with status 0 right away, so no further activity callbacks run.
	 */
	public static void Shutdown() {
		System.exit(0);
	}
	
	public static void SetSimulateUserOrientation(Orientation orientation) {
		mOrientation = orientation;
	}

	/**
	 * The same listener can be added more than once, and each copy then receives every dispatch.
	 */
	public static void AddListener(ClawActivityListener activityListener) {
		mListeners.add(new WeakReference<ClawActivityListener>(activityListener));
	}
	
	/**
	 * Matches by identity and removes every entry for the listener. Passing null removes the
	 * entries whose referents have already been collected, because their get() also returns null.
	 */
	public static void RemoveListener(ClawActivityListener activityListener) {
		Iterator<WeakReference<ClawActivityListener> > it = mListeners.iterator();
		while(it.hasNext()) {
			WeakReference<ClawActivityListener> ref = it.next();
			if(ref.get() == activityListener)
				it.remove();
		}
	}
	
	/**
	 * Forwards the request code, result code and intent to each listener that is still reachable,
	 * in registration order.
	 */
	public static void DispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for(WeakReference<ClawActivityListener> ref : mListeners) {
			ClawActivityListener activityListener = ref.get();
			if(activityListener != null)
				activityListener.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	public static void AddCycleListener(ClawActivityCycleListener activityCycleListener) {
		mCycleListeners.add(new WeakReference<ClawActivityCycleListener>(activityCycleListener));
	}
	
	public static void RemoveCycleListener(ClawActivityCycleListener activityCycleListener) {
		Iterator<WeakReference<ClawActivityCycleListener> > it = mCycleListeners.iterator();
		while(it.hasNext()) {
			WeakReference<ClawActivityCycleListener> ref = it.next();
			if(ref.get() == activityCycleListener)
				it.remove();
		}
	}

	/**
	 * Like the other dispatchers except Destroy, this iterates the live list. A listener that adds
	 * or removes cycle listeners inside the callback would therefore break the iteration with a
	 * concurrent modification error.
	 */
	public static void DispatchActivityCreate() {
		for(WeakReference<ClawActivityCycleListener> ref : mCycleListeners) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityCreate();
		}
		
	}
	
	public static void DispatchActivityStart() {
		for(WeakReference<ClawActivityCycleListener> ref : mCycleListeners) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityStart();
		}
	}
	
	public static void DispatchActivityResume() {
		for(WeakReference<ClawActivityCycleListener> ref : mCycleListeners) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityResume();
		}
	}
	
	public static void DispatchActivityPause() {
		for(WeakReference<ClawActivityCycleListener> ref : mCycleListeners) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityPause();
		}
	}
	
	public static void DispatchActivityStop() {
		for(WeakReference<ClawActivityCycleListener> ref : mCycleListeners) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityStop();
		}
	}
	
	public static void DispatchActivityRestart() {
		for(WeakReference<ClawActivityCycleListener> ref : mCycleListeners) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityRestart();
		}
	}
	
	/**
	 * Iterates a copy of the list, so destroy callbacks can remove themselves or other listeners
	 * without disturbing the loop.
	 */
	public static void DispatchActivityDestroy() {
		for(WeakReference<ClawActivityCycleListener> ref : new ArrayList<>(mCycleListeners)) {
			ClawActivityCycleListener activityCycleListener = ref.get();
			if(activityCycleListener != null)
				activityCycleListener.onActivityDestroy();
		}
	}

	
	/**
	 * These getters only pass on the static size and safe-area values kept on ClawActivity, and do
	 * no computing of their own.
	 */
	public static int getPhysicalWidth() {
		return ClawActivity.physicalWidth;
	}

	public static int getPhysicalHeight() {
		return ClawActivity.physicalHeight;
	}

	public static int getSafeX() {
		return ClawActivity.safeX;
	}
	public static int getSafeY() {
		return ClawActivity.safeY;
	}

	public static int getSafeWidth() {
		return ClawActivity.safeWidth;
	}

	public static int getSafeHeight() {
		return ClawActivity.safeHeight;
	}
	
	/** Derive user screen orientation value from the display rotation and size
	 * and mOrientation */
	private static int getUserScreenOrientation() {
		// The result depends only on the rotation and on mOrientation. Rotation 0 or 90 gives
		// PORTRAIT under USER_PORTRAIT and LANDSCAPE otherwise; 180 or 270 gives the reverse
		// forms. For example, rotation 270 with USER_LANDSCAPE yields REVERSE_LANDSCAPE. Unknown
		// rotations fall to the 0/90 mapping.
		WindowManager windowManager =
	            (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
	
	    int rotation = windowManager.getDefaultDisplay().getRotation();
	    DisplayMetrics metrics = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	
	    // Search for the natural position of the device
	    if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height <= width) ||
	    	((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width <= height) ||
	    	(rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180 &&
	    	 rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270))
	    {
	    	// Natural position is Landscape
	    	switch(rotation) {
	    	case Surface.ROTATION_0:
	    	case Surface.ROTATION_90:
	    		if(mOrientation == Orientation.USER_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    		else
	    			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	case Surface.ROTATION_180:
	    	case Surface.ROTATION_270:
	    		if(mOrientation == Orientation.USER_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    		else
	    			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    	default:
	    		if(mOrientation == Orientation.USER_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    		else
	    			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	}
	    } else {
	    	// Natural position is Portrait
	    	switch(rotation) {
	    	case Surface.ROTATION_0:
	    	case Surface.ROTATION_90:
	    		if(mOrientation == Orientation.USER_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    		else
	    			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	case Surface.ROTATION_180:
	    	case Surface.ROTATION_270:
	    		if(mOrientation == Orientation.USER_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    		else
	    			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    	default:
	    		if(mOrientation == Orientation.USER_PORTRAIT)
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    		else
	    			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    	}
	    }
	}

	/**
	 * With system auto-rotate on (setting value 1), the request lets the sensor choose within
	 * portrait or landscape. With it off, the activity is locked to the single orientation from
	 * getUserScreenOrientation.
	 */
	private static void SimulateUserOrientation() {
		if (Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			// enabled
			if(mOrientation == Orientation.USER_PORTRAIT)
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			// disabled
			mActivity.setRequestedOrientation(getUserScreenOrientation());
		}
	}
	
	/**
	 * new Handler() binds to the looper of the thread that initialises this class, so change
	 * callbacks are delivered on that thread. The observer reapplies the simulated orientation
	 * only when one is active.
	 */
	private static ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if(mOrientation != Orientation.DEFAULT)
				SimulateUserOrientation();
		}
	};
	
	/**
	 * Must run before any other method that uses mActivity. Calling it again re-registers the
	 * observer and builds a new wake lock.
	 */
	public static void OnStartup(AppCompatActivity activity)
	{
		mActivity = (ClawActivity) activity;
		
		// Watches the system auto-rotate setting so that toggling it re-runs
		// SimulateUserOrientation through contentObserver.
		mActivity.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, contentObserver);
		
		PackageInfo pinfo;
		try {
			// The manifest orientation of the started activity is looked up by its class name. If
			// that name is not found, mManifestOrientation stays -1 and mFixedOrientation ends up
			// false.
			pinfo = mActivity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			for(int i = 0; i < pinfo.activities.length; i++) {
				if(pinfo.activities[i].name.equals(activity.getClass().getName())) {
					mManifestOrientation = pinfo.activities[i].screenOrientation;
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		mFixedOrientation = (mManifestOrientation != -1);
		
		// A simulated mode chosen through SetSimulateUserOrientation before startup takes effect
		// here.
		if(mOrientation != Orientation.DEFAULT)
			SimulateUserOrientation();
		
		// Stops at the first device whose key map labels D-pad centre with the circle character.
		// Devices without a key map are skipped, and the flag is never cleared here.
		int[] inputDevices = InputDevice.getDeviceIds();
		
		for (int i = 0; inputDevices != null && i < inputDevices.length; i++) {
			KeyCharacterMap kcm = KeyCharacterMap.load(inputDevices[i]);
			if (kcm != null) {
				char oLabel = kcm.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER);
				if (DEFAULT_O_BUTTON_LABEL == oLabel) {
					mIsOXKeysSwapped = true;
					break;
				}
			}
		}
		
		// Only accounts of type "com.google" are read, and only when the config flag is on.
		// Otherwise mAccounts stays null and the account getters report none.
		if(ClawConfig.mGetAccounts)
			mAccounts = AccountManager.get(mActivity).getAccountsByType("com.google");
		
		// The lock is not reference counted, so repeated acquire calls leave one hold and a single
		// release frees it. Acquiring here matches mPreventDimming starting out true.
		mWakeLock = ((PowerManager)mActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Claw");
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();

	}

	public static int GetManifestOrientation() {
		return mManifestOrientation;
	}
	
	/**
	 * Returns false only when no activity can handle the view intent. The URL string is passed to
	 * Uri.parse unchecked.
	 */
	public static boolean OpenWebBrowser(String url) {
		Log.d("ClawActivityCommon", "OpenWebBrowser " + url);
		Intent intent;
		
		try {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mActivity, intent);
			return true;
		} catch(ActivityNotFoundException ex) {
			Log.e("ClawActivityCommon", ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Sends the whole task to the back and returns whether the activity manager moved it.
	 */
	public static boolean Minimize() {
		return mActivity.moveTaskToBack(true);
	}
	
	/**
	 * An open field is closed first; CloseKb's runnable is posted before this one, so from a
	 * background thread the removal runs before the new field is built. The caller then blocks
	 * until the UI thread has created, focused and filled the field.
	 */
	public static void OpenKb(final String str, final int maxChars, final int kbType, final String hint) {

		if(mEdit != null) {
			CloseKb();
		}
		
		SynchronizedRunnable runnable = new SynchronizedRunnable() {
			public void run() {
				mEditListener = new ViewTreeObserver.OnGlobalLayoutListener() {

					public void onGlobalLayout() {
				        Rect r = new Rect();
				        mActivity.findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);
				        // The height lost to the soft keyboard is the root view height minus the
				        // visible frame height. For example, a root of 1920 and a frame from 0 to
				        // 1100 give 820, which is reported with the visible size and sets mKbOpen.
				        int heightDiff = mActivity.findViewById(android.R.id.content).getRootView().getHeight() - (r.bottom - r.top);
				        nativeSetVkbRect(0, r.bottom - r.top, r.right - r.left, heightDiff);
				        mKbOpen = (heightDiff != 0);
					}
	
				};
				mLayout.getViewTreeObserver().addOnGlobalLayoutListener(mEditListener);

				// Handling Back before the IME sees it closes the whole edit field, not just the
				// keyboard. Returning true stops the key from reaching the activity.
				mEdit = new AppCompatEditText(mActivity) {
					@Override
					public boolean onKeyPreIme(int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK) {
							Log.d("ClawActivity", "Back key");
							CloseKb();
							return true;
						}
						return false;
					}
				};
				mLayout.addView(mEdit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				// Keep the edit field off screen
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// A -1000 top margin keeps the field out of sight while it still holds focus and
				// receives IME input.
				params.setMargins(0, -1000, 0, 0);
				
				mEdit.setLayoutParams(params);
				mEdit.setLines(1);
				mEdit.setHint(hint);
				mEdit.requestFocus();
				// NO_EXTRACT_UI keeps a landscape IME from showing its full-screen text box, which
				// would reveal the hidden field's text.
				mEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
				mEdit.setKeyListener(QwertyKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
				
				mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// IME_NULL also counts, so an Enter key from a hardware keyboard reports a
						// new line just as the Done action does.
						if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
							nativeOnTextNewLine();
							return true;
						}
						else return false;
					}
				});
				
				mEdit.addTextChangedListener(new TextWatcher()
				{
					// Text ending in a line feed is reported only as a new line. Otherwise the
					// whole field is sent with CR and LF removed, so "ab\r" is sent as "ab".
					public void afterTextChanged(Editable s) {
						String str = s.toString();
						String resultStr = str.replaceAll("\n","").replaceAll("\r","");
						
						if ( str.endsWith("\n") )
							nativeOnTextNewLine();
						else
							nativeOnText(resultStr);
					}
				
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
				
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
				
				String startStr = str;

				// A positive maxChars both limits later typing and cuts the start text; for
				// example "hello" with 3 starts as "hel". Zero or a negative value means no limit.
				if(maxChars > 0) {
					mEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
					
					if(str.length() > maxChars)
						startStr = str.substring(0, maxChars);
				}
				
				int kb;
				// kbType 2 selects the phone keypad; every other value gives plain text without
				// suggestions.
				if(kbType == 2)
					kb = InputType.TYPE_CLASS_PHONE;
				else
					kb = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PHONETIC;
				
				mEdit.setInputType(kb);
				
				mEdit.setText(startStr, TextView.BufferType.EDITABLE);
				// Puts the cursor after the last character so that typing appends.
				mEdit.setSelection(startStr.length());

				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEdit, 0);
				
				// Releasing the caller must come last, after the field is fully set up and the IME
				// has been asked to show.
				synchronized (this) {
					working = false;
					notify();
				}
				
			}
		};
		
		mActivity.runOnUiThread(runnable);

		// If OpenKb runs on the UI thread, runOnUiThread executes the runnable at once, working is
		// already false here and the loop never waits. Interrupts are swallowed so that the wait
		// continues until the UI work is done.
		synchronized (runnable) {
			while(runnable.working) {
				try {
					runnable.wait();
				} catch (InterruptedException ex) { }
			}
		}
	}
	
	/**
	 * Decodes the bytes as UTF-8 before delegating. UTF-8 is a charset every Java platform must
	 * support, so the catch branch is not expected to run.
	 */
	public static void OpenKb(byte[] str, int maxChars, int kbType, final String hint) {
		try {
			OpenKb(new String(str, "UTF-8"), maxChars, kbType, hint);
		} catch (UnsupportedEncodingException e) {
			Log.d("ClawActivityCommon", "UnsupportedEncodingException");
			e.printStackTrace();
		}
	}

	/**
	 * Returns at once; the teardown is posted to the UI thread and does nothing if no field exists
	 * by the time it runs.
	 */
	public static void CloseKb() {
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(mEdit != null) {
					
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdit.getWindowToken(),0);
					
					mLayout.removeView(mEdit);
					
					// The listener is removed before mEditListener is nulled, because removal
					// needs the same instance that was registered.
					mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mEditListener);
					
					mEditListener = null;

					mEdit = null;
					
					// Reports a zero keyboard rectangle so that native code stops reserving space
					// for the keyboard.
					nativeSetVkbRect(0,0,0,0);
					
					mKbOpen = false;
					
					// Reapplies the hidden or visible status bar choice, since showing the IME can
					// bring the system bars back.
					UpdateStatusBarVisibility();

				}
			}
		};
		mActivity.runOnUiThread(runnable);
		
	}
	
	public static void SetKbText(byte[] str) {
		try {
			SetKbText(new String(str, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.d("ClawActivityCommon", "UnsupportedEncodingException");
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when no field is open. The check is repeated on the UI thread because CloseKb
	 * may clear mEdit in between.
	 */
	public static void SetKbText(final String str) {
		
		if(mEdit == null)
			return;
		
		SynchronizedRunnable runnable = new SynchronizedRunnable() {
			public void run() {
				synchronized (this) {
					if(mEdit != null) {
						
						// Setting the text fires afterTextChanged, so native code receives the new
						// text back through nativeOnText.
						mEdit.setText(str, TextView.BufferType.EDITABLE);
						mEdit.setSelection(str.length());
					}
					working = false;
					notify();
				}
			}
		};

		// Posting while holding the monitor is safe. From a background thread the runnable blocks
		// on synchronized(this) until wait() releases the monitor; on the UI thread it runs at
		// once and re-enters the monitor the caller already holds.
		synchronized (runnable) {
			mActivity.runOnUiThread(runnable);

			while(runnable.working) {
				try {
					runnable.wait();
				} catch (InterruptedException ex) { }
			}
		}
	}
	
	/**
	 * Moves the hidden field to x, y with a fixed pixel width and height and restyles it, so it
	 * can be shown in place over native content. fontSize is in pixels.
	 */
	public static void SetKbEditLayout(final int x, final int y, final int width, final int height, final int bgColor, final int fontSize, final int fontColor, final String typeFace) {
		if(mEdit == null)
			return;
		
		SynchronizedRunnable runnable = new SynchronizedRunnable() {
			public void run() {
				synchronized (this) {
					if(mEdit != null) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						// Only the left and top margins place the field; size comes from setWidth
						// and setHeight, with padding cleared so the text starts at the field's
						// edge.
						params.setMargins(x, y, 0, 0);
						
						mEdit.setPadding(0, 0, 0, 0);
						
						mEdit.setWidth(width);
						mEdit.setHeight(height);
						
						mEdit.setLayoutParams(params);
						
						mEdit.setBackgroundColor(bgColor);
						mEdit.setTypeface(Typeface.create(typeFace, Typeface.NORMAL));
						mEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
						mEdit.setTextColor(fontColor);
					}
					working = false;
					notify();
				}
			}
		};

		synchronized (runnable) {
			mActivity.runOnUiThread(runnable);

			while(runnable.working) {
				try {
					runnable.wait();
				} catch (InterruptedException ex) { }
			}
		}
	}

	public static void SetClipboard(String text) {
		ClipboardManager manager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		manager.setText(text);
	}
	
	/**
	 * Returns null when the clipboard holds no text, not an empty string.
	 */
	public static String GetClipboard() {
		ClipboardManager manager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		if(manager.hasText()) {
			return manager.getText().toString();
		}
		return null;
	}
	
	/**
	 * Vibrates for the given number of milliseconds with no separate strength setting.
	 */
	public static void StartVibra(int milliSeconds) {
		Log.d("ClawActivityCommon", "StartVibra time: " + milliSeconds + " ms, power: ignored");

		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliSeconds);
	}
	
	public static void StopVibra() {
		Log.d("ClawActivityCommon", "StopVibra");
		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		v.cancel();
	}
	
	/**
	 * Acts only when the value changes, so repeated calls with the same flag neither acquire nor
	 * release again.
	 */
	public static void PreventDimming(boolean prevent)
	{
		if(prevent != mPreventDimming)
		{
			mPreventDimming = prevent;
			EnableWakeLock(prevent);
		}
	}

	/**
	 * Enabling takes the lock only while dimming prevention is wanted. Disabling always releases
	 * it, so pausing can free the lock and resuming takes it back when appropriate.
	 */
	public static void EnableWakeLock(boolean enable)
	{
		if(enable && mPreventDimming)
			mWakeLock.acquire();
		else if(!enable)
			mWakeLock.release();
	}

	/**
	 * Models whose lowercase name contains either substring always keep the status bar visible,
	 * whatever the caller asks.
	 */
	public static void SetStatusBarVisible(boolean visible)
	{
		mHideStatusBar = !visible;

		String modelName = Build.MODEL.toLowerCase();
		if(modelName.indexOf("kfjwi") != -1 || modelName.indexOf("kfjwa") != -1)
			mHideStatusBar = false;

		UpdateStatusBarVisibility();
	}
	
	/**
	 * Values 1 and 2 lock portrait or landscape and turn simulation off. Values 5 and 10 switch to
	 * the matching simulated mode and apply it. Any other value, such as 15 for AUTO, changes
	 * nothing.
	 */
	public static void SetOrientation(int orientation)
	{
		Log.d("ClawActivityCommon", "SetOrientation " + orientation);
		
		switch(orientation) {
		case DisplayOrientation.DISPLAY_ORIENTATION_0:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SetSimulateUserOrientation(Orientation.DEFAULT);
			break;
		case DisplayOrientation.DISPLAY_ORIENTATION_90:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SetSimulateUserOrientation(Orientation.DEFAULT);
			break;
		case DisplayOrientation.DISPLAY_ORIENTATION_AUTO_PORTRAIT:
			SetSimulateUserOrientation(Orientation.USER_PORTRAIT);
			SimulateUserOrientation();
			break;
		case DisplayOrientation.DISPLAY_ORIENTATION_AUTO_LANDSCAPE:
			SetSimulateUserOrientation(Orientation.USER_LANDSCAPE);
			SimulateUserOrientation();
			break; 
		}
	}
	
	/**
	 * Tries each entry of mAssetsLocations in order as a prefix, so "textures/" + name is tried
	 * before the bare name. The first asset that opens is passed to native code with its offset
	 * and length.
	 */
	public static boolean FillAndroidFD(String name) {
		try {
			for(String assetsLocation: mAssetsLocations) {
				Log.d("ClawActivityCommon", "Checking for: " + assetsLocation + name);
				
				try {
					AssetFileDescriptor fileDescriptor = mAssetManager.openFd(assetsLocation + name);
					FileDescriptor realFD = fileDescriptor.getFileDescriptor();
					// An invalid descriptor returns false at once without trying the remaining
					// locations.
					if(!realFD.valid())
					{
						fileDescriptor.close();
						Log.d("ClawActivityCommon", "Invalid file descriptor");
						return false;
					}
					
					Log.d("ClawActivityCommon", "Descriptor found offset=" + fileDescriptor.getStartOffset() + " length=" + fileDescriptor.getLength());
					
					// Offset and length are narrowed to int, so the values native code receives
					// are only exact below 2 GiB.
					nativeFillAndroidFD(realFD, (int)fileDescriptor.getStartOffset(), (int)fileDescriptor.getLength());
					
					fileDescriptor.close();
					
					
					return true;
				} catch (FileNotFoundException e) {
					Log.d("ClawActivityCommon", e.getMessage());
				}
			}
			
		} catch (IOException ioe) {
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
		return false;
	}
	
	/**
	 * Returns false without starting anything while a movie is already marked as playing. location
	 * 0 looks up a raw resource, 1 uses the internal files directory and 2 uses mExternalDir.
	 */
	public static boolean PlayMovie(String path, int location)
	{
		Log.d("ClawActivityCommon", "PlayMovie: " + path);
		
		if(mMoviePlaying)
			return false;
		mMoviePlaying = true;
		
		String packageName = mActivity.getPackageName();
		
		Uri uri;
		
		switch(location)
		{
		case 0:
			// getIdentifier returns 0 when no raw resource has that name, and the URI is then
			// built with 0 as its id.
			uri = Uri.parse("android.resource://" + packageName + "/" +
				mActivity.getResources().getIdentifier(packageName + ":raw/" + path, null, null));
			// The request code is the VIDEO_VIEW ordinal, 0, and the result comes back through the
			// activity's result callback.
			safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(mActivity, new Intent(Intent.ACTION_RUN, uri, mActivity, ClawVideoView.class),
					 ChildActivity.VIDEO_VIEW.ordinal());
			break;
		case 1:
			uri = Uri.parse("file:///" + mFilesDir + "/" + path);
			safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(mActivity, new Intent(Intent.ACTION_RUN, uri, mActivity, ClawVideoView.class),
					 ChildActivity.VIDEO_VIEW.ordinal());
			break;
		case 2:
			uri = Uri.parse("file:///" + mExternalDir + "/" + path);
			safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(mActivity, new Intent(Intent.ACTION_RUN, uri, mActivity, ClawVideoView.class),
					 ChildActivity.VIDEO_VIEW.ordinal());
			break;
		}
		
		// Reapplies the status bar setting after launching the video activity.
		UpdateStatusBarVisibility();
		
		return true;
	}
	
	public static boolean IsMoviePlaying()
	{
		return mMoviePlaying;
	}
	
	public static int GetUserAccountsCount() {
		return ((mAccounts != null) ? mAccounts.length : 0);
	}
	
	public static String GetUserAccount(int accountIdx) {
		// Returns null when there are no accounts or the index is past the end.
		return (mAccounts != null && mAccounts.length > accountIdx) ? mAccounts[accountIdx].name : null;
	}

	public static boolean IsOXKeysSwapped(){
		return mIsOXKeysSwapped;
	}
	
	public static String GetLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public static String GetCountryCode() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Returns an empty string when the telephony service is unavailable.
	 */
	public static String GetNetworkCountryCode() {
		TelephonyManager telManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(telManager != null)
			return telManager.getNetworkCountryIso();
		return "";
	}
	
	public static String GetPackageName() {
		return mActivity.getPackageName();
	}
	
	// Look at the Build class for more strings
	public static String GetDeviceName() {
		return Build.DEVICE.toLowerCase();
	}
	
	public static String GetModelName() {
		return Build.MODEL.toLowerCase();
	}
	
	/**
	 * Returns the SDK level as decimal text, for example 30 becomes "30".
	 */
	public static String GetOSVersion() {
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	public static String GetOSRelease() {
		return Build.VERSION.RELEASE.toLowerCase();
	}
	
	/**
	 * Total memory in bytes as reported by the activity manager.
	 */
	public static long GetTotalMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		
		return mi.totalMem;
	}
	
	public static void UpdateStatusBarVisibility()
	{
		UpdateStatusBarVisibility(mActivity.getWindow().getDecorView());
	}
	
	/**
	 * Always posted to the UI thread, even when called from it, so the change happens on a later
	 * UI loop pass. It only writes flags when the current state differs from mHideStatusBar.
	 */
	public static void UpdateStatusBarVisibility(final View decorView)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				int visibility = decorView.getSystemUiVisibility();
				// LOW_PROFILE is used as the hidden marker, so the flags set when hiding include it.
				boolean isHidden = (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == View.SYSTEM_UI_FLAG_LOW_PROFILE;
				
				if(!mHideStatusBar && isHidden) { // should be visible but is hidden: show it
					// Clearing every flag also clears LOW_PROFILE, so the next call sees the bar
					// as shown.
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				} else if(mHideStatusBar && !isHidden) { // should be hidden but is visible: hide it
					// Immersive sticky mode lets a swipe show the bars briefly without clearing
					// these flags. The layout flags keep the content laid out as if the bars were
					// hidden.
					int newUiOptions =
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LOW_PROFILE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					
					decorView.setSystemUiVisibility(newUiOptions);
				}
				
			}
		});
	}

	static {
		// Both lists exist once the class is initialised, so listeners can be added before
		// OnStartup.
		mListeners = new ArrayList<WeakReference<ClawActivityListener> >();
		mCycleListeners = new ArrayList<WeakReference<ClawActivityCycleListener> >();
	}

	/**
	 * Implemented in native code. These carry asset descriptors, text edits, new-line events and
	 * the visible keyboard rectangle from the Java side.
	 */
	private static native void nativeFillAndroidFD(FileDescriptor wrapper, int offset, int length);
	private static native void nativeOnText(String text);
	private static native void nativeOnTextNewLine();
	private static native void nativeSetVkbRect(int x, int y, int width, int height);

	public static InputManager mInputManager;
	public static ClawInputDevice mGamepad;
	public static SensorManager mSensorManager;
	public static AssetManager mAssetManager;
	public static boolean mHideStatusBar;
	/**
	 * Starts true so that the wake lock taken in OnStartup matches the flag, and
	 * PreventDimming(true) does nothing until it has been set to false.
	 */
	public static boolean mPreventDimming = true;
	public static boolean mPause;
	/**
	 * Set by PlayMovie. While it is true, further PlayMovie calls return false.
	 */
	public static boolean mMoviePlaying;
	/**
	 * Searched in this order by FillAndroidFD; the empty prefix means the asset root.
	 */
	private static String mAssetsLocations[] = { "textures/", "" };
	public static PowerManager.WakeLock mWakeLock;

	/**
	 * Ordinals serve as request codes for child activities, so the order of constants must stay
	 * fixed.
	 */
	public enum ChildActivity {
		VIDEO_VIEW;
	}
	
/**
 * Logs the call through the imported Logger, then starts the activity for a result unless the
 * intent is null, in which case nothing happens and no error is raised.
 */
public static void safedk_ComponentActivity_startActivityForResult_400537aeb948a6492f65a13e4d0b0824(ComponentActivity componentActivity, Intent intent, int i)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        
        if (intent == null) 
        { 
            return; 
        }
        
        componentActivity.startActivityForResult(intent, i);
    }

/**
 * Logs the call, then starts the activity unless the intent is null. ActivityNotFoundException
 * from startActivity reaches the caller, which OpenWebBrowser catches.
 */
public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        
        if (intent == null) 
        { 
            return; 
        }
        
        context.startActivity(intent);
    }

}
