/*
 * Robolectric tests for the ad layer: a full-screen image ad, a video ad, the placement SDK and an
 * in-layout banner view. They drive these through a real ClawActivity and check the results
 * through the native calls recorded by the Engine stub. Each test starts from a freshly built game
 * activity, a cleared Engine and a fresh ad interface. It then plays the engine's side by calling
 * the static entry points and the Android side by firing listeners, touches and lifecycle steps by
 * hand.
 */
package com.midara.hads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idleUntil;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.Nornetia.Android.ClawActivity;
import com.midara.hads_controller.AndroidBannerController;
import com.midara.hads_controller.HadsAndroidInterface;
import com.midara.hads_interface.MidaraAdsInterface;
import com.midara.hadssdk.HadsSDK;
import enginestub.Engine;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HadsTest {
    private ClawActivity game;

    @Before
    public void start() {
        // The activity is built and fully set up before the Engine is cleared, so calls made while
        // the game starts are not seen by the tests.
        game = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // The reset comes before init, so the nativeInitStorage call that the first test reads is
        // the one made by init.
        Engine.reset();
        MidaraAdsInterface.init(game);
    }

    /**
     * Sends a single ACTION_DOWN at (1, 1) with no ACTION_UP. The image test therefore expects the
     * ad to react to the down event alone, not to a complete click.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void imageAdShowsReportsTapAsActionThenCloseAndIgnoresBack() throws Exception {
        assertEquals(game.getFilesDir().getAbsolutePath(), Engine.last("nativeInitStorage")[0]);
        try (LocalServer server = new LocalServer().serve("/ad.png", "image bytes")) {
            MidaraAdsInterface.showBanner(server.url("/ad.png"), 0, 0);
            // showBanner is expected to start the interstitial for a result, with the image URL as
            // the intent data, and the test builds that activity itself from this intent.
            Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
            assertEquals(MidaraInterstitialActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(server.url("/ad.png"), started.getDataString());

            ActivityController<MidaraInterstitialActivity> ad = Robolectric.buildActivity(MidaraInterstitialActivity.class, started).setup();
            // Waits until the local server has been asked for the image, which means the download
            // has started; the shown callback and the shown broadcast are checked only after that.
            idleUntil(() -> !server.requests.isEmpty());
            assertNotNull(Engine.last("nativeBannerShown"));
            assertTrue(shadowOf(game.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.midara.hads.interstitial.shown".equals(i.getAction())));

            // Back must not close an image ad, so the activity is still not finishing afterwards.
            ad.get().onBackPressed();
            assertFalse(ad.get().isFinishing());
            // Asks Android to finish the ad by its request code; Robolectric does not act on that request.
            MidaraAdsInterface.closeActivePlacement();

            // The tap on the image is expected to report an action and also finish the ad.
            touch(ad.get().findViewById(R.id.midara_banner_img));
            assertTrue(ad.get().isFinishing());
            // The event list is read only after the activity is paused.
            ad.pause();
            assertEquals(Arrays.asList("nativeOnAction", "nativeOnClose"), adEvents());
        }
    }

    /**
     * Reports which of five engine callbacks were called at least once, in the fixed order of this
     * array rather than the order of the calls. A callback made twice still appears once, which is
     * why the error test counts nativeOnClose separately.
     */
    private static List<String> adEvents() {
        List<String> events = new ArrayList<>();
        for (String name : new String[] {"nativeVideoStarted", "nativeVideoFinished", "nativeVideoError", "nativeOnAction", "nativeOnClose"})
            if (!Engine.calls(name).isEmpty()) events.add(name);
        return events;
    }

    /** Starts the video ad as the engine does and lets the player prepare a 30 s video. */
    private ActivityController<MidaraVideoActivity> playVideo(int closeAfterWatching, int showX) throws Exception {
        // Only the first and third values of the option array come from the parameters; the second
        // and fourth are fixed for every video test.
        MidaraAdsInterface.playVideo("http://127.0.0.1/ad.mp4", "", 0, 0, new int[] {closeAfterWatching, 1, showX, 0});
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MidaraVideoActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MidaraVideoActivity> ad = Robolectric.buildActivity(MidaraVideoActivity.class, started).setup();
        VideoView video = ad.get().findViewById(R.id.midara_video_view);
        // The shadow VideoView has no real media, so the 30 s duration is set by hand for the
        // countdown to work from.
        shadowOf(video).setDuration(30000);
        // The shadow player can only be set up and prepared for a data source with registered
        // media info, here 30000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad");
        player.prepare();
        // The prepared listener is fired by hand with the prepared player; this is what starts the
        // ad and leads to nativeVideoStarted.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        return ad;
    }

    @Test
    public void videoAdReportsStartCompletionAndShowsTheEndImage() throws Exception {
        ActivityController<MidaraVideoActivity> ad = playVideo(0, 0);
        assertNotNull(Engine.last("nativeVideoStarted"));
        VideoView video = ad.get().findViewById(R.id.midara_video_view);
        video.stopPlayback(); // the player stops at the end of the video
        // The completion listener gets null for the player, so the activity must not use that
        // argument.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // A video watched to its end reports finished with true.
        assertArrayEquals(new Object[] {true}, Engine.last("nativeVideoFinished"));
        // After the end the interstitial end image and the close button are both shown.
        assertEquals(View.VISIBLE, ad.get().findViewById(R.id.interstitial).getVisibility());
        assertEquals(View.VISIBLE, ad.get().findViewById(R.id.close_button_image).getVisibility());
        ad.get().findViewById(R.id.close_button_image).performClick();
        assertTrue(ad.get().isFinishing());
        ad.pause();
        assertEquals(Arrays.asList("nativeVideoStarted", "nativeVideoFinished", "nativeOnClose"), adEvents());

        // The browser link is expected to start an activity from the game with the URL as its
        // data.
        MidaraAdsInterface.openLinkInBrowser("https://example.com/offer");
        assertEquals("https://example.com/offer", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void theEndOfTheVideoKeepsTheCloseButtonOnRecreationOrClosesTheAd() throws Exception {
        ActivityController<MidaraVideoActivity> ad = playVideo(0, 3);
        VideoView video = ad.get().findViewById(R.id.midara_video_view);
        video.stopPlayback();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Recreating the activity after the end must keep the close button visible instead of
        // starting over with it hidden.
        ad.recreate();
        assertEquals(View.VISIBLE, ad.get().findViewById(R.id.close_button_image).getVisibility());
        // The first activity is taken through its full lifecycle before a second video ad is
        // started.
        ad.pause().stop().destroy();

        // A first option of 1 makes the ad finish on its own as soon as the video completes.
        ActivityController<MidaraVideoActivity> closing = playVideo(1, 3);
        VideoView watched = closing.get().findViewById(R.id.midara_video_view);
        watched.stopPlayback();
        shadowOf(watched).getOnCompletionListener().onCompletion(null);
        assertTrue("closeVideoAfterWatching closes the ad", closing.get().isFinishing());
    }

    @Test
    public void closingEarlyShowsTheCounterAndCloseButtonAfterShowXSeconds() throws Exception {
        // With a showX of 3 the close button starts hidden.
        ActivityController<MidaraVideoActivity> ad = playVideo(0, 3);
        View close = ad.get().findViewById(R.id.close_button_image);
        assertEquals(View.GONE, close.getVisibility());
        VideoView video = ad.get().findViewById(R.id.midara_video_view);
        // Moving the shadow position to 3000 ms and letting the main looper run for a second fires
        // the activity's timer. Remaining time is 30000 − 3000 = 27000 ms, shown as "27", and 3 s
        // have passed, so the close button appears.
        video.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("27", ((TextView) ad.get().findViewById(R.id.video_counter_text)).getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());

        // Closing before the end reports finished with false and shows the end image rather than
        // closing the activity.
        close.performClick();
        assertArrayEquals(new Object[] {false}, Engine.last("nativeVideoFinished"));
        assertEquals(View.VISIBLE, ad.get().findViewById(R.id.interstitial).getVisibility());
    }

    @Test
    public void playerErrorReportsErrorThenClose() throws Exception {
        ActivityController<MidaraVideoActivity> ad = playVideo(0, 0);
        VideoView video = ad.get().findViewById(R.id.midara_video_view);
        // A player error is expected to finish the ad and report an error, then a close.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();
        assertEquals(Arrays.asList("nativeVideoStarted", "nativeVideoError", "nativeOnClose"), adEvents());
        // The close must be reported exactly once across pause, stop and destroy; adEvents alone
        // would not notice a duplicate.
        assertEquals(1, Engine.calls("nativeOnClose").size());
    }

    @Test
    public void placementSdkReportsEachEngineEventForTheShownPlacement() {
        // The three IDs are passed on to the engine's setConfig in the same order, and completion
        // of init is reported as well.
        HadsSDK.initialize("app", "banner_placement", "reward_placement");
        assertArrayEquals(new Object[] {"app", "banner_placement", "reward_placement"}, Engine.last("setConfig"));
        assertNotNull(Engine.last("onHadsSDKInitComplete"));
        assertTrue(HadsSDK.canShowVideo());

        // The placement name is sent to the engine. The generic callbacks that follow are each
        // turned into an onHadsSDK event carrying that name; onAction becomes VideoOpened and
        // onClose becomes VideoClosed.
        HadsSDK.showVideo("reward_video");
        assertEquals("reward_video", Engine.last("nativeShowPlacement")[0]);
        HadsAndroidInterface.onVideoStarted();
        HadsAndroidInterface.onVideoFinished(true);
        HadsAndroidInterface.onAction();
        HadsAndroidInterface.onClose();
        assertArrayEquals(new Object[] {"reward_video"}, Engine.last("onHadsSDKVideoStarted"));
        assertArrayEquals(new Object[] {"reward_video", true}, Engine.last("onHadsSDKVideoCompleted"));
        assertArrayEquals(new Object[] {"reward_video"}, Engine.last("onHadsSDKVideoOpened"));
        assertArrayEquals(new Object[] {"reward_video"}, Engine.last("onHadsSDKVideoClosed"));

        HadsSDK.showVideo("interstitial");
        // After a new placement is shown, an error is reported as failed for the new name, not the
        // old one.
        HadsAndroidInterface.onError();
        assertArrayEquals(new Object[] {"interstitial"}, Engine.last("onHadsSDKVideoFailed"));

        // For a placement named refused the test expects no new started event, so the count stays
        // at the one from reward_video.
        HadsSDK.showVideo("refused");
        HadsAndroidInterface.onVideoStarted();
        assertEquals(1, Engine.calls("onHadsSDKVideoStarted").size());
    }

    /**
     * Records the banner callbacks the test checks as short strings in arrival order; the video
     * and close callbacks are left empty.
     */
    static class Delegate implements MidaraBannerListener {
        final List<String> events = new ArrayList<>();
        public void adViewDidLoad(View view) { events.add("load"); }
        public void adViewDidFailWithError(View view, int error) { events.add("fail " + error); }
        public void adViewStopShowingWithReason(View view, int reason) { events.add("stop " + reason); }
        public void onVideoStarted() {}
        public void onVideoFinished(boolean isVideoAd) {}
        public void onVideoError() {}
        public void onBannerShown() { events.add("shown"); }
        public void onAction() { events.add("action"); }
        public void onClose() {}
        public void onError() {}
    }

    @Test
    public void bannerViewRegistersShowsTheEnginesImageAndReportsToItsDelegate() throws Exception {
        // Creating the layout registers it with the engine; the key from that call is the handle
        // that every controller call below uses.
        MidaraBannerLayout banner = new MidaraBannerLayout(game, BannerType.BANNER_TYPE);
        String key = (String) Engine.last("nativeAddBannerController")[0];
        Delegate delegate = new Delegate();
        banner.setDelegate(delegate);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(banner);
        shadowOf(Looper.getMainLooper()).idle();

        try (LocalServer server = new LocalServer().serve("/banner.png", "image bytes")) {
            // The server has no file at this path. After 300 ms and a looper run, the failed
            // download must not have reported the banner as shown.
            AndroidBannerController.showBanner(key, server.url("/missing.png"), 0);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("a failed download is not shown", Engine.calls("banner.nativeBannerShown").isEmpty());
            // loadAd forwards the banner's own key together with the URL to the engine.
            banner.loadAd(server.url("/banner.png"));
            assertArrayEquals(new Object[] {key, server.url("/banner.png")}, Engine.last("banner.nativeLoadAd"));
            AndroidBannerController.showBanner(key, server.url("/banner.png"), 0);
            // The image downloads off the main thread, so the test waits until the shown call
            // arrives.
            idleUntil(() -> !Engine.calls("banner.nativeBannerShown").isEmpty());
        }
        assertArrayEquals(new Object[] {key}, Engine.last("banner.nativeBannerShown"));
        banner.performClick();
        assertArrayEquals(new Object[] {key}, Engine.last("banner.nativeOnAction"));
        // These static controller calls find the banner by its key. The delegate must see them
        // after the shown and action events, in the order they were made.
        AndroidBannerController.adViewDidLoad(key);
        AndroidBannerController.adViewDidFailWithError(key, 3);
        AndroidBannerController.adViewStopShowingWithReason(key, 4);
        assertEquals(Arrays.asList("shown", "action", "load", "fail 3", "stop 4"), delegate.events);

        // Hiding the view reports the key and false to the engine.
        banner.setVisibility(View.INVISIBLE);
        assertArrayEquals(new Object[] {key, false}, Engine.last("banner.nativeVisibilityChanged"));
        ((ViewGroup) banner.getParent()).removeView(banner);
        assertArrayEquals(new Object[] {key}, Engine.last("nativeRemoveBannerController"));
    }
}
