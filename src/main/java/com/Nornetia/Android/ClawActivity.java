/*
 * Runs a native application from the ClawApp library inside an Android activity and passes
 * platform events to it. onCreate hands the activity to native code, watches external storage, and
 * measures the display against the manifest orientation into static fields. It then calls
 * nativeCreate and builds the GL view. Lifecycle callbacks request or abandon audio focus, report
 * it to native code, and forward each event to ClawActivityCommon's dispatchers. Pause and Resume
 * combine an onPause/onResume flag with window focus, so the app runs only while it is both
 * resumed and focused. Static helpers switch the accelerometer, rotation-vector sensor and gamepad
 * on and off, and bind a shared EGL context.
 */
package com.Nornetia.Android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ClawActivity extends ClawActivityBase
{
    /**
     * Display size from getRealSize, swapped when it disagrees with the manifest orientation; the
     * current size and safe area both start from these values.
     */
    public static int initWidth;
    public static int initHeight;

    /**
     * Size of the first supported display mode, or the real size, ordered so width is the larger
     * side for landscape manifests and the smaller side for portrait; other orientations leave
     * them unassigned here.
     */
    public static int physicalWidth;
    public static int physicalHeight;

    /**
     * Flag values queried once from native code right after nativeCreate returns.
     */
    public static int CLAW_AF_STENCIL;
    public static int CLAW_AF_DGL_Z_BUFFER;
	public static int CLAW_AF_MULTISAMPLE;

    public static long mPackageTimeStamp = 0;
    /**
     * Value returned by nativeCreate.
     */
    public static int mFlags;

    /**
     * Last focus state passed to onWindowFocusChanged.
     */
    public static boolean mFocus;
    /**
     * Checked before every mGLView call in the lifecycle and key handlers, so events that arrive
     * while it is false skip the view.
     */
    public static boolean mInitialized = false;

    public static EGL10 mEGL10;
	public static EGLDisplay mEGLDisplay;
	public static EGLContext mSharedCtx;

    /**
     * Current size, starting equal to the orientation-corrected initial size.
     */
    public static int currentWidth;
    public static int currentHeight;

    /**
     * Safe area, starting as the whole screen with its origin at (0,0).
     */
    public static int safeWidth;
    public static int safeHeight;

    public static int safeX;
    public static int safeY;

	// sensors
    private static AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
    /**
     * Static so the static sensor helpers can register the view as their SensorEventListener;
     * initGLView must have created it before any of them run.
     */
    private static ClawGLSurfaceView mGLView;
	public static Sensor mSensorAccelerometer;
	public static Sensor mSensorFusion;
	
	//gamepad input device listener
	private static InputManager.InputDeviceListener mGamepadListener;

	//SD card
	private static ExternalStorageBroadcastReceiver mExternalStorageReceiver;

    /**
     * Ensures nativeFinish runs at most once, whichever of finish and onDestroy comes first;
     * volatile so a write on one thread is seen on others.
     */
    public volatile boolean mCalledFinish = false;

	// pause/resume
	private boolean mPauseEvent;
	/**
	 * Mirrors window focus; together with mPauseEvent, which is true between onPause and onResume,
	 * it decides whether Pause and Resume act.
	 */
	private boolean mFocusEvent;
	private boolean mStatePaused;

    static {
        // Loads the native library when the class is initialized, before any native method below
        // can be called.
        System.loadLibrary("ClawApp");
    }
        
    private static native void nativeSetContext(Object activity);
    private static native void nativeExternalStorageChange(boolean sdCardExist);
    private static native int nativeCreate();
    private static native int nativeGetZBufferFlag();
    private static native int nativeGetStencilFlag();
	private static native int nativeGetMultisamplingFlag();
    private static native void nativeFinish();
    private static native void nativeAudioFocusChange(boolean hasFocus);
    

    /**
     * Sizes and static fields are set before nativeCreate, the flags are read after it, and the GL
     * view is built only once native setup has returned.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        Log.d("Device name", Build.MODEL);
         
        // Starts as focused and not paused, so Resume's conditions hold until a lifecycle or focus
        // event changes them.
        mFocusEvent = true;
        mPauseEvent = false;

        ClawActivityCommon.OnStartup(this);

        // Passes ClawActivityCommon.mActivity, read after OnStartup has run, rather than this.
        nativeSetContext(ClawActivityCommon.mActivity);
        super.onCreate(icicle);

        ClawActivityCommon.mAssetManager = getAssets();
        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Any failure here is rethrown unchecked, so creation fails instead of continuing without
        // a files directory or storage receiver.
        try
        {
            ClawActivityCommon.mFilesDir = getFilesDir();
            Log.d(getClass().getName(), "files dir: " + ClawActivityCommon.mFilesDir);
            
	        mExternalStorageReceiver = new ExternalStorageBroadcastReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry file: URIs, so without this scheme the filter would match
            // none of them.
            filter.addDataScheme("file");
            registerReceiver(mExternalStorageReceiver, filter);
            // Fills in the external directory now; passing false keeps native code from being
            // notified during creation.
            onExternalStorageChanged(false);
        } 
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before content is added; setContentView comes later,
        // in initGLView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // focusChange is AUDIOFOCUS_GAIN (1) or higher for gains and negative for losses. For
        // example, AUDIOFOCUS_GAIN_TRANSIENT (2) reports true and AUDIOFOCUS_LOSS_TRANSIENT (-2)
        // reports false.
        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange (int focusChange) {
                Log.d("ClawActivity", "onAudioFocusChange: " + Integer.toString(focusChange));
                nativeAudioFocusChange(focusChange >= AudioManager.AUDIOFOCUS_GAIN);
            }
        };

        // Hardware volume keys adjust music volume; the key handlers leave those keys to the
        // system.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // create sensor manager and input manager
        ClawActivityCommon.mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		Log.d("ClawActivity", "Create input manager");
        ClawActivityCommon.mInputManager = (InputManager)getSystemService(Context.INPUT_SERVICE);
        
        // get correct resolution from the system
		Point displaySize = new Point();
        // displaySize holds the reported real size; displayRealSize holds the mode's physical
        // size, which feeds physicalWidth and physicalHeight.
        Point displayRealSize = new Point();
		int sdkver = Build.VERSION.SDK_INT;
		boolean flip_resolution = false;
        Display mainDisplay = getWindowManager().getDefaultDisplay();
        
        // getRealSize does not subtract system decorations, so this is the full screen in the
        // current rotation.
        mainDisplay.getRealSize(displaySize);

        initWidth = displaySize.x;
        initHeight = displaySize.y;

        if (sdkver >= Build.VERSION_CODES.M) 
        {  
            // Only the first mode is used; an empty list falls back to the reported real size.
            Display.Mode[] modes = mainDisplay.getSupportedModes();
            if (modes.length > 0)
            {
                // pick first display mode
                Display.Mode m = modes[0];

                displayRealSize.x = m.getPhysicalWidth();
                displayRealSize.y = m.getPhysicalHeight();
            }
            else
            {
                displayRealSize.x = initWidth;
                displayRealSize.y = initHeight;
            }
        }
        else
        {
            // assume in this case the resolution isn't flipped
            displayRealSize.x = displaySize.x;
            // Before API 23 the reported real size is used as the physical size.
            displayRealSize.y = displaySize.y;
        }
            
        // get landscape/portrait manifest settings
        int activity_info_screen_orientation = ClawActivityCommon.GetManifestOrientation();
        // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE is 0 and ActivityInfo.SCREEN_ORIENTATION_PORTRAIT is 1,
        // so use those enumerated values

        switch (activity_info_screen_orientation) 
        {
	        // Example: a 1080x2400 mode under a landscape manifest gives a physical size of
	        // 2400x1080. If getRealSize reported 1080x2400, the initial size is flipped to
	        // 2400x1080 below.
	        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:      
	        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
	        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
	        case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
	        {
		        // use largest dimension as logical value
		        physicalWidth = (displayRealSize.x > displayRealSize.y) ? displayRealSize.x : displayRealSize.y; 
		        physicalHeight = (displayRealSize.x > displayRealSize.y) ? displayRealSize.y : displayRealSize.x;
		        
		        // flip if the reported size is portrait
		        if (initWidth < initHeight)
		        {
		        	flip_resolution = true;
		        }
		        break;
	        }
	        
	        case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
	        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
	        case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
	        {
		        // use smallest dimension as logical value
		        physicalWidth = (displayRealSize.y > displayRealSize.x) ? displayRealSize.x : displayRealSize.y; 
		        // Portrait keeps the smaller side as width: a 2400x1080 mode gives 1080x2400, and
		        // a reported 2400x1080 is flipped.
		        physicalHeight = (displayRealSize.y > displayRealSize.x) ? displayRealSize.y : displayRealSize.x;

		        // flip if the reported size is landscape
		        if (initWidth > initHeight)
		        {
		        	flip_resolution = true;
		        }
		        break;
	        }
	        
	        // Other orientations neither assign the physical size nor flip.
	        default: {} 
        }

        Log.d("ClawActivity", 	"Detected resolution: " + initWidth + "x" + initHeight +
							    " (physical screen size: " + physicalWidth + "x" + physicalHeight + ")");

        // swap the initial size to match the manifest orientation
        if (flip_resolution)
		{
        	// Swaps from displaySize, which the checks above never modified.
        	initWidth = displaySize.y;
	        initHeight = displaySize.x;

			Log.d("ClawActivity", 	"Detected flipped screen size during init, resetting to " +
									Integer.toString(initWidth) + "x" +
									Integer.toString(initHeight));
		}

        // The current size and safe area start from the corrected initial size.
        currentWidth = initWidth;
        currentHeight = initHeight;

        safeWidth = currentWidth;
        safeHeight = currentHeight;

        safeX = 0;
        safeY = 0;

        // create native app
        mFlags = nativeCreate();
        
        // cache flags
        CLAW_AF_DGL_Z_BUFFER = nativeGetZBufferFlag();
        CLAW_AF_MULTISAMPLE = nativeGetMultisamplingFlag();
        CLAW_AF_STENCIL = nativeGetStencilFlag();
        
        // Builds the view and layout before DispatchActivityCreate, so the listeners run with
        // content already set.
        initGLView();
        
        ClawActivityCommon.DispatchActivityCreate();
    }

    /**
     * Finishes the activity first, then tells native code once; onDestroy shares the same guard.
     */
    @Override
    public void finish()
    {
        super.finish();

        if (mCalledFinish == false)
        {
            mCalledFinish = true;
            nativeFinish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The listener is static and created in onCreate; focus is abandoned only when it exists
        // and the audio service is available.
        if (mAudioFocusChangeListener != null)
        {
        	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        	if (am != null)
        		am.abandonAudioFocus(mAudioFocusChangeListener);
        }
        
        if (mExternalStorageReceiver != null)
        	unregisterReceiver(mExternalStorageReceiver);
                
        // Covers the case where the activity is destroyed without finish() having been called.
        if (mCalledFinish == false)
        {
            mCalledFinish = true;
            nativeFinish();
        }

        mGLView.onDestroy();
        
        ClawActivityCommon.DispatchActivityDestroy();
    }

    /**
     * Setting mPauseEvent before Pause makes Pause act whatever the focus state.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        if (mInitialized)
        	mGLView.onPause();

        mPauseEvent = true;
        Pause();

        ClawActivityCommon.DispatchActivityPause();
    }

    @Override
    public void onResume()
    {
    	int result;
    	AudioManager am;
    	
        super.onResume();

        if (mInitialized)
        	mGLView.onResume();

        // Audio focus is requested on every resume, and native code learns the result from the
        // grant code rather than waiting for the listener.
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        if (am != null)
        {
        	result = am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        	Log.d("ClawActivity", "onResume: AudioFocus granted = " + Integer.toString(result));
            nativeAudioFocusChange(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        // Clears the pause flag before Resume; Resume still does nothing while the window lacks
        // focus, and onWindowFocusChanged(true) completes it later.
        mPauseEvent = false;
        Resume();

        ClawActivityCommon.DispatchActivityResume();
    }

    @Override
    public void onStop()
    {
        ClawActivityCommon.DispatchActivityStop();
        super.onStop();
    }

    @Override
    public void onStart()
    {
    	int result;
    	AudioManager am;
    	
        // Also requests focus here, so native code learns the focus state before onResume runs.
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        if (am != null)
        {
        	result = am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        	Log.d("ClawActivity", "onStart: AudioFocus granted = " + Integer.toString(result));
            nativeAudioFocusChange(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }

        ClawActivityCommon.DispatchActivityStart();
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        ClawActivityCommon.DispatchActivityRestart();
        super.onRestart();
    }

    private void initGLView()
    {
        mGLView = new ClawGLSurfaceView(this);
        
        // wrap the GL view in a full-size layout
        ClawActivityCommon.mLayout = new RelativeLayout(this);
        // FILL_PARENT on both axes makes the GL view cover the whole layout.
        ClawActivityCommon.mLayout.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        this.setContentView(ClawActivityCommon.mLayout);
    }

	/**
	 * Acts when the activity is paused or unfocused, and only once until Resume clears
	 * ClawActivityCommon.mPause.
	 */
	private void Pause()
	{
        if (mPauseEvent ||
           !mFocusEvent)
        {
        	if (!ClawActivityCommon.mPause)
        	{
	        	if (mInitialized)
	        		mGLView.pause();

                // Disable* clears the enabled flag, so it is set back to true to record that
                // Resume must re-enable the input. For example, a registered accelerometer is
                // unregistered, its flag goes false, then is set true again.
                if (ClawActivityCommon.mAccelerometerEnabled)
                {
                    DisableAccelerometer();
                    ClawActivityCommon.mAccelerometerEnabled = true;
                }

                if (ClawActivityCommon.mSensorFusionEnabled)
                {
                    DisableSensorFusion();
                    ClawActivityCommon.mSensorFusionEnabled = true;
                }

                if (ClawActivityCommon.mGamepadEnabled)
                {
                    DisableGamepad();
                    ClawActivityCommon.mGamepadEnabled = true;
                }
	        	
	            // Releases the wake lock while paused.
	            ClawActivityCommon.EnableWakeLock(false);
	        	
	            ClawActivityCommon.mPause = true;
        	}
        }
	}

	/**
	 * Acts only when focused and not paused, and only if Pause ran before.
	 */
	private void Resume()
	{
        if (mFocusEvent &&
        	!mPauseEvent)
        {
        	if (ClawActivityCommon.mPause)
        	{
	        	if (mInitialized)
	        		mGLView.resume();
	
	            if (ClawActivityCommon.mAccelerometerEnabled)
	            {
                    // Enable* returns at once while its flag is true, so the flag is cleared first
                    // to force re-registration.
                    ClawActivityCommon.mAccelerometerEnabled = false;
	            	EnableAccelerometer();
	            }

                if (ClawActivityCommon.mSensorFusionEnabled)
                {
                    ClawActivityCommon.mSensorFusionEnabled = false;
                    EnableSensorFusion();
                }

                if (ClawActivityCommon.mGamepadEnabled)
                {
                    ClawActivityCommon.mGamepadEnabled = false;
                    EnableGamepad();
                }
	            
	            ClawActivityCommon.EnableWakeLock(true);
	        	
	            ClawActivityCommon.mPause = false;
        	}
        }
	}

    /**
     * Losing focus, for example to a dialog, pauses even while the activity stays resumed;
     * regaining focus resumes only if onResume has run.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        mFocus = hasFocus;
        mFocusEvent = mFocus;

        if (hasFocus)
        {
        	Resume();
        }
        else
        {
        	Pause();
        }
    }
    
	/**
	 * Volume keys, and any key while the keyboard flag is set, return false for default handling;
	 * every other key is consumed, even before initialization.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
        	keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
             ClawActivityCommon.mKbOpen == false)
        { 
            // With mIsOXKeysSwapped set, Alt+Back becomes DPAD_CENTER and DPAD_CENTER becomes
            // Back; plain Back is left unchanged.
            if (ClawActivityCommon.mIsOXKeysSwapped)
            {
                // swap dpad center and back key
                if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed())
                {
                    keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                {
                    keyCode = KeyEvent.KEYCODE_BACK;
                }
            }

        	// The first argument 0 marks a release; onKeyDown passes 1 for a press.
        	if (mInitialized)
        		mGLView.keyEvent(0, keyCode);

            return true;
        }
        return false;
    }

    /**
     * Mirrors onKeyUp, including the key swap, but reports a press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
        	keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
             ClawActivityCommon.mKbOpen == false)
        { 
            if (ClawActivityCommon.mIsOXKeysSwapped)
            {
                // swap dpad center and back key
                if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed())
                {
                    keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                }
                else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                {
                    keyCode = KeyEvent.KEYCODE_BACK;
                }
            }

        	if (mInitialized)
        		mGLView.keyEvent(1, keyCode);

            return true;
        }
        return false;
    }

    /**
     * Recomputes external availability and directory; sdCardExist only controls whether native
     * code is told, and onCreate passes false.
     */
    public void onExternalStorageChanged(boolean sdCardExist) 
    {
        // Only MEDIA_MOUNTED counts as available, so read-only or unmounted states leave the
        // directory unchanged.
        ClawActivityCommon.mExternalAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (ClawActivityCommon.mExternalAvailable)
        {
        	try 
        	{
        		// Stored with a trailing slash. If getExternalFilesDir fails, including by
        		// returning null, the catch builds the path by hand under the shared storage root.
        		ClawActivityCommon.mExternalDir = getExternalFilesDir(null).getAbsolutePath() + "/";
	        } 
        	catch (Exception e)
	        {
				e.printStackTrace();
				Log.e(this.getClass().getName(), e + "getExternalFilesDir exception. Trying older way of getting shared storage dir.");
				ClawActivityCommon.mExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/";
			}

 	        Log.d(getClass().getName(), "external dir: " + ClawActivityCommon.mExternalDir);
        } 
        else
        {
     	   Log.d(getClass().getName(), "SD card not available or not writable");
        }

        if (sdCardExist)
        {
        	nativeExternalStorageChange(ClawActivityCommon.mExternalAvailable);
        }
    }

    /**
     * Does nothing if already enabled; otherwise registers mGLView for the first accelerometer at
     * game rate.
     */
    public static void EnableAccelerometer()
    {
    	Log.d("ClawActivity", "EnableAccelerometer");

        if (ClawActivityCommon.mAccelerometerEnabled == false)
        {
            List<Sensor> tilts = ClawActivityCommon.mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            Log.d("ClawActivity", "detected " + tilts.size() + " accelerometer(s)");

            if (tilts.size()>0)
        	{
	    		mSensorAccelerometer = tilts.get(0);
	    		ClawActivityCommon.mSensorManager.registerListener(mGLView, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            }

            // The flag becomes true even when no accelerometer was found.
            ClawActivityCommon.mAccelerometerEnabled  = true;
        }
    }

    /**
     * Unregisters only when enabled, then clears the sensor so the next enable looks it up again.
     */
    public static void DisableAccelerometer()
    {
    	Log.d("ClawActivity", "DisableAccelerometer");
    	
        if (ClawActivityCommon.mAccelerometerEnabled)
        {
            ClawActivityCommon.mSensorManager.unregisterListener(mGLView, mSensorAccelerometer);
    		ClawActivityCommon.mAccelerometerEnabled  = false;
    		mSensorAccelerometer = null;
        }
    }

    public static void EnableSensorFusion()
    {
    	Log.d("ClawActivity", "EnableSensorFusion");

        if (ClawActivityCommon.mSensorFusionEnabled == false)
        {
            // getDefaultSensor returns null when the device has no rotation-vector sensor.
            mSensorFusion = ClawActivityCommon.mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            ClawActivityCommon.mSensorManager.registerListener(mGLView, mSensorFusion, SensorManager.SENSOR_DELAY_GAME);
            ClawActivityCommon.mSensorFusionEnabled = true;
        }
    }

    public static void DisableSensorFusion()
    {
    	Log.d("ClawActivity", "DisableSensorFusion");
    	
        if (ClawActivityCommon.mSensorFusionEnabled)
        {
            ClawActivityCommon.mSensorManager.unregisterListener(mGLView, mSensorFusion);
            ClawActivityCommon.mSensorFusionEnabled = false;
            mSensorFusion = null;
        }
    }

    /**
     * Returns true only when this call finds a gamepad, so an already-enabled gamepad returns
     * false. The device listener is installed whether or not a pad is found.
     */
    public static boolean EnableGamepad()
    {
    	Log.d("ClawActivity", "EnableGamepad");
    	
        int[] deviceIds;
        InputDevice iDev;
        int deviceSrc;

        boolean ret = false;
        if (ClawActivityCommon.mGamepadEnabled == false)
        {
            // setup listener, in place of one an earlier call left waiting for a device
            final InputManager.InputDeviceListener oldListener = mGamepadListener;
            mGamepadListener = new InputManager.InputDeviceListener() 
            {
                // A newly added device retries the search; the retry returns at once if a gamepad
                // is already enabled.
                public void	onInputDeviceAdded(int deviceId)
                {
                	EnableGamepad();
                }

                public void	onInputDeviceChanged(int deviceId) {}

                public void	onInputDeviceRemoved(int deviceId)
                {
                	// Only removal of the current gamepad disables it; other removals are ignored.
                	if (ClawActivityCommon.mGamepad != null && ClawActivityCommon.mGamepad.getId() == deviceId)
                		DisableGamepad();
                }
            };
            
            // register listener on the main thread
            ClawActivityCommon.mActivity.runOnUiThread(new Runnable() 
            {
                // runOnUiThread runs this at once on the UI thread and posts it otherwise; the
                // earlier listener is removed first so listeners do not pile up.
                public void run() 
                {
                    if (oldListener != null)
                        ClawActivityCommon.mInputManager.unregisterInputDeviceListener(oldListener);
                    // A null handler delivers callbacks on the calling thread's looper, which is
                    // the main thread here.
                    ClawActivityCommon.mInputManager.registerInputDeviceListener(mGamepadListener, null);
                }
            });

            // get binded device objects
            deviceIds = ClawActivityCommon.mInputManager.getInputDeviceIds();
            Log.d("ClawActivity", "Enumerating " + deviceIds.length + " input devices");

            for (int i=0;i<deviceIds.length;++i) 
            {
                iDev = ClawActivityCommon.mInputManager.getInputDevice(deviceIds[i]);
                if (iDev != null)
                {
                    deviceSrc = iDev.getSources();
                    
                    // The source bitmask is printed as 0x followed by eight zero-padded hex
                    // digits.
                    Log.d("ClawActivity", "Device " + i + ": " + iDev.getDescriptor() + 
                        		          ", src: " + String.format("%0#10x", deviceSrc) + 
                                          ", name: " + iDev.getName());

                    // take the first device reporting the joystick source class,
                    // skipping fingerprint sensors that report it as well
                    if (!ret && (deviceSrc & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
                    {
                    	String name = iDev.getName();
                    	if (!name.equals("uinput-fpc") &&
                            !name.equals("uinput-goodixfp") &&
                            !name.equals("uinput-goodix") &&
                            !name.equals("uinput-fortsense"))
	                	{
                    		Log.d("ClawActivity", "Found gamepad device!");
		                    // ret stops later joystick devices from replacing this one; the stored
		                    // device id is what the removal callback compares against.
		                    ret = true;
		                    ClawActivityCommon.mGamepadEnabled = true;
		                    ClawActivityCommon.mGamepad = new ClawInputDevice(iDev, deviceIds[i]);
	                	}
	                	else
	                	{
	                		Log.d("ClawActivity", "Fingerprint sensor identified as joystick found");
	                	}
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Also unregisters the device listener, so added devices no longer trigger EnableGamepad until
     * it is called again.
     */
    public static void DisableGamepad()
    {
    	Log.d("ClawActivity", "DisableGamepad");
    	
        if (ClawActivityCommon.mGamepadEnabled)
        {
            // unregister listener on the main thread
            ClawActivityCommon.mActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    // Reads mGamepadListener when the runnable runs, not when it is posted.
                    ClawActivityCommon.mInputManager.unregisterInputDeviceListener(mGamepadListener);
                }
            });
            ClawActivityCommon.mGamepadEnabled = false;
            ClawActivityCommon.mGamepad = null;
        }
    }

    public static boolean IsGamepadEnabled()
    {
        return ClawActivityCommon.mGamepadEnabled;
    }

    /**
     * Binds mSharedCtx to the calling thread with no draw or read surface; ReleaseSharedContext
     * unbinds it by making no context current.
     */
    public static void SetupSharedContext()
    {
    	mEGL10.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, mSharedCtx);        
    }

    public static void ReleaseSharedContext()
    {
    	mEGL10.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // update status bar visibility
        ClawActivityCommon.UpdateStatusBarVisibility();

        // The video view's request code is its ChildActivity ordinal. Its result only clears
        // mMoviePlaying, and every other code goes to DispatchActivityResult.
        if (requestCode == ClawActivityCommon.ChildActivity.VIDEO_VIEW.ordinal())
        {
            Log.d("ClawActivity", "Movie stopped");
            ClawActivityCommon.mMoviePlaying = false;
        }
        else
        {
            ClawActivityCommon.DispatchActivityResult(requestCode, resultCode, data);
        }
    }
}
