/*
 * Wraps the Play in-app review flow in two steps. requestReview starts fetching a ReviewInfo in
 * the background and returns true as soon as the request is sent. launchReview shows the review
 * only once that fetch has succeeded, and returns false until then. Each requestReview call
 * replaces the stored manager.
 */
package com.midara.rate_us;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class AndroidRateUs {
	private static ReviewManager sManager;
	private static ReviewInfo sReviewInfo;

	public static boolean requestReview() {
		if (null==ClawActivityCommon.mActivity) {
			return false;
		}

		sManager = ReviewManagerFactory.create(ClawActivityCommon.mActivity.getApplicationContext());
        Task<ReviewInfo> request = sManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
			@Override
			public void onComplete(Task<ReviewInfo> task) {
				if (task.isSuccessful()) {
					sReviewInfo = task.getResult();
				}
			}
		});
		return true;
	}

	public static boolean launchReview() {
		if (null == sReviewInfo) {
			return false;
		}
        sManager.launchReviewFlow(ClawActivityCommon.mActivity, sReviewInfo);
		return true;
	}
}
