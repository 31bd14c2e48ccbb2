/*
 * Tests the store code in NativeInterface through a real Main launch, with the billing stub as the
 * store and ShadowNativeInterface recording what reaches native code. Each test first resets the
 * static state, then starts a fresh activity and gives its billing client a catalogue of two
 * in-app products and one subscription with three offers. Results that the stub posts to the main
 * looper only show up once calls() idles it. With rsaKey emptied and the stub's purchases
 * unsigned, every bought item ends in a validation failure.
 */
package com.obnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fentario.hotel.android.free.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The store's jobs, through Main started as Android starts it; no purchase here passes validation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeInterface.class)
public class StoreTest {
    private BillingClient store;

    @Before
    public void startTheGame() {
        // These are static fields of NativeInterface and outlive a test, so each is reset here
        // before the next activity starts.
        NativeInterface.rsaKey = "";
        NativeInterface.lastItemId = null;
        NativeInterface.offerTokenIds.clear();
        NativeInterface.offerTokenIndices.clear();
        ShadowNativeInterface.calls.clear();
        Robolectric.buildActivity(Main.class).setup();
        // The billing client only exists once Main's start has built the handler, so the catalogue
        // is filled after setup.
        store = NativeInterface.purchaseHandler.billingClient;
        store.addProduct(new ProductDetails("coins", BillingClient.ProductType.INAPP, "Coins", "A bag", "$0.99", 990000, "USD"));
        store.addProduct(new ProductDetails("gems", BillingClient.ProductType.INAPP, "Gems", "A box", "$1.99", 1990000, "USD"));
        // A subscription has no one-time price, so the price fields are null and 0; its offers sit
        // at indices 0, 1 and 2.
        store.addProduct(new ProductDetails("vip", BillingClient.ProductType.SUBS, "VIP", "Monthly", null, 0, null, "vip-week", "vip-month", "vip-year"));
    }

    private static List<String> calls() {
        // Runs the purchase results that the stub posts to the main looper; without this, those
        // callbacks would be missing from the list.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowNativeInterface.calls;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void requestItemsForwardsEachItemThenSuccess() {
        // The expected calls hold only the two in-app items: vip, a subscription, gives no
        // onItemReceiveItem, and the success call still comes last.
        assertTrue(NativeInterface.requestItems(new String[] {"coins", "gems", "vip"}));

        assertEquals(List.of("onItemReceiveItem coins Coins A bag $0.99 990000 USD",
                "onItemReceiveItem gems Gems A box $1.99 1990000 USD", "onItemReceiveSuccess"), calls());
    }

    @Test
    public void requestItemsFailsOnAFailedQueryAndAnswersFalseWithoutAConnection() {
        // Ending the stub's connection leaves handler.connected true, so requestItems still starts
        // a query; the stub answers -1 with "Not connected.", which appears in the failure
        // message.
        store.endConnection();
        assertTrue(NativeInterface.requestItems(new String[] {"coins"}));
        assertEquals(List.of("onItemReceiveFail Query Product Details failed! Response code -1. Debug message: Not connected."), calls());

        // Both a disconnected handler and a missing one make requestItems answer false, with no
        // callback.
        NativeInterface.purchaseHandler.connected = false;
        assertFalse(NativeInterface.requestItems(new String[] {"coins"}));
        NativeInterface.purchaseHandler = null;
        assertFalse(NativeInterface.requestItems(new String[] {"coins"}));
    }

    @Test
    public void anUnpaidPurchaseIsCancelled() {
        // Nothing was paid through markBought, so the stub answers USER_CANCELED; the cancel
        // callback follows, and lastItemId is cleared.
        assertTrue(NativeInterface.requestPurchase("coins", true));

        assertEquals(List.of("onPurchaseCancel coins"), calls());
        assertNull(NativeInterface.lastItemId);
    }

    @Test
    public void anItemMissingFromTheStoreFails() {
        NativeInterface.requestPurchase("nothing", true);

        assertEquals(List.of("onPurchaseFail nothing Item ID could not be found in store: nothing"), calls());
    }

    @Test
    public void aBoughtItemWithoutAValidSignatureFailsValidation() {
        // Pays for the next flow; the stub's purchase carries a null signature, so validation
        // fails.
        store.markBought("coins");
        NativeInterface.requestPurchase("coins", true);

        assertEquals(List.of("onPurchaseFail coins Could not complete purchase! Validation failed for: coins"), calls());
    }

    @Test
    public void aSubscriptionUsesTheOfferStoredForItsId() {
        // Parallel lists: "vip" is at position 1 of the IDs, and position 1 of the indices holds
        // 2, which picks the third token, vip-year.
        NativeInterface.offerTokenIds.addAll(List.of("other", "vip"));
        NativeInterface.offerTokenIndices.addAll(List.of(0, 2));

        assertTrue(NativeInterface._startPurchaseFlow("vip", false, "subs"));

        assertEquals("vip-year", store.launchedOfferToken);
        // The flow was not paid for, so it still ends in a cancel.
        assertEquals(List.of("onPurchaseCancel vip"), calls());
    }

    @Test
    public void restoreSucceedsWithNothingOwnedAndFailsOnAnUnsignedPurchase() {
        NativeInterface.requestRestore();
        assertEquals(List.of("onRestoreSuccess"), calls());

        store.markBought("vip");
        // This flow leaves an owned vip purchase in the stub; its own validation failure is
        // cleared from the list before the restore.
        NativeInterface._startPurchaseFlow("vip", false, "subs");
        calls().clear();
        NativeInterface.requestRestore();
        assertEquals(List.of("onRestoreFail Could not restore purchases! Validation failed for: vip"), calls());
    }

    @Test
    public void purchaseUpdatesFailThePendingItemOrAreIgnored() {
        // With no pending item, an error update reaches no callback.
        NativeInterface.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertTrue(calls().isEmpty());

        int[] errors = {BillingResponseCode.ERROR, BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.ITEM_UNAVAILABLE};
        for (int error : errors) {
            // Set again on every loop pass, as each failure clears lastItemId, which the last
            // assertion confirms.
            NativeInterface.lastItemId = "coins";
            NativeInterface.onPurchasesUpdated(result(error), null);
        }
        NativeInterface.lastItemId = "coins";
        // purchaseState 2 is PENDING, which gives the "still pending" failure.
        NativeInterface.onPurchasesUpdated(result(BillingResponseCode.OK),
                List.of(new Purchase("{\"productIds\":[\"coins\"],\"purchaseState\":2}", null)));
        NativeInterface.lastItemId = "coins";
        // A purchase for gems while coins is pending gives the "could not be found" failure for
        // coins.
        NativeInterface.onPurchasesUpdated(result(BillingResponseCode.OK),
                List.of(new Purchase("{\"productIds\":[\"gems\"],\"purchaseState\":1}", null)));

        List<String> calls = calls();
        assertEquals(5, calls.size());
        assertTrue(calls.get(0).startsWith("onPurchaseFail coins Purchase system has not responded properly!"));
        assertTrue(calls.get(1).startsWith("onPurchaseFail coins Google play is not responding"));
        assertTrue(calls.get(2).startsWith("onPurchaseFail coins Unable to purchase 'coins', item not available"));
        assertEquals("onPurchaseFail coins Item purchase is still pending! ID: coins", calls.get(3));
        assertEquals("onPurchaseFail coins Purchase system has not responded properly! Item ID could not be found: coins", calls.get(4));
        assertNull(NativeInterface.lastItemId);
    }

    @Test
    public void verifyPurchaseRefusesAMalformedKeyOrSignature() {
        // Each case must end in false without throwing: an empty key is refused before any
        // decoding, and a key or signature that cannot be decoded or parsed raises an exception
        // that verifyPurchase catches.
        NativeInterface.init("not a key");
        String json = "{\"productIds\":[\"coins\"],\"purchaseState\":1}";

        assertFalse(Security.verifyPurchase(NativeInterface.getRsaKey(), json, "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase("", json, "@@@"));
        assertFalse(Security.verifyPurchase(NativeInterface.getRsaKey(), json, "@@@"));
    }
}
