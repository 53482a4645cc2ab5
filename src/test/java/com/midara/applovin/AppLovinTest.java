/*
 * Robolectric tests for the AppLovin bridge. Before each test the game activity is started, the
 * engine's recorded callbacks are cleared, and the SDK is initialized with one selective-init ad
 * unit. The tests then drive the bridge's static calls and check the SDK settings, the privacy
 * flags and the callbacks the engine received. Ad callbacks can arrive from other threads, so the
 * events helper polls the recorded calls instead of reading them once.
 */
package com.midara.applovin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Nornetia.Android.ClawActivity;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AdSettings;
import enginestub.Engine;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLovinTest {
    private ClawActivity activity;

    @Before
    public void start() {
        // The activity is kept because the privacy assertions read their flags back through its
        // context.
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        // Cleared after the activity is set up, so calls made while it starts do not count toward
        // the event checks below.
        Engine.reset();
        // Set before initialize because the first test expects exactly this unit among the SDK's
        // initialization ad unit ids.
        AppLovin.setSelectiveInitAdUnitId("unit-init");
        AppLovin.initialize(false, true);
        // Reads the init-complete callback the engine should have received; the returned arguments
        // are not checked.
        Engine.last("onInitComplete");
    }

    private static AppLovinSdk sdk() {
        // Fetched with a null context; the assertions only hold if this is the same SDK instance
        // the bridge initialized.
        return AppLovinSdk.getInstance(null);
    }

    @Test
    public void sdkStartsAndKeepsUserAndPrivacySettings() {
        assertTrue(sdk().isInitialized());
        assertEquals("max", sdk().getMediationProvider());
        assertTrue(sdk().getSettings().isVerboseLoggingEnabled());
        assertEquals(Collections.singletonList("unit-init"), sdk().getSettings().getInitializationAdUnitIds());

        AppLovin.setUserIdentifier("player-7");
        assertEquals("player-7", sdk().getUserIdentifier());
        // One consent call sets all three flags at once: consent on, not age-restricted, and
        // do-not-sell on. The separate setters below then change each flag on its own.
        AppLovin.setConsent(true);
        assertEquals(true, AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(false, AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertEquals(true, AppLovinPrivacySettings.isDoNotSell(activity));
        AppLovin.setGDPRConsent(false);
        AppLovin.setAgeRestriction(true);
        AppLovin.setDoNotSell(false);
        assertEquals(false, AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(true, AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertEquals(false, AppLovinPrivacySettings.isDoNotSell(activity));
    }

    /** The engine's calls for one unit, each as its name and arguments, waiting for count of them. */
    private static List<String> events(String unit, int count) throws InterruptedException {
        // Only these callbacks are scanned, and a call counts for the unit when any of its
        // arguments equals the unit id, whatever its position. The result is grouped by callback
        // name in this order, then by arrival within each name, not by overall arrival.
        String[] names = {"onAdLoaded", "onAdFailedToLoad", "onAdDisplayed", "onAdVideoStarted", "onAdVideoCompleted", "onAdVideoUserRewarded", "onAdClosed"};
        // Up to 500 polls 10 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            List<String> seen = new java.util.ArrayList<>();
            for (String name : names)
                for (Object[] args : Engine.calls(name))
                    if (Arrays.asList(args).contains(unit)) seen.add(name + Arrays.toString(args));
            // Returns once at least count calls are seen, so the list can hold more than count
            // entries.
            if (seen.size() >= count) return seen;
            Thread.sleep(10);
        }
        throw new AssertionError("fewer than " + count + " events for " + unit);
    }

    @Test
    public void interstitialLoadsWhenFilledShowsAndReportsEachStep() throws InterruptedException {
        assertTrue(AppLovin.setInterstitialData("inter-1", "lobby", "data"));
        AppLovin.setupInterstitial("inter-1");
        // Setting up before the unit is filled makes the load fail, and that failure is the unit's
        // first event.
        assertEquals("onAdFailedToLoad[1, inter-1, 204]", events("inter-1", 1).get(0));
        assertFalse(AppLovin.isInterstitialLoaded("inter-1"));

        MaxInterstitialAd.fill("inter-1", "TestNetwork");
        // Filling alone does not make the unit loaded. Trying to show an unloaded interstitial
        // returns false and starts a load instead.
        assertFalse("not loaded yet: a load starts", AppLovin.tryInterstitial("inter-1"));
        // Waits for the second event, which is the load started by the try above.
        events("inter-1", 2);
        assertTrue(AppLovin.isInterstitialLoaded("inter-1"));
        assertTrue(AppLovin.tryInterstitial("inter-1"));
        // The list is grouped by name, so the earlier failure sits after the load even though it
        // happened first.
        assertEquals(Arrays.asList("onAdLoaded[1, inter-1, TestNetwork]", "onAdFailedToLoad[1, inter-1, 204]",
                "onAdDisplayed[1, inter-1, TestNetwork]", "onAdClosed[1, inter-1, TestNetwork]"), events("inter-1", 4));

        // A second setup of the same unit is expected to report another failed load; Engine.await
        // waits for two failure calls in all.
        AppLovin.setupInterstitial("inter-1");
        assertEquals(2, Engine.await("onAdFailedToLoad", 2).size());
        // An id that was never set up cannot be shown.
        assertFalse(AppLovin.tryInterstitial("unknown-unit"));
    }

    @Test
    public void rewardedAdPaysItsRewardAndNoSetupRunsWhileOnePlays() throws InterruptedException {
        assertTrue(AppLovin.setRewardedAdData("reward-1", "bonus", "data"));
        // Filled before setup, so the first load succeeds and carries the reward type and amount
        // that the rewarded callback reports later.
        MaxRewardedAd.fill("reward-1", "TestNetwork", "coins", 50);
        AppLovin.setupRewardedAd("reward-1");
        events("reward-1", 1);
        assertTrue(AppLovin.isRewardedAdLoaded("reward-1"));
        assertTrue(AppLovin.tryRewardedAd("reward-1"));
        // Six calls: the load, the display, video start, video completion, the reward and the
        // close.
        List<String> seen = events("reward-1", 6);
        assertTrue(seen.contains("onAdVideoStarted[reward-1, TestNetwork]"));
        assertTrue(seen.contains("onAdVideoCompleted[reward-1, TestNetwork]"));
        assertTrue(seen.contains("onAdVideoUserRewarded[reward-1, TestNetwork, coins, 50]"));
        assertTrue(seen.contains("onAdClosed[0, reward-1, TestNetwork]"));
        // The playing flag is down again once the ad has closed.
        assertFalse(AppLovin.sRewardedAdPlaying);

        // With the flag raised, setting up another unit must not start a load. The 200 ms sleep
        // gives such a load time to fail and be recorded.
        AppLovin.sRewardedAdPlaying = true; // as while a rewarded ad is on screen
        AppLovin.setupRewardedAd("reward-2");
        Thread.sleep(200);
        // Lowered before the assertion, so a failure there does not leave the flag raised for
        // later tests.
        AppLovin.sRewardedAdPlaying = false;
        assertTrue("no load was started", Engine.calls("onAdFailedToLoad").stream().noneMatch(args -> "reward-2".equals(args[1])));
    }

    @Test
    public void testDevicesDebuggersAndAudienceNetworkDataUse() {
        AppLovin.addTestDevice("device-a");
        AppLovin.addTestDevice("device-b");
        assertEquals(Arrays.asList("device-a", "device-b"), sdk().getSettings().getTestDeviceAdvertisingIds());
        // Even with ids registered, the device does not match, because there is no advertising id
        // here to compare against.
        assertFalse("no advertising id on this machine", AppLovin.isTestDevice());
        AppLovin.clearTestDevices();
        // Clearing leaves the list null rather than empty.
        assertNull(sdk().getSettings().getTestDeviceAdvertisingIds());
        AppLovin.showMediationDebugger();
        assertTrue(sdk().isMediationDebuggerShown());
        AppLovin.setCreativeDebuggerEnabled(true);
        assertTrue(sdk().getSettings().isCreativeDebuggerEnabled());

        // Limited data use sets the single LDU option, and the second flag picks the values: true
        // gives country 0, false gives country 1 and state 1000.
        Facebook.setLimitedDataUse(true, true);
        assertArrayEquals(new String[] {"LDU"}, AdSettings.getDataProcessingOptions());
        assertEquals(0, AdSettings.getDataProcessingOptionsCountry());
        Facebook.setLimitedDataUse(true, false);
        assertEquals(1, AdSettings.getDataProcessingOptionsCountry());
        assertEquals(1000, AdSettings.getDataProcessingOptionsState());
        Facebook.setLimitedDataUse(false, false);
        // Turning limited data use off empties the options array.
        assertEquals(0, AdSettings.getDataProcessingOptions().length);
    }
}
