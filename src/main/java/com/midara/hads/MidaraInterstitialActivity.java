/*
 * Shows a full-screen image ad whose URL arrives as the launching intent's data. The image is
 * downloaded on a background thread and the bitmap is posted to the ImageView on the UI thread. A
 * touch on the image and a close-button tap both lead to stopActivity, which finishes the activity
 * once. The MidaraAds listener hears onBannerShown on first creation. It hears onAction (after a
 * touch) and then onClose when onPause sees the activity finishing, and matching broadcasts go out
 * at show and at close.
 */
package com.midara.hads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

public class MidaraInterstitialActivity extends Activity implements View.OnTouchListener {

    private ImageView mImageView;

    /**
     * Guards stopActivity so setResult and finish run at most once, even if a touch and a close
     * tap both arrive.
     */
    private boolean mClosingActivity = false;
    private boolean mTouchHandled    = false;
    private boolean mStopHandled     = false;
    private Uri mImageUri;

    private Bitmap bitmapFromUri;
    private int    mOrientation;
    /**
     * Set only by a touch on the image; onPause reads it to decide whether onAction is reported
     * before onClose.
     */
    private boolean mPerformAction = false;


    /**
     * Blocking network read, called only from the worker thread started in onCreate. Any failure,
     * such as a malformed URL or an unreadable stream, is logged and yields null, and
     * try-with-resources closes the stream either way.
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            Logger.D("getBitmapFromURL: " + src);
            URL url = new URL(src);
            try (InputStream in = url.openStream()) {
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                return myBitmap;
            }
        } catch (Exception e) {
            Logger.E("getBitmapFromURL: thrown exception");
            e.printStackTrace();
            return null;
        }
    }

    public void stopActivity() {
        if (!mClosingActivity) {
            Logger.D("MidaraInterstitialActivity::stopActivity()");
            mClosingActivity = true;
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onButtonCloseTap(View v) {
        Logger.D("MidaraInterstitialActivity::onButtonCloseTap()");
        stopActivity();
    }


    /**
     * Looks up getThemeResId on Context by reflection and invokes it on this activity. If either
     * step throws, 0 is returned; resource ids are never 0, so onCreate then skips the popup width
     * adjustment.
     */
    public int getThemeId()
    {
        try
        {

            Class<?> wrapper = Context.class;
            Method method = wrapper.getMethod("getThemeResId");
            method.setAccessible(true);
            return (Integer) method.invoke(this);


        }
        catch(Exception e)
        {
            e.printStackTrace();
            return 0;
        }
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.D("MidaraInterstitialActivity::onCreate(), savedInstanceState= " + savedInstanceState);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.midara_banner_activity_new);

        mOrientation = getIntent().getIntExtra("orientation", 0);
        Logger.D("orientation: " + mOrientation);


        mImageUri = getIntent().getData();

        mImageView = (ImageView) findViewById(R.id.midara_banner_img);
        mImageView.setOnTouchListener(this);

        int currentTheme = getThemeId();
        // For the popup theme the banner frame is stretched to the full display width in pixels,
        // e.g. 1080 on a screen 1080 pixels wide.
        if (currentTheme == R.style.PopupBanner ) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);


            FrameLayout localFrameLayout = (FrameLayout) findViewById(R.id.banner_activity_layout);
            ViewGroup.LayoutParams params = localFrameLayout.getLayoutParams();
            params.width = metrics.widthPixels;
            localFrameLayout.setLayoutParams(params);
        }


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The field is written on the worker thread and read in the posted Runnable; a
                // null result from a failed download leaves the view with no image.
                bitmapFromUri = getBitmapFromURL(mImageUri.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(bitmapFromUri);
                    }
                });
            }
        });
        thread.start();


        // A non-null bundle means the activity is being recreated, so the shown event and
        // broadcast go out only on first creation.
        if (savedInstanceState == null) {
            MidaraAds.sListener.onBannerShown();

            Intent i = new Intent();
            i.setAction("com.midara.hads.interstitial.shown");
            sendBroadcast(i);
        }

        setRequestedOrientation(mOrientation);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the first ACTION_DOWN counts; later events are still consumed by returning true.
        if (mTouchHandled || event.getAction() != MotionEvent.ACTION_DOWN || mStopHandled)
            return true;

        Logger.D("MidaraInterstitialActivity::onTouch()");
        mTouchHandled = true;

        mPerformAction = true;

        stopActivity();

        return true;
    }


    @Override
    public void onPause() {
        Logger.D("MidaraInterstitialActivity::onPause()");
        super.onPause();

        // onPause also runs when the ad is merely backgrounded; close events are sent only once
        // finish() has been called.
        if (isFinishing()) {
            if (mPerformAction) {
                Logger.D("MidaraInterstitialActivity::onPause() performing action!");
                MidaraAds.sListener.onAction();
            } else {
                Logger.D("MidaraInterstitialActivity::onPause() (no action)");
            }
            MidaraAds.sListener.onClose();

            Intent i = new Intent();
            i.setAction("com.midara.hads.interstitial.ondestroy");
            sendBroadcast(i);
        }
    }

    @Override
    public void onResume() {
        Logger.D("MidaraInterstitialActivity::onResume()");
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.D("MidaraInterstitialActivity::onWindowFocusChanged(): " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back button does not dismiss the ad.
        Logger.D("MidaraInterstitialActivity::onBackPressed()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
}
