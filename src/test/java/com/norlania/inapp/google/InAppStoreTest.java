/*
 * Drives InAppStore against BillingClient and checks the callbacks that Engine records by name.
 * Each test connects through initBilling and CheckBillingSupport, then makes store requests and
 * runs the main thread until the expected callbacks arrive. BillingClient settings chosen by a
 * test decide which path InAppStore takes: the setup response, feature support and a purchase to
 * return.
 */
package com.norlania.inapp.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.idleUntil;

import com.Nornetia.Android.ClawActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norlania.inapp.google.util.Security;
import enginestub.Engine;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppStoreTest {
    /** Not a key: the engine stand-in holds none, so no signature verifies. */
    private static final String ENGINE_KEY = "not-a-key";

    /**
     * Each test starts with a live activity, a released store and cleared BillingClient and Engine
     * state, so nothing carries over from an earlier test.
     */
    @Before
    public void start() {
        Robolectric.buildActivity(ClawActivity.class).setup();
        InAppStore.release();
        BillingClient.reset();
        Engine.reset();
    }

    /** Runs the main thread until the engine has received count calls of that name. */
    private static List<Object[]> await(String name, int count) throws InterruptedException {
        // idleUntil gives up after about ten seconds (1000 rounds of idle plus a 10 ms sleep), and
        // the list comes back even if count was not reached, so the caller's assertion is what
        // reports a timeout.
        idleUntil(() -> Engine.calls(name).size() >= count);
        return Engine.calls(name);
    }

    /**
     * Gives the newest call of that name, or null when none came in time.
     */
    private static Object[] await(String name) throws InterruptedException {
        List<Object[]> calls = await(name, 1);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    private static void connect() throws InterruptedException {
        InAppStore.initBilling();
        InAppStore.CheckBillingSupport(ENGINE_KEY);
        assertArrayEquals(new Object[] {true}, await("nativeOnPurchaseSupport"));
    }

    @Test
    public void connectReportsSupportOrTheSetupError() throws InterruptedException {
        connect();
        assertTrue(InAppStore.IsAvailable());
        assertEquals(0, InAppStore.GetBillingSupportError());

        InAppStore.release();
        assertFalse(InAppStore.IsAvailable());
        // Without this reset, the earlier true support call would already satisfy the wait, and
        // the false result would never be waited for.
        Engine.reset();
        // Once setup answers BILLING_UNAVAILABLE, support must come back false and the stored
        // error must read 3 instead of 0.
        BillingClient.setSetupResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        InAppStore.initBilling();
        InAppStore.CheckBillingSupport(ENGINE_KEY);
        assertArrayEquals(new Object[] {false}, await("nativeOnPurchaseSupport"));
        assertEquals(3, InAppStore.GetBillingSupportError());
        assertFalse(InAppStore.IsAvailable());
    }

    @Test
    public void queryProductsListsTheCatalogueOnBothDetailsPaths() throws InterruptedException {
        connect();
        // The entry expected on both paths; 990000 matches $0.99 counted in millionths.
        Object[] coins = {"coins_100", "100 Coins", "A stack of 100 coins", "$0.99", 990000L, "USD"};
        InAppStore.QueryProducts(new String[] {"coins_100", "vip_month", "unknown"});
        // Of the three ids, only coins_100 may yield an entry, inside a single Begin and End.
        await("nativeOnQueriedProductsEnd");
        assertEquals(1, Engine.calls("nativeOnQueriedProductsBegin").size());
        assertEquals(1, Engine.calls("nativeOnQueriedProductsEntry").size());
        assertArrayEquals(coins, Engine.calls("nativeOnQueriedProductsEntry").get(0));

        // With the product-details feature reported unsupported, the query takes the other details
        // path and must still give an identical entry.
        BillingClient.setFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        InAppStore.QueryProducts(new String[] {"coins_100"});
        // Count 2, because the End from the first query is still recorded.
        await("nativeOnQueriedProductsEnd", 2);
        assertEquals(2, Engine.calls("nativeOnQueriedProductsEntry").size());
        assertArrayEquals(coins, Engine.calls("nativeOnQueriedProductsEntry").get(1));
    }

    @Test
    public void buyingEndsUnpaidAndAnUnverifiedPurchaseFails() throws Exception {
        connect();
        // With no purchase set, the flow ends as a cancel that carries empty strings instead of
        // the given profile and account.
        InAppStore.PurchaseProduct("coins_100", 1, "profile", "account");
        assertArrayEquals(new Object[] {"coins_100", 1, "", ""}, await("nativeOnPurchaseCancel"));

        // This purchase carries its own profile and account ids; its signature cannot verify, so
        // it must end as a fail that echoes them and never as a complete.
        BillingClient.setPurchase(new Purchase("{\"productId\":\"coins_100\",\"purchaseToken\":\"tok-1\",\"orderId\":\"GPA.1\","
                + "\"purchaseState\":1,\"obfuscatedProfileId\":\"profile\",\"obfuscatedAccountId\":\"account\"}", "c2lnbmVk"));
        InAppStore.PurchaseProduct("coins_100", 1, "profile", "account");
        assertArrayEquals(new Object[] {"coins_100", 1, "profile", "account"}, await("nativeOnPurchaseFail"));
        assertTrue(Engine.calls("nativeOnPurchaseComplete").isEmpty());
    }

    @Test
    public void consumingAnUnknownTokenFails() throws InterruptedException {
        connect();
        InAppStore.ConsumeProduct("coins_100", "unknown-token", "GPA.2");
        assertArrayEquals(new Object[] {"coins_100", 1, "", ""}, await("nativeOnPurchaseFail"));
    }

    @Test
    public void pendingCheckAndRestoreWithNothingOwnedSendNothingAndFreeTheQueue() throws InterruptedException {
        connect();
        // With nothing owned, neither request may call back; the entry arriving for the query
        // queued after them shows they did not hold up later requests.
        InAppStore.CheckPendingTransactions();
        InAppStore.RestorePurchases();
        InAppStore.QueryProducts(new String[] {"no_ads"});
        assertEquals("no_ads", await("nativeOnQueriedProductsEntry")[0]);
        assertTrue(Engine.calls("nativeOnPurchasePending").isEmpty());
        assertTrue(Engine.calls("nativeOnPurchaseRestore").isEmpty());
    }

    @Test
    public void subscriptionIsNotOwnedAndItsUnpaidPurchaseIsCancelledUnderItsOwnId() throws InterruptedException {
        connect();
        InAppStore.CheckSubscription("vip_month");
        assertArrayEquals(new Object[] {"vip_month", false, null}, await("nativeOnSubscriptionStatus"));
        // A product cancel comes first so that the subscription's cancel can be told apart: it
        // must come as nativeOnSubscriptionCancel, leaving one product cancel.
        InAppStore.PurchaseProduct("coins_100", 1, "", "");
        await("nativeOnPurchaseCancel");
        InAppStore.PurchaseSubscription("vip_month");
        assertArrayEquals(new Object[] {"vip_month"}, await("nativeOnSubscriptionCancel"));
        assertEquals(1, Engine.calls("nativeOnPurchaseCancel").size());
    }

    @Test
    public void purchaseCheckRefusesMissingOrMalformedKeysWithoutThrowing() {
        // Each case must return false without throwing: a null key, an empty key, key text that is
        // not base64, and a fourth key string, first with a signature and then with an empty one.
        String data = "{\"productId\":\"coins_100\"}";
        assertFalse(Security.verifyPurchase(null, data, "c2ln"));
        assertFalse(Security.verifyPurchase("", data, "c2ln"));
        assertFalse(Security.verifyPurchase("%%%not base64%%%", data, "c2ln"));
        assertFalse(Security.verifyPurchase("c29tZSBieXRlcw==", data, "c2ln"));
        assertFalse(Security.verifyPurchase("c29tZSBieXRlcw==", data, ""));
    }
}
