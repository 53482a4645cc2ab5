/*
 * Banner-specific callbacks, each naming the view concerned, on top of the ad events.
 */
package com.midara.hads;

import android.view.View;

public interface MidaraBannerListener extends MidaraAdsListener
{
    void adViewDidLoad(View view);
    void adViewDidFailWithError(View view, int error);
    void adViewStopShowingWithReason(View view, int reason);
}
