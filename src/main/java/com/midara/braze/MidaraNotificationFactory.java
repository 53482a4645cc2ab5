/*
 * Builds push notifications with custom image layouts from URLs in the Braze extras, starting from
 * the builder Braze populates by default. While the activity is in the foreground, no notification
 * is built. Otherwise up to three bitmaps are fetched through the Braze image loader. If a
 * collapsed or expanded background arrives, RemoteViews layouts looked up by resource name are
 * filled with it. The collapsed view can also show the title and message in colors that
 * getFontColors derives from its background.
 */
package com.midara.braze;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.braze.Braze;
import com.braze.IBrazeNotificationFactory;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.images.IBrazeImageLoader;
import com.braze.models.push.BrazeNotificationPayload;
import com.braze.push.BrazeNotificationFactory;
import com.braze.push.support.HtmlUtils;
import com.braze.support.StringUtils;
import com.google.android.gms.security.ProviderInstaller;

public class MidaraNotificationFactory implements IBrazeNotificationFactory {
    /**
     * Returns null for a null bundle, a missing key or a blank value, so callers need to test only
     * for null.
     */
    private static String getNonBlankStringFromBundle(Bundle bundle, String key) {
        if (bundle != null) {
            String string = bundle.getString(key, null);
            if (!StringUtils.isNullOrBlank(string)) {
                return string;
            }
        }
        return null;
    }

    private static int[] getFontColors(Bitmap bitmap) {
        // Scaling to one pixel with filtering blends the whole image into a single color, and the
        // temporary bitmap is recycled right away.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        int color = smallBitmap.getPixel(0, 0);
        smallBitmap.recycle();

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Perceived luminance in 0..255. For example, (200, 100, 50) gives 59.8 + 58.7 + 5.7,
        // which truncates to 124 and counts as dark.
        final int lum = (int) (red * 0.299 + green * 0.587 + blue * 0.114);

        int contrastingColor = Color.rgb(255 - red, 255 - green, 255 - blue);

        int ret[] = new int[2];
        float hsv[] = new float[3];
        Color.colorToHSV(contrastingColor, hsv);
        // The inverted color keeps only its hue, and the saturation is fixed low. A dark
        // background such as lum 124 gets brightness 0.9 for the title and 0.8 for the message; a
        // light one gets 0.1 and 0.2.
        hsv[1] = 0.2f;
        hsv[2] = lum > 127 ? 0.1f : 0.9f;
        ret[0] = Color.HSVToColor(hsv);

        hsv[2] = lum > 127 ? 0.2f : 0.8f;
        ret[1] =  Color.HSVToColor(hsv);

        return ret;
    }

    private int getResourceId(Context context, String resourceDirectory, String resourceName) {
        // getIdentifier returns 0 when the app package has no resource of that name and type.
        return context.getResources().getIdentifier(resourceName, resourceDirectory, context.getPackageName());
    }

    @Override
    public Notification createNotification(final BrazeNotificationPayload payload) {
        if (BrazeBridge.sIsActivityInForegorund)
        {
            return null;
        }
        final BrazeConfigurationProvider configurationProvider = payload.getConfigurationProvider();
        final Context context = payload.getContext();
        final Bundle notificationExtras = payload.getNotificationExtras();
        final Bundle brazeExtras = payload.getBrazeExtras();

        final String displayText = getNonBlankStringFromBundle(brazeExtras, "hgNotificationDisplayText");
        final String smallBgUrl = getNonBlankStringFromBundle(brazeExtras, "hgNotificationSmallBgUrl");
        final String smallDecoUrl = getNonBlankStringFromBundle(brazeExtras, "hgNotificationSmallDecoUrl");
        final String bigBgUrl = getNonBlankStringFromBundle(brazeExtras, "hgNotificationBigBgUrl");
        // Text is shown only for the exact, case-sensitive value "true".
        final boolean shouldDisplayText = (displayText != null) && displayText.equals("true");

        IBrazeImageLoader imageLoaderInterface = Braze.getInstance(context).getImageLoader();

        try
        {
            // Runs before the image downloads, and any failure is swallowed so the downloads are
            // still attempted.
            ProviderInstaller.installIfNeeded(context);
        }
        catch(Exception e)
        {
        }
        final Bitmap bgCollapsed = ((smallBgUrl != null) ? imageLoaderInterface.getPushBitmapFromUrl(context, null, smallBgUrl, null) : null);
        final Bitmap contentCollapsed = ((smallDecoUrl != null) ? imageLoaderInterface.getPushBitmapFromUrl(context, null, smallDecoUrl, null) : null);
        final Bitmap bgExpanded = ((bigBgUrl != null) ? imageLoaderInterface.getPushBitmapFromUrl(context, null, bigBgUrl, null) : null);

        NotificationCompat.Builder notificationBuilder = BrazeNotificationFactory.getInstance().populateNotificationBuilder(configurationProvider, context, notificationExtras, brazeExtras);

        if ((bgCollapsed != null) || (bgExpanded != null))
        {
            // Clears whatever style populateNotificationBuilder set, but only when a custom view
            // will replace the default content.
            notificationBuilder.setStyle(null);
        }

        if (bgCollapsed != null)
        {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), getResourceId(context, "layout", "braze_notification_collapsed"));
            contentView.setImageViewBitmap(getResourceId(context, "id", "braze_notification_bg"), bgCollapsed);
            contentView.setImageViewResource(getResourceId(context, "id", "braze_notification_icon"), getResourceId(context, "drawable", "icon"));
            if (contentCollapsed != null)
            {
                contentView.setImageViewBitmap(getResourceId(context, "id", "braze_notification_content"), contentCollapsed);
            }
            if (shouldDisplayText)
            {
                contentView.setViewVisibility(getResourceId(context, "id", "braze_notification_texts"), View.VISIBLE);

                // The colors come from the collapsed background, and the title takes the
                // higher-contrast shade in fontColors[0].
                int[] fontColors = getFontColors(bgCollapsed);
                contentView.setTextColor(getResourceId(context, "id", "braze_notification_title"), fontColors[0]);
                // The title and message are read from the notification extras under keys "t" and
                // "a", and are rendered as HTML when the configuration enables it.
                contentView.setTextViewText(getResourceId(context, "id", "braze_notification_title"), HtmlUtils.getHtmlSpannedTextIfEnabled(notificationExtras.getString("t"), configurationProvider));
                contentView.setTextColor(getResourceId(context, "id", "braze_notification_message"), fontColors[1]);
                contentView.setTextViewText(getResourceId(context, "id", "braze_notification_message"), HtmlUtils.getHtmlSpannedTextIfEnabled(notificationExtras.getString("a"), configurationProvider));
            }
            notificationBuilder.setCustomContentView(contentView);
        }
        if (bgExpanded != null)
        {
            // The expanded view gets only the background and the icon, with no text or decoration,
            // and it is set even when there is no collapsed view.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), getResourceId(context, "layout", "braze_notification_expanded"));
            contentView.setImageViewBitmap(getResourceId(context, "id", "braze_notification_bg"), bgExpanded);
            contentView.setImageViewResource(getResourceId(context, "id", "braze_notification_icon"), getResourceId(context, "drawable", "icon"));
            notificationBuilder.setCustomBigContentView(contentView);
        }
        return notificationBuilder.build();
    }
}
