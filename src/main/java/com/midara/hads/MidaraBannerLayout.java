/*
 * A banner view that shows one ad image and reports its state to AndroidBannerController, under
 * the key that controller returns from setObject. Construction sizes the view as a 320 by 50 dp
 * banner, adds a full-size image view and registers the view with the controller. Clicks,
 * visibility changes and ad loading all go to the controller with that key. While the view is
 * visible, screen-off, screen-on and user-present broadcasts tell native code whether the user can
 * actually see the banner. showAd fetches the image on a worker thread and sets it on the UI
 * thread, and detaching removes the key and the receivers.
 */
package com.midara.hads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.midara.hads_controller.AndroidBannerController;

import java.io.InputStream;
import java.net.URL;

public class MidaraBannerLayout extends RelativeLayout
{
    private ImageView m_ImageView;
    private MidaraBannerListener m_listener;

    /**
     * Null until setObject returns during construction for BANNER_TYPE, and stays null for any
     * other type. Log lines and controller calls made before that point therefore carry null.
     */
    private String m_key;
    private BannerType m_bannerType;

    /**
     * Written by the worker thread in showAd before it posts the UI runnable that reads it.
     */
    private Bitmap bitmapFromUri;
    private Uri mImageUri;

    private IntentFilter mFilterScreenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    private IntentFilter mFilterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
    private IntentFilter mFilterUserPresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
    private BroadcastReceiver mBroadcastScreenOff;
    private BroadcastReceiver mBroadcastScreenOn;
    private BroadcastReceiver mBroadcastUserPresent;

    /**
     * Pixel sizes are dp times display density, so a screen with density 2.0 gets a 640 by 100
     * pixel banner. The params are LinearLayout params, so the CENTER gravity takes effect inside
     * a LinearLayout parent.
     */
    public MidaraBannerLayout(Context context, BannerType bannerType)
    {
        super(context);
        Log.d("MidaraBannerLayout", m_key + ": C-tor");

        m_bannerType = bannerType;
        float scale = this.getContext().getResources().getDisplayMetrics().density;


        switch (bannerType)
        {
            case BANNER_TYPE:
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int) (320 * scale), (int) (50 * scale));
                param.gravity = Gravity.CENTER;

                this.setLayoutParams(param);
                this.setVisibility(0);  // android.view.View.VISIBLE
                this.setClickable(true);
                this.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.d("MidaraBannerLayout", m_key + ", onClick");
                        AndroidBannerController.callOnAction(m_key);
                    }
                });

                m_ImageView = new ImageView(context);
                RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                m_ImageView.setLayoutParams(imageViewParams);
                this.addView(m_ImageView);
                m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Registration comes last, after the image view is added, so the controller
                // receives a fully built view.
                m_key = AndroidBannerController.setObject(this);
                Log.d("MidaraBannerLayout", "key: " + m_key);

                break;
            default:
                Log.e("MidaraBannerLayout", m_key + ", Unsupported type");
        }
    }

    /**
     * On API 23 and above this asks KeyguardManager.isDeviceSecure. Below that it counts either a
     * lock pattern setting of 1 or a secure keyguard. The receivers use the answer to decide
     * whether screen-on alone means visible, or whether visibility must wait for unlock.
     */
    public boolean isDeviceScreenSecured() {


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isDeviceLocked();
        }

        return isPatternSet() || isPassOrPinSet();
    }

    /**
     * A missing setting counts as no pattern.
     */
    private boolean isPatternSet() {
        ContentResolver cr = this.getContext().getContentResolver();
        try {
            int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            return lockPatternEnable == 1;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * isKeyguardSecure needs API 16, which the annotation declares.
     */
    @TargetApi(16)
    private boolean isPassOrPinSet() {
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }

    @TargetApi(23)
    private boolean isDeviceLocked() {
        boolean isLocked = false;

        // First we check the locked state
        KeyguardManager keyguardManager = (KeyguardManager) this.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        isLocked = keyguardManager.isDeviceSecure();

        return isLocked;
    }

    /**
     * Every call first reports whether the new visibility is VISIBLE to native code. Becoming
     * VISIBLE creates and registers three new receivers. Any other value unregisters them, and an
     * IllegalArgumentException for a receiver that is not registered is caught and only logged.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.d("MidaraBannerLayout", m_key + ", onVisibilityChanged: visibility: " + visibility);
        AndroidBannerController.nativeVisibilityChanged(m_key, visibility == View.VISIBLE);

        if (visibility == 0) {

            mBroadcastScreenOff = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("MidaraBannerLayout", "SCREEN_OFF; visibility: false");
                    AndroidBannerController.nativeVisibilityChanged(m_key, false);
                }
            };
            this.getContext().registerReceiver(mBroadcastScreenOff, mFilterScreenOff);

            // On a device with no secure lock, the screen turning on makes the banner visible
            // straight away. On a secured device visibility waits for the user-present receiver
            // below, which fires after unlock.
            mBroadcastScreenOn = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(!isDeviceScreenSecured())
                    {
                        Log.d("MidaraBannerLayout", "SCREEN_ON: visibility: true");
                        AndroidBannerController.nativeVisibilityChanged(m_key, true);
                    }

                }
            };
            this.getContext().registerReceiver(mBroadcastScreenOn, mFilterScreenOn);

            mBroadcastUserPresent = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(isDeviceScreenSecured()) {
                        Log.d("MidaraBannerLayout", "USER_PRESENT: visibility: true");
                        AndroidBannerController.nativeVisibilityChanged(m_key, true);
                    }
                }
            };
            this.getContext().registerReceiver(mBroadcastUserPresent, mFilterUserPresent);

        } else {
            try {
                this.getContext().unregisterReceiver(mBroadcastScreenOff);
                this.getContext().unregisterReceiver(mBroadcastScreenOn);
                this.getContext().unregisterReceiver(mBroadcastUserPresent);
            } catch (IllegalArgumentException e) {
                Log.d("MidaraBannerLayout", "BroadcastReceiver already unregistered");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.d("MidaraBannerLayout", m_key + ", onWindowFocusChanged: hasWindowFocus: " + hasWindowFocus);
    }

    /**
     * Removes the key from the controller, then unregisters the receivers. As in
     * onVisibilityChanged, an IllegalArgumentException for a receiver that is not registered is
     * caught.
     */
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.d("MidaraBannerLayout", m_key + ", onDetachedFromWindow");
        AndroidBannerController.removeObject(m_key);

        try {
            this.getContext().unregisterReceiver(mBroadcastScreenOff);
            this.getContext().unregisterReceiver(mBroadcastScreenOn);
            this.getContext().unregisterReceiver(mBroadcastUserPresent);
        } catch (IllegalArgumentException e) {
            Log.d("MidaraBannerLayout", "BroadcastReceiver already unregistered");
        }
    }

    public ImageView getImageView()
    {
        return m_ImageView;
    }

    public MidaraBannerListener getBannerListener()
    {
        return m_listener;
    }

    public void setDelegate(MidaraBannerListener listener)
    {
        Log.d("MidaraBannerLayout", "setListener");
        m_listener = listener;
    }

    /**
     * Hands the URL to native code under this banner's key; this view fetches nothing itself here.
     */
    public void loadAd(String url)
    {
        Log.d("MidaraBannerLayout", m_key + ", loadAd");
        AndroidBannerController.nativeLoadAd(m_key, url);
    }

    /**
     * A blocking network read, so it has to run off the UI thread, as showAd runs it. Any
     * exception, such as a malformed URL or a failed connection, yields null. decodeStream also
     * returns null for data it cannot decode as an image.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Logger.D("getBitmapFromURL: " + src);
            final URL url = new URL(src);
            try (InputStream in = url.openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap;
            }
        } catch (Exception e) {
            Logger.E("getBitmapFromURL: thrown exception: " + e.getLocalizedMessage() + ", ");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the URL source does network work on the worker thread, while STORAGE sets the image
     * from the Uri on the UI thread. The cast requires the view's context to be an Activity. For
     * STORAGE, callOnBannerShown fires right after the image is set.
     */
    public void showAd(final MidaraAds.Source source, final Uri imageUri)
    {
        Log.d("MidaraBannerLayout", m_key + ", showAd, source: " + source);
        mImageUri = imageUri;

        new Thread(new Runnable() {
            public void run() {
                final Activity activity = (Activity) getContext();

                if (source == MidaraAds.Source.URL)
                    bitmapFromUri = getBitmapFromURL(mImageUri.toString());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (source) {
                            case STORAGE:
                                m_ImageView.setImageURI(mImageUri);
                                AndroidBannerController.callOnBannerShown(m_key);
                                break;
                            case URL:
                                // callOnBannerShown fires after the bitmap is set, and only when
                                // the download gave an image.
                                m_ImageView.setImageBitmap(bitmapFromUri);
                                if (bitmapFromUri != null)
                                    AndroidBannerController.callOnBannerShown(m_key);
                                break;
                            case UNDEFINED:
                                m_ImageView.setImageResource(0);
                            default:
                                Log.d("MidaraBannerLayout", m_key + ", showAd, unsupported type");
                        }
                    }
                });

            }
        }).start();

    }

}
