/*
 * Helpers for building and gating notifications: shaping large-icon bitmaps, deciding whether the
 * app is in the foreground, converting Bundle to JSON and Map to Bundle, building RemoteViews from
 * resources found by name, and handing out request ids kept in the same "hg_notifications_prefs"
 * file StorageUtils uses. createRemoteView calls getRoundedShape, which first squares the image
 * with cropBitmapToBlock and then masks it to a ringed circle. Only the exception overload of log
 * writes anything.
 */
package com.midara.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = "Utils";
	private static final boolean DEBUG = false;
	// Debug logging is disabled.
	public static void log(String tag) {
	}	
	public static void log(String tag, String msg) {
	}
	/**
	 * Writes to Log.e under "FCM_" plus the tag, with the exception's message and stack trace.
	 */
	public static void log(String tag, Exception e) {
		Log.e("FCM_" + tag, e.getMessage(), e);
	}
	public static String getApplicationName(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final CharSequence applicationName = packageManager
				.getApplicationLabel(context.getApplicationInfo());
		// The label comes from the application info; a null label yields null.
		return (applicationName != null) ? applicationName.toString() : null;
	}
	/**
	 * Draws the application icon into a new ARGB bitmap sized to the system
	 * large-notification-icon dimensions, which getDimension gives in pixels as floats and the
	 * casts truncate.
	 */
	public static Bitmap getPackageIcon(Context context) {
		Drawable d = null;
		try {
			d = context.getPackageManager().getApplicationIcon(context.getPackageName());
		} catch (PackageManager.NameNotFoundException e1) {
		}
        Resources resources = context.getResources();
        int h = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int w = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bmp;
	}
	/**
	 * Fits icon into the large-icon box keeping its aspect ratio, then stamps the app icon at 20%
	 * size in the bottom-right corner. Example with a 64x64 box and a 200x100 icon: width wins, so
	 * it scales to 64 by 100*64/200 = 32. Returns null when the package's icon can't be found.
	 */
	public static Bitmap getScaledAsNotificationIcon(Context context, Bitmap icon) {
        Resources resources = context.getResources();
        int h = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int w = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        int src_h = icon.getHeight();
        int src_w = icon.getWidth();
        Bitmap scaledIcon = null;
        if (src_w > src_h){
        	scaledIcon = Bitmap.createScaledBitmap(icon, w, src_h*w/src_w, true);
        }else {
        	scaledIcon = Bitmap.createScaledBitmap(icon, src_w*h/src_h, h, true);
        }
        int scaledH = scaledIcon.getHeight();
        int scaledW = scaledIcon.getWidth();
        Drawable d =  null;
		try {
			d = context.getPackageManager().getApplicationIcon(context.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		Bitmap tmp = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888);
		// The overlay badge is 20% of the target size and is drawn in the bottom-right corner; the
		// app icon is rendered first, so any drawable, adaptive ones too, will do.
		Bitmap smallIcon = Bitmap.createScaledBitmap(getPackageIcon(context), (int)(w*0.2f), (int)(h*0.2f), false);
        Canvas canvas = new Canvas(tmp);
        canvas.drawBitmap(scaledIcon, new Matrix(), null);
        // Badge side is (int)(64*0.2f) = 12 in the example, so it is drawn at (64-12, 32-12) =
        // (52, 20), flush with the bottom-right corner.
        canvas.drawBitmap(smallIcon, scaledW-smallIcon.getWidth(), scaledH-smallIcon.getHeight(), null);
		return tmp;
	}
	/**
	 * Crops to a centered square, scales to two pixels more than asked on each axis, paints it
	 * through a clamped BitmapShader as a circle whose radius is half the shorter side, then adds
	 * a white two-pixel ring. Example: 48x48 becomes 50x50, radius 25.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int scaledWidth, int scaledHeight) {
		Bitmap bmp = cropBitmapToBlock(scaleBitmapImage);
		scaledWidth+=2;
		scaledHeight+=2;
		bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
		Bitmap output = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		final float radius = (scaledWidth > scaledHeight)?scaledHeight/2f:scaledWidth/2f;
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setShader(shader);
		Canvas canvas = new Canvas(output);
		canvas.drawCircle(scaledWidth/2, scaledHeight/2, radius, paint);
		paint.setShader(null);
		float factor = 2f;
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xffffffff);
		paint.setStrokeWidth(factor);
		// The ring's radius is reduced by half the stroke width so the stroke, centred on the
		// path, ends at the circle's edge: radius 24 with stroke 2 covers 23 to 25.
		canvas.drawCircle(scaledWidth/2, scaledHeight/2, radius-factor/2f, paint);
		return output;
	}
	/**
	 * Returns the centered square whose side is the shorter dimension. Example 200x100: x offset
	 * 200/2 - 100/2 = 50, giving a 100x100 region from (50, 0).
	 */
	public static Bitmap cropBitmapToBlock(Bitmap bmp) {
		if (bmp.getWidth() >= bmp.getHeight()){
			bmp = Bitmap.createBitmap(
					bmp, 
					bmp.getWidth()/2 - bmp.getHeight()/2,
					0, 
					bmp.getHeight(), 
					bmp.getHeight()
					);
		}else{
			bmp = Bitmap.createBitmap(
					bmp, 
					0, 
					bmp.getHeight()/2 - bmp.getWidth()/2,
					bmp.getWidth(), 
					bmp.getWidth() 
					);
		}
		return bmp;
	}
	
	/**
	 * Returns false for a null context. First checks whether the top activity of the most recent
	 * task belongs to this package; if the top task belongs to another package, it falls back to
	 * scanning running processes for one with foreground importance and a name matching the
	 * package, ignoring case. A null top activity returns false at once without the process scan,
	 * and exceptions in either step are logged and end that step.
	 */
	public static boolean checkIfAppIsrunning(final Context context) {
		if (context != null) {
			final String packageName = context.getPackageName();
			Utils.log(TAG, "checkIfAppIsrunning " + packageName);
			try{
				final ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				final List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager
						.getRunningTasks(1);
				if (runningTaskInfoList != null) {
					final ComponentName componentName = runningTaskInfoList.get(0).topActivity;
					if (componentName != null) {
						final String topActivity = componentName.getPackageName();
						
						if (topActivity.equalsIgnoreCase(packageName)) {
							Utils.log(TAG, "App in foregorund");
							return true;
						} 
					} else {
						return false;
					}
				}
			}catch(Exception e){
				Utils.log(TAG, e);
			}
			try{
				final ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
						.getRunningAppProcesses();
				for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
					if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& processInfo.processName
							.equalsIgnoreCase(packageName)) {
						
						Utils.log(TAG, "App in foregorund");
						return true;
					}
				}
			}catch(Exception e){
				Utils.log(TAG, e);
			}
		}

		return false;
	}
	
	/**
	 * Returns the JSON text of the bundle, or "" when the converter gives null or throws
	 * JSONException.
	 */
	public static String convertData(Bundle data) {
		try {
			JSONObject json = BundleJSONConverter.convertToJSON(data);
			if (json != null) {
				String jsonData = json.toString();
				Utils.log(TAG, "notification json data is :" + jsonData);
				return jsonData;
			}
		} catch (JSONException e) {
			Utils.log(TAG, e);
		}
		return "";
	}

	/**
	 * Resolves resources by name from layoutPrefix: layout "<prefix>_notification" and view ids
	 * "<prefix>_notification_icon", "_title" and "_message". getIdentifier returns 0 when a name
	 * is absent, so a missing layout makes the method return null.
	 */
	public static RemoteViews createRemoteView(Context context, String layoutPrefix, String title, String message, Bitmap largeIcon) {
		Resources resources = context.getResources();
		int layoutId = resources.getIdentifier(layoutPrefix + "_notification", "layout", context.getPackageName());
        if (layoutId != 0){
            int iconViewId = resources.getIdentifier(layoutPrefix+"_notification_icon", "id", context.getPackageName());;
            int titleViewId = resources.getIdentifier(layoutPrefix+"_notification_title", "id", context.getPackageName());
            int msgViewId = resources.getIdentifier(layoutPrefix+"_notification_message", "id", context.getPackageName());
	    	RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
	    	if (largeIcon != null){
		    	// The icon size starts at 75% of the system large-icon size and is replaced by the
		    	// app icon's minimum size when that lookup succeeds.
		    	int w = (int) (resources.getDimension(android.R.dimen.notification_large_icon_width)*0.75f);
		    	int h = (int) (resources.getDimension(android.R.dimen.notification_large_icon_height)*0.75f);
		    	try {
		    		Drawable drawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
		    		w = drawable.getMinimumWidth();
		    		h = drawable.getMinimumHeight();
		    	} catch (Exception e) {
		    	}
	            rv.setImageViewBitmap(iconViewId, getRoundedShape(largeIcon ,w ,h) );
	    	}else{
                // Without a large icon, the drawable named "icon" is shown instead.
                rv.setImageViewResource(iconViewId, resources.getIdentifier("icon", "drawable", context.getPackageName()));
	    	}
		    rv.setTextViewText(titleViewId, title);
            rv.setTextViewText(msgViewId, message);
            // Background and right-hand icon drawables are optional and are set only when the app
            // defines them, into views named from the same prefix.
            int notification_bg = resources.getIdentifier("notification_bg", "drawable", context.getPackageName());
            if (notification_bg != 0) {
                int notification_bg_id = resources.getIdentifier(layoutPrefix+"_notification_bg", "id", context.getPackageName());
                rv.setImageViewResource(notification_bg_id, notification_bg);
            }
            int notification_right_icon = resources.getIdentifier("notification_right_icon", "drawable", context.getPackageName());
            if (notification_right_icon != 0) {
                int notification_right_icon_id = resources.getIdentifier(layoutPrefix+"_notification_right_icon", "id", context.getPackageName());
                rv.setImageViewResource(notification_right_icon_id, notification_right_icon);
            }
	    	return rv;
        }else {
        	return null;
        }
	}

    /**
     * Reads the last id, adds one and saves it, so the first call returns 1. On reaching
     * Integer.MAX_VALUE the value wraps to 0 instead, so ids run 1 to MAX_VALUE-1, then 0, 1 and
     * onward.
     */
    public static int getNextPendingIntentId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("hg_notifications_prefs",
                Context.MODE_PRIVATE);
        int pendingIntentId = prefs.getInt("hgLastPendingIntentId", 0);
        pendingIntentId = pendingIntentId + 1;
        if (pendingIntentId == Integer.MAX_VALUE) {
            pendingIntentId = 0;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("hgLastPendingIntentId", pendingIntentId);
        editor.commit();
        return pendingIntentId;
    }

    public static Bundle mapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // instanceof is false for null, so entries with null values are left out of the
            // bundle.
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }
    
}
