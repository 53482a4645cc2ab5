/*
 * Plays a video ad from the videoUri extra, then either swaps to an image screen showing imageUri
 * or closes right away when closeVideoAfterWatching is set. A Runnable driven by a Handler updates
 * a countdown every second and reveals the close button after showX seconds. onPause saves
 * playback position and event flags to the launch intent for onResume, and onSaveInstanceState
 * saves them to the bundle for onCreate. A recreated activity therefore resumes at the same
 * position or goes straight to the image screen. Start, finish, error, action and close are
 * reported through static MidaraAds calls, and the flags keep each close-time event from firing
 * twice.
 */
package com.midara.hads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.URL;

public class MidaraVideoActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {

    private Bitmap bitmapFromUri;
    private ImageView mInterstitialView;
    private VideoView mVideoView;
    private Uri mVideoUri;
    private Uri mImageUri;
    private int mLocation;
    private boolean mCloseVideoAfterWatching;
    /**
     * Seconds of playback before the close button appears. With 0 it is never hidden. With a
     * negative value it stays hidden until the image screen shows, because the counter only
     * reveals it for non-negative values.
     */
    private int mShowX;
    /**
     * Set on natural completion and also when the video is stopped early, so after recreation the
     * image screen is shown instead of replaying.
     */
    private boolean mVideoCompleted   = false;
    private boolean mClosingActivity  = false;
    private boolean mTouchHandled     = false;
    /**
     * Becomes true in the first onStop; afterwards stopVideo and onError no longer report finish,
     * error or close events.
     */
    private boolean mStopHandled      = false;
    /**
     * Records that onError already reported onClose, so sendEventsOnDestroy does not report it
     * again.
     */
    private boolean mOnCloseSent      = false;
    /**
     * Makes sendEventsOnDestroy act once, although both onPause and onDestroy call it.
     */
    private boolean mEventsSentOnDestroy = false;
    /**
     * Playback position in milliseconds to seek to when prepared; 0 means start from the
     * beginning.
     */
    private int     mPausedMilliSec   = 0;
    private int     mOrientation;

    private boolean mPerformAction = false;

    private ImageView mCloseButtonImage;

    /**
     * Created during construction, which happens on the main thread, so the counter Runnable
     * posted here runs on the UI thread.
     */
    private Handler mVideoCounterHandler = new Handler();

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


    /**
     * Started from onPrepared or onSeekComplete; it keeps going by reposting itself until
     * removeCallbacks cancels it. Remaining seconds are truncated: a 30000 ms video at position
     * 12400 ms shows 17. At position 5300 ms currentSeconds is 5, which reveals the button when
     * showX is 5.
     */
    private Runnable mVideoCounterRunnable = new Runnable() {
        @Override
        public void run() {
            TextView videoCounterText = (TextView) findViewById(R.id.video_counter_text);

            int currentSeconds = mVideoView.getCurrentPosition() / 1000;
            videoCounterText.setText(String.valueOf((mVideoView.getDuration() - mVideoView.getCurrentPosition()) / 1000));

            // Reposting before the showX check keeps the tick going; it stops only when
            // stopActivity, stopVideo, onCompletion or onDestroy removes it.
            mVideoCounterHandler.postDelayed(this, 1000);

            if (mShowX >= 0 && currentSeconds >= mShowX) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCloseButtonImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    public void stopActivity() {
        if (!mClosingActivity) {
            Logger.D("MidaraVideoActivity::stopActivity()");
            mClosingActivity = true;
            mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Switches to the image screen: hides video, logo and counter, and shows the image and the
     * close button regardless of showX.
     */
    private void swapVideoVisibility() {
        mVideoView.setVisibility(View.INVISIBLE);

        View gameLogo = MidaraVideoActivity.this.findViewById(R.id.logo_img);
        gameLogo.setVisibility(View.INVISIBLE);

        View counter = MidaraVideoActivity.this.findViewById(R.id.video_counter);
        counter.setVisibility(View.INVISIBLE);

        mInterstitialView.setVisibility(View.VISIBLE);

        mCloseButtonImage.setVisibility(View.VISIBLE);
    }

    /**
     * A tap while the video plays skips to the image screen; a tap when nothing plays, e.g. on the
     * image screen, closes the ad.
     */
    public void onButtonClose() {
        if (mVideoView.isPlaying()) {
            stopVideo();
            swapVideoVisibility();
        } else {
            stopActivity();
        }
    }

    public void stopVideo() {
        Logger.D("MidaraVideoActivity::stopVideo()");
        // If the view cannot pause, playback is stopped and suspended instead.
        if (mVideoView.canPause()) {
            mVideoView.pause();
        } else {
            mVideoView.stopPlayback();
            mVideoView.pause();
            mVideoView.suspend();
        }

        // An early stop reports onVideoFinished(false), because mVideoCompleted is still false
        // here. It then marks the video completed, so a recreated activity shows the image screen.
        if (!mVideoCompleted && !mStopHandled) {
            MidaraAds.onVideoFinished(mVideoCompleted);
            mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);
            mVideoCompleted = true;
        }
    }

    public void onButtonCloseTap(View v) {
        Logger.D("MidaraVideoActivity::onButtonCloseTap()");
        onButtonClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.D("MidaraVideoActivity::onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.midara_video_activity_new);

        // An empty imageUri extra leaves the image view without a picture further down.
        mVideoUri = Uri.parse(getIntent().getStringExtra("videoUri"));

        mImageUri = Uri.parse(getIntent().getStringExtra("imageUri"));
        mLocation = getIntent().getIntExtra("location", 0);

        mCloseVideoAfterWatching = getIntent().getBooleanExtra("closeVideoAfterWatching", false);
        mShowX = getIntent().getIntExtra("showX", 0);

        mOrientation = getIntent().getIntExtra("orientation", 0);

        mInterstitialView = (ImageView) findViewById(R.id.interstitial);
        mInterstitialView.setOnTouchListener(this);

        // Restores the flags and position written in onSaveInstanceState; onResume may overwrite
        // them with intent extras stored in onPause.
        if (savedInstanceState != null) {
            mPausedMilliSec = savedInstanceState.getInt("mPausedMilliSec", 0);
            mVideoCompleted = savedInstanceState.getBoolean("mVideoCompleted", false);
            mClosingActivity = savedInstanceState.getBoolean("mClosingActivity", false);
            mTouchHandled = savedInstanceState.getBoolean("mTouchHandled", false);
            mStopHandled = savedInstanceState.getBoolean("mStopHandled", false);
            mOnCloseSent = savedInstanceState.getBoolean("mOnCloseSent", false);
            mEventsSentOnDestroy = savedInstanceState.getBoolean("mEventsSentOnDestroy", false);

            Logger.D("MidaraVideoActivity::onCreate(), mPausedMilliSec: " + mPausedMilliSec);
            Logger.D("MidaraVideoActivity::onCreate(), mVideoCompleted: " + mVideoCompleted);
            Logger.D("MidaraVideoActivity::onCreate(), mClosingActivity: " + mClosingActivity);
            Logger.D("MidaraVideoActivity::onCreate(), mTouchHandled: " + mTouchHandled);
            Logger.D("MidaraVideoActivity::onCreate(), mStopHandled: " + mStopHandled);
            Logger.D("MidaraVideoActivity::onCreate(), mOnCloseSent: " + mOnCloseSent);
            Logger.D("MidaraVideoActivity::onCreate(), mEventsSentOnDestroy: " + mEventsSentOnDestroy);
        }

        mCloseButtonImage = (ImageView) findViewById(R.id.close_button_image);

        mVideoView = (VideoView) findViewById(R.id.midara_video_view);

        // An unfinished video is wired to this activity's listeners and loaded, and playback
        // starts in onPrepared. A finished one goes straight to the image screen without loading
        // the video.
        if (!mVideoCompleted) {
            mVideoView.setVideoURI(mVideoUri);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnErrorListener(this);
            mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                    // The loading indicator follows buffering; returning false marks the info
                    // event as not handled here.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            Logger.D("MidaraVideoActivity::onInfo(), MEDIA_INFO_BUFFERING_END");
                            MidaraVideoActivity.this.findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            Logger.D("MidaraVideoActivity::onInfo(), MEDIA_INFO_BUFFERING_START");
                            MidaraVideoActivity.this.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                            break;
                    }
                    return false;
                }
            });
        } else {
            View loadingIndicator = findViewById(R.id.loading_indicator);
            loadingIndicator.setVisibility(View.INVISIBLE);

            swapVideoVisibility();
        }
        // some video cant be closed, until it has finished
        if (mShowX != 0 && !mVideoCompleted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCloseButtonImage.setVisibility(View.GONE);
                }
            });
        }

        if (!mImageUri.toString().isEmpty()) {
            // location 0: download the image off the UI thread, otherwise load it directly
            if (mLocation == 0) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        bitmapFromUri = getBitmapFromURL(mImageUri.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mInterstitialView.setImageBitmap(bitmapFromUri);
                            }
                        });
                    }
                });
                thread.start();
            } else {
                // For other locations the URI is handed directly to the ImageView, which loads it
                // on the UI thread.
                mInterstitialView.setImageURI(mImageUri);
            }
        }

        setRequestedOrientation(mOrientation);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        Logger.D("MidaraVideoActivity::onPrepared()");

        findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);

        findViewById(R.id.video_counter).setVisibility(View.VISIBLE);

        // When resuming, playback and the counter start only after the seek completes, so the
        // counter starts from the saved point. For example, 30000 ms duration with 12400 ms saved
        // shows 17.
        if (mPausedMilliSec > 0) {
            mVideoView.seekTo(mPausedMilliSec);
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    int seconds = (mVideoView.getDuration() - mPausedMilliSec) / 1000;
                    Logger.D("MidaraVideoActivity::onSeekComplete(): position set to: " + seconds);
                    ((TextView) MidaraVideoActivity.this.findViewById(R.id.video_counter_text)).setText(String.valueOf(seconds));
                    mVideoCounterHandler.postDelayed(mVideoCounterRunnable, 1000);
                    mVideoView.start();
                }
            });
        } else if (mPausedMilliSec == 0) {
            mVideoView.start();
            ((TextView) MidaraVideoActivity.this.findViewById(R.id.video_counter_text)).setText(String.valueOf(mediaPlayer.getDuration() / 1000));
            mVideoCounterHandler.postDelayed(mVideoCounterRunnable, 1000);

            MidaraAds.onVideoStarted();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.D("MidaraVideoActivity::onCompletion()");

        // Set first so any later recreation goes to the image screen.
        mVideoCompleted = true;

        MidaraAds.onVideoFinished(true);
        mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);

        // With closeVideoAfterWatching set, the ad closes instead of showing the image screen.
        if (!mCloseVideoAfterWatching) {
            swapVideoVisibility();
        } else {
            stopActivity();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger.D("MidaraVideoActivity::onTouch(): mStopHandled: "
                + mStopHandled + ", mTouchHandled: " + mTouchHandled + ", event: " + event.getAction());

        // Only the image view has this listener. The first ACTION_DOWN sets mPerformAction and
        // closes, and sendEventsOnDestroy then turns that into onAction.
        if (mTouchHandled || event.getAction() != MotionEvent.ACTION_DOWN)
            return true;

        Logger.D("MidaraVideoActivity::onTouch()");
        mTouchHandled = true;

        mPerformAction = true;

        stopActivity();

        return true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger.D("MidaraVideoActivity::onError()");

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Logger.E("Unknown media error!");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Logger.E("Media server connection died!");
                break;
            default:
                Logger.E("Unrecognized error code - this should never happen!");
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Logger.E("Unsupported video format!");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Logger.E("Malformed video data error!");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Logger.E("IO media error!");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Logger.E("Time out media error!");
                break;
            default:
                Logger.E("Low level system error!");
        }

        // After onStop nothing is reported here. Otherwise error and close are reported and the
        // activity closes, and mOnCloseSent keeps sendEventsOnDestroy from sending onClose again.
        if (!mStopHandled) {
            MidaraAds.onVideoError();
            MidaraAds.onClose();
            stopActivity();
            mOnCloseSent = true;
        }

        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onResume() {
        Logger.D("MidaraVideoActivity::onResume()");

        super.onResume();

        // load whole state of the video again
        mPausedMilliSec = getIntent().getIntExtra("mPausedMilliSec", mPausedMilliSec);
        // Each getter falls back to the current field, so without extras stored by onPause the
        // values from onCreate or the bundle stay unchanged.
        mVideoCompleted = getIntent().getBooleanExtra("mVideoCompleted", mVideoCompleted);
        mClosingActivity = getIntent().getBooleanExtra("mClosingActivity", mClosingActivity);
        mTouchHandled = getIntent().getBooleanExtra("mTouchHandled", mTouchHandled);
        mStopHandled = getIntent().getBooleanExtra("mStopHandled", mStopHandled);
        mOnCloseSent = getIntent().getBooleanExtra("mOnCloseSent", mOnCloseSent);
        mEventsSentOnDestroy = getIntent().getBooleanExtra("mEventsSentOnDestroy", mEventsSentOnDestroy);

        Logger.D("MidaraVideoActivity::onResume(), mPausedMilliSec: " + mPausedMilliSec);
        Logger.D("MidaraVideoActivity::onResume(), mVideoCompleted: " + mVideoCompleted);
        Logger.D("MidaraVideoActivity::onResume(), mClosingActivity: " + mClosingActivity);
        Logger.D("MidaraVideoActivity::onResume(), mTouchHandled: " + mTouchHandled);
        Logger.D("MidaraVideoActivity::onResume(), mStopHandled: " + mStopHandled);
        Logger.D("MidaraVideoActivity::onResume(), mOnCloseSent: " + mOnCloseSent);
        Logger.D("MidaraVideoActivity::onResume(), mEventsSentOnDestroy: " + mEventsSentOnDestroy);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.D("MidaraVideoActivity::onWindowFocusChanged(): " + hasFocus);
        super.onWindowFocusChanged(hasFocus);


        // Losing focus pauses the video. Regaining it resumes playback only while the video view
        // is visible, so the image screen never restarts it.
        if (!hasFocus) {
            mVideoView.pause();

        } else {
            Logger.D("MidaraVideoActivity::onWindowFocusChanged():: mVideoView.Visibility: " + mVideoView.getVisibility());
            if (mVideoView.getVisibility() == View.VISIBLE)
                mVideoView.start();


        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!mStopHandled) {
            mStopHandled = true;

            Logger.D("MidaraVideoActivity::onStop()");
        }
    }

    @Override
    public void onPause() {
        Logger.D("MidaraVideoActivity::onPause(): finishing: " + isFinishing());
        super.onPause();

        // store the video position to start on again
        getIntent().putExtra("mPausedMilliSec", mVideoView.getCurrentPosition());

        // store current state
        getIntent().putExtra("mVideoCompleted", mVideoCompleted);
        getIntent().putExtra("mClosingActivity", mClosingActivity);
        getIntent().putExtra("mTouchHandled", mTouchHandled);
        getIntent().putExtra("mStopHandled", mStopHandled);
        getIntent().putExtra("mOnCloseSent", mOnCloseSent);
        getIntent().putExtra("mEventsSentOnDestroy", mEventsSentOnDestroy);

        // Sends close-time events only if the activity is finishing; a plain pause just saves
        // state to the intent.
        sendEventsOnDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.D("MidaraVideoActivity::onDestroy(): finishing: " + isFinishing());

        // Cancels the counter so no tick touches the views after destruction.
        mVideoCounterHandler.removeCallbacks(mVideoCounterRunnable);

        sendEventsOnDestroy();
    }

    private void sendEventsOnDestroy() {
        // Runs once for a finishing activity, from whichever of onPause or onDestroy comes first.
        // It sends onAction if the image was touched, then onClose unless onError already sent it.
        if (isFinishing() && !mEventsSentOnDestroy) {
            Logger.D("MidaraVideoActivity::sendEventsOnDestroy(): finishing: " + isFinishing());

            mEventsSentOnDestroy = true;

            if (mPerformAction) {
                Logger.D("MidaraVideoActivity::sendEventsOnDestroy() performing action!");
                MidaraAds.onAction();
            } else {
                Logger.D("MidaraVideoActivity::sendEventsOnDestroy() (no action)");
            }

            if (!mOnCloseSent) {
                MidaraAds.onClose();
                mOnCloseSent = true;
            }

            mPausedMilliSec = mVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onBackPressed() {
        Logger.D("MidaraVideoActivity::onBackPressed()");
    }

    @Override
    public void onSaveInstanceState(Bundle previousState) {
        super.onSaveInstanceState(previousState);

        Logger.D("MidaraVideoActivity::onSaveInstanceState()");

        // Same state that onPause writes to the intent, here for onCreate to read back from the
        // bundle after recreation.
        previousState.putInt("mPausedMilliSec", mVideoView.getCurrentPosition());
        previousState.putBoolean("mVideoCompleted", mVideoCompleted);
        previousState.putBoolean("mClosingActivity", mClosingActivity);
        previousState.putBoolean("mTouchHandled", mTouchHandled);
        previousState.putBoolean("mStopHandled", mStopHandled);
        previousState.putBoolean("mOnCloseSent", mOnCloseSent);
        previousState.putBoolean("mEventsSentOnDestroy", mEventsSentOnDestroy);
    }

}
