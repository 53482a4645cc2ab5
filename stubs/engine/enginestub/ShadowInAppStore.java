// Engine stand-in: InAppStore's natives. The nativeOn* callbacks are recorded; which products are
// subscriptions and non-consumables comes from engine.properties.
package enginestub;

import com.norlania.inapp.google.InAppStore;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppStore.class)
public class ShadowInAppStore {
    @Implementation
    protected static void nativeOnPurchaseSupport(boolean available) { Engine.record("nativeOnPurchaseSupport", available); }

    @Implementation
    protected static void nativeOnQueriedProductsBegin() { Engine.record("nativeOnQueriedProductsBegin"); }

    @Implementation
    protected static void nativeOnQueriedProductsEntry(String id, String title, String description, String price, long price_currency_amount, String currency_code) { Engine.record("nativeOnQueriedProductsEntry", id, title, description, price, price_currency_amount, currency_code); }

    @Implementation
    protected static void nativeOnQueriedProductsEnd() { Engine.record("nativeOnQueriedProductsEnd"); }

    @Implementation
    protected static void nativeOnPurchaseComplete(String id, int quantity, String receipt, String orderId, String obfuscatedProfileId, String obfuscatedAccountId) { Engine.record("nativeOnPurchaseComplete", id, quantity, receipt, orderId, obfuscatedProfileId, obfuscatedAccountId); }

    @Implementation
    protected static void nativeOnSubscriptionStatus(String id, boolean subscribed, String receipt) { Engine.record("nativeOnSubscriptionStatus", id, subscribed, receipt); }

    @Implementation
    protected static void nativeOnSubscriptionBought(String id, String receipt) { Engine.record("nativeOnSubscriptionBought", id, receipt); }

    @Implementation
    protected static void nativeOnSubscriptionFail(String id) { Engine.record("nativeOnSubscriptionFail", id); }

    @Implementation
    protected static void nativeOnSubscriptionCancel(String id) { Engine.record("nativeOnSubscriptionCancel", id); }

    @Implementation
    protected static void nativeOnSubscriptionAlreadyOwned(String id, String receipt) { Engine.record("nativeOnSubscriptionAlreadyOwned", id, receipt); }

    @Implementation
    protected static void nativeOnPurchaseCancel(String id, int quantity, String obfuscatedProfileId, String obfuscatedAccountId) { Engine.record("nativeOnPurchaseCancel", id, quantity, obfuscatedProfileId, obfuscatedAccountId); }

    @Implementation
    protected static void nativeOnPurchaseFail(String id, int quantity, String obfuscatedProfileId, String obfuscatedAccountId) { Engine.record("nativeOnPurchaseFail", id, quantity, obfuscatedProfileId, obfuscatedAccountId); }

    @Implementation
    protected static void nativeOnPurchasePending(String id, int quantity, String receipt, String orderId, String obfuscatedProfileId, String obfuscatedAccountId) { Engine.record("nativeOnPurchasePending", id, quantity, receipt, orderId, obfuscatedProfileId, obfuscatedAccountId); }

    @Implementation
    protected static void nativeOnPurchaseDelayed(String id, int quantity, String receipt, String obfuscatedProfileId, String obfuscatedAccountId) { Engine.record("nativeOnPurchaseDelayed", id, quantity, receipt, obfuscatedProfileId, obfuscatedAccountId); }

    @Implementation
    protected static void nativeOnPurchaseRestore(String id, int quantity, String receipt, String orderId, String obfuscatedProfileId, String obfuscatedAccountId) { Engine.record("nativeOnPurchaseRestore", id, quantity, receipt, orderId, obfuscatedProfileId, obfuscatedAccountId); }

    @Implementation
    protected static void nativeOnPurchaseRefund(String id, int quantity) { Engine.record("nativeOnPurchaseRefund", id, quantity); }

    @Implementation
    protected static boolean nativeIsSubscription(String id) { return Arrays.asList(Engine.setting("subscriptions").split(",")).contains(id); }

    @Implementation
    protected static boolean nativeIsNonConsumable(String id) { return Arrays.asList(Engine.setting("nonConsumables").split(",")).contains(id); }
}
