package com.Nornetia.Android;

import android.content.Intent;

/**
 * Receives the activity results that ClawActivity does not handle itself.
 */
public interface ClawActivityListener
{
	/**
	 * Arguments arrive as the activity received them; data may be null.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
