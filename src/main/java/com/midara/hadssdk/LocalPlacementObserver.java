/*
 * Turns ad listener events into HadsSDK native callbacks and tags each one with the placement that
 * showVideo recorded last. Video errors and general errors both report a failure, an action
 * reports the video as opened, and banner events are ignored.
 */
package com.midara.hadssdk;

import com.midara.hads.MidaraAdsListener;

class LocalPlacementObserver implements MidaraAdsListener {
	@Override
	public void onVideoStarted() {
		HadsSDK.onHadsSDKVideoStarted(HadsSDK.getCurrentPlacement());
	}

	@Override
	public void onVideoFinished(boolean isRewarded) {
		HadsSDK.onHadsSDKVideoCompleted(HadsSDK.getCurrentPlacement(), isRewarded);
	}

	@Override
	public void onBannerShown() {
	}

	@Override
	public void onVideoError() {
		HadsSDK.onHadsSDKVideoFailed(HadsSDK.getCurrentPlacement());
	}

	@Override
	public void onError() {
		HadsSDK.onHadsSDKVideoFailed(HadsSDK.getCurrentPlacement());
	}

	@Override
	public void onAction() {
		HadsSDK.onHadsSDKVideoOpened(HadsSDK.getCurrentPlacement());
	}

	@Override
	public void onClose() {
		HadsSDK.onHadsSDKVideoClosed(HadsSDK.getCurrentPlacement());
	}
}
