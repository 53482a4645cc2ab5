/*
 * One activity with a single VideoView as its content; both listeners end it with finish, so the
 * caller gets a result either way.
 */
package com.Nornetia.Android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays the intent's data URI full screen and finishes when playback completes or fails, so that
 * ClawActivity.onActivityResult gets ChildActivity.VIDEO_VIEW.
 */
public class ClawVideoView extends Activity
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The title feature must be requested before setContentView, and Android enforces this
		// with an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		VideoView video = new VideoView(this);
		setContentView(video);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error as handled, so the completion listener does not
				// also call finish.
				return true;
			}
		});
		video.setVideoURI(getIntent().getData());
		video.start();
	}
}
