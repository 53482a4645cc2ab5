/*
 * Implements Braze's image loader on top of Glide. The two render methods load straight into the
 * given ImageView, and the two bitmap getters wait for a decoded bitmap. Every request applies the
 * shared mRequestOptions, which setOffline switches to cache-only and back.
 */
package com.midara.braze;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.braze.enums.BrazeViewBounds;
import com.braze.images.IBrazeImageLoader;
import com.braze.models.cards.Card;
import com.braze.models.inappmessage.IInAppMessage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * Braze's image loader backed by Glide. The bitmap getters block, so they are called off the UI
 * thread (the notification factory does); while offline, images come only from Glide's cache.
 */
public class GlideBrazeImageLoader implements IBrazeImageLoader {
    private static final String TAG = "GlideBrazeImageLoader";

    /**
     * Every request reads this field when it is built, so a setOffline call affects only loads
     * started after it.
     */
    private RequestOptions mRequestOptions = new RequestOptions();

    @Override
    public void renderUrlIntoInAppMessageView(Context context, IInAppMessage inAppMessage, String imageUrl, ImageView imageView, BrazeViewBounds viewBounds) {
        // The message and the bounds are not used; Glide sizes the image to the ImageView.
        renderUrlIntoView(context, imageUrl, imageView);
    }

    @Override
    public void renderUrlIntoCardView(Context context, Card card, String imageUrl, ImageView imageView, BrazeViewBounds viewBounds) {
        renderUrlIntoView(context, imageUrl, imageView);
    }

    @Override
    public Bitmap getPushBitmapFromUrl(Context context, Bundle extras, String imageUrl, BrazeViewBounds viewBounds) {
        return getBitmapFromUrl(context, imageUrl);
    }

    @Override
    public Bitmap getInAppMessageBitmapFromUrl(Context context, IInAppMessage inAppMessage, String imageUrl, BrazeViewBounds viewBounds) {
        return getBitmapFromUrl(context, imageUrl);
    }

    @Override
    public void setOffline(boolean isOffline) {
        mRequestOptions = mRequestOptions.onlyRetrieveFromCache(isOffline);
    }

    private void renderUrlIntoView(Context context, String imageUrl, ImageView imageView) {
        Glide.with(context).load(imageUrl).apply(mRequestOptions).into(imageView);
    }

    private Bitmap getBitmapFromUrl(Context context, String imageUrl) {
        try {
            // get() waits with no timeout. Any failure, including an uncached image while offline,
            // is logged and turned into null, so callers must accept a null bitmap.
            return Glide.with(context).asBitmap().apply(mRequestOptions).load(imageUrl).submit().get();
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve bitmap at url: " + imageUrl, e);
            return null;
        }
    }
}
