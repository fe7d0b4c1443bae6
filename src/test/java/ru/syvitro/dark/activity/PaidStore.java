/*
 * A Robolectric shadow of IabHelper that turns its purchase, inventory and consume calls into
 * instant successes. Each posts its listener to the main looper, so the listener runs after the
 * caller returns and only once the test lets the looper run. Any purchase and any inventory
 * lookup, for any SKU, yields the same PAID purchase. A test enables it with @Config(shadows =
 * PaidStore.class) and calls cancelRestart once the purchase has been recorded.
 */
package ru.syvitro.dark.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.syvitro.dark.util.IabHelper;
import ru.syvitro.dark.util.IabResult;
import ru.syvitro.dark.util.Inventory;
import ru.syvitro.dark.util.Purchase;

/** Test code only: the billing stand-in set to a store where the user pays. */
@Implements(IabHelper.class)
public class PaidStore {

    /**
     * This single purchase answers every purchase flow and every getPurchase call.
     */
    private static final Purchase PAID = new Purchase("order-1", "ru.syvitro.dark", "ru.syvitro.vkplayerblue1",
            1_700_000_000_000L, 0, "payload", "token-1");
    private static final IabResult OK = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "OK");

    @Implementation
    protected void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                      IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        // The listener is posted rather than called directly so that it runs after
        // launchPurchaseFlow has returned.
        new Handler(Looper.getMainLooper()).post(() -> listener.onIabPurchaseFinished(OK, PAID));
    }

    @Implementation
    protected void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        // getPurchase is overridden to report PAID for any SKU, so the inventory always shows the
        // item as owned.
        new Handler(Looper.getMainLooper()).post(() -> listener.onQueryInventoryFinished(OK, new Inventory() {
            @Override
            public Purchase getPurchase(String sku) {
                return PAID;
            }
        }));
    }

    @Implementation
    protected void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsumeFinished(purchase, OK));
    }

    /**
     * After a purchase the app restarts itself 1.5 s later and ends its process; the test stays in
     * its process, so that pending restart is dropped.
     */
    public static void cancelRestart() {
        // Reads the private head of the main MessageQueue's pending list by reflection, then
        // follows each message's next field.
        android.os.Message message = org.robolectric.util.ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = org.robolectric.util.ReflectionHelpers.getField(message, "next")) {
            Runnable callback = message.getCallback();
            // Runnables declared inside RemoveAdsActivity have class names that start with its
            // name, so only that activity's posted work is removed from its handler.
            if (callback != null && callback.getClass().getName().startsWith(RemoveAdsActivity.class.getName()))
                message.getTarget().removeCallbacks(callback);
        }
    }
}
