package com.midara.hads;

/**
 * Ad event callbacks. MidaraAds forwards every one of them except onError.
 */
public interface MidaraAdsListener {
    void onVideoStarted();
    void onVideoFinished(boolean isVideoAd);
    void onVideoError();
    void onBannerShown();
    void onAction();
    void onClose();
    void onError();
}
