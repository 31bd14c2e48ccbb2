/*
 * Connects the native store layer to Google Play Billing: native code calls requestItems,
 * requestPurchase and requestRestore, and results come back through the static native callbacks.
 * All state is static and shared: purchaseHandler exists between the activity's create and destroy
 * events, and lastItemId names the single purchase in flight. A purchase starts in
 * _startPurchaseFlow, which launches Play's flow; Play then reports through
 * PurchasesHandler.onPurchasesUpdated into this class, where _checkPurchases picks the matching
 * purchase for _onPurchase to validate, report and acknowledge. One of the init overloads must run
 * before the activity's onCreate, since that event creates and connects the billing handler.
 */
package com.obnetia;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.april.IActivityEvents;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"unused", "java:S1192"})
public class NativeInterface {
    /*** Public interface intended to be used directly with native C++ code ***/
    public static final String LOG_TAG = "cstore";

    public static final String STORE_NAME = "Google Play Store";
    // Product ID of the purchase in flight: set by _startPurchaseFlow and reset to null once its
    // outcome has been reported. A second request before then overwrites it, and
    // onPurchasesUpdated ignores updates while it is null.
    public static String lastItemId;
    // Created and connected by the onCreate callback registered in init, and set back to null on
    // destroy.
    public static PurchasesHandler purchaseHandler;

    // Constants only for direct use from native code
    @SuppressWarnings("unused") public static int typeConsumable = -1;
    @SuppressWarnings("unused") public static int typeProduct = -1;
    @SuppressWarnings("unused") public static int typeSubscription = -1;

    // Subscription offer Token ID and indices variable
    public static List<String> offerTokenIds   = new ArrayList<>();
    // Parallel to offerTokenIds: entry i is the subscription offer index for the product whose ID
    // is entry i of that list. requestItems clears both together.
    public static List<Integer> offerTokenIndices = new ArrayList<>();
    // Hands the first purchase whose product list contains lastItemId to _onPurchase and returns
    // true; returns false when none matches, leaving the failure report to the caller. For
    // purchases P1 with x and P2 with y and z, and lastItemId z, only P2 is processed.
    // responseCode is passed on as _onPurchase's already-owned hint.
    public static boolean _checkPurchases(BillingResult result, int responseCode, @NonNull List<Purchase> purchases) {
        for (Purchase purchase : purchases)
            for (String productId : purchase.getProducts())
                if (productId.equals(lastItemId)) {
                    _onPurchase(result, responseCode, purchase);
                    return true;
                }
        return false;
    }

    // Linear search by equals; returns false for an empty list.
    public static boolean _containsString(List<String> list, String stringToSearch){
        for(String str: list){
            if(str.equals(stringToSearch))
                return true;
        }
        return false;
    }

    // Reports one purchase to native code in three stages. The restored flag comes either from
    // result's own ITEM_ALREADY_OWNED code or, when result is OK, from the caller's responseCode
    // hint; any other result code fails at once.
    public static void _onPurchase(BillingResult result, int responseCode, @NonNull Purchase purchase) {
        /*** Stage 1: Has the item already been purchased? ***/
        boolean alreadyOwned = false;
        // Callbacks use only the first product ID, even when the purchase covers several.
        String itemId = purchase.getProducts().get(0);

        switch (result.getResponseCode()) {
            // Billing client signaled that this item has already been purchased, let's restore this item
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(LOG_TAG, "Billing client indicates that the item is already owned. ID: " + itemId);
                alreadyOwned = true;
                break;
            case BillingClient.BillingResponseCode.OK:
                // Purchase response is ok, but maybe our internal data already has reported that the item is purchased?
                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.i(LOG_TAG, "Internal data indicates that the item is already owned. ID: " + itemId);
                    alreadyOwned = true;
                }
                break;
            default:
                onPurchaseFail(itemId, "Response code error! Make sure your Internet connection is working. Response code: " + result.getResponseCode() + "; Error: " + result.getDebugMessage());
                return;
        }

        /*** Stage 2: Check if purchase is confirmed/acknowledged ***/
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // Pending purchases fail here and return before the acknowledge stage, so they are not
            // acknowledged.
            onPurchaseFail(itemId, "Item purchase is still pending! ID: " + itemId);
            return;
        }

        //check if the purchase is verified successfully
        String result_msg = _validatePurchase(purchase, alreadyOwned);
        // Only the item ID reaches native code; the validation message itself is dropped.
        if (result_msg != null) {
            onPurchaseFail(itemId, "Could not complete purchase! Validation failed for: " + itemId);
            return;

        }
        // Integer division truncates, so a purchase time of 1700000000999 ms is reported as
        // 1700000000 s; acknowledging below runs only after this success report and only for
        // unacknowledged purchases.
        onPurchaseSuccess(itemId, purchase.getPurchaseTime() / 1000, alreadyOwned); // purchase.getPurchaseTime(): ms since unix epoch -> s since unix epoch

        /*** Stage 3: Acknowledge purchase and inform Google Play ***/
        if (!purchase.isAcknowledged()) {
            // All information we wanted has been fetched, thus we can now acknowledge this purchase!
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            // Note that at this point we ignore whether or not the acknowledge request was successful.
            purchaseHandler.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackResult -> { });
        }
    }

    // Starts an asynchronous purchase of itemId with the given Play product type; true means only
    // that the product details query was sent. Every later outcome reaches native code through
    // onPurchaseFail from the query callback, or through onPurchasesUpdated once Play's flow
    // finishes.
    public static boolean _startPurchaseFlow(@NotNull String itemId, boolean consumable, String type) {
        if (!purchaseHandler.connected) {
            Log.e(LOG_TAG, "Billing Client not connected!");
            return false;
        }
        // Set before the async query so the callback and onPurchasesUpdated both know which item
        // is being bought.
        lastItemId = itemId;

        // Get the item's product details
        QueryProductDetailsParams queryProductDetailsParams = purchaseHandler.createQueryProductDetailsParams(itemId, type);
        purchaseHandler.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // The checks below run in this order, so an empty list with a failed response code is
            // reported as an unknown item rather than a failed query.
            int responseCode = billingResult.getResponseCode();
            String error_msg;

            // Cancel if there was an error or productDetailsList is empty (which would result in a null pointer exception)
            if (productDetailsList == null) {
                error_msg = "No Items list received! Debug message: " + billingResult.getDebugMessage();
            }
            else if (productDetailsList.size() <= 0) {
                error_msg = "Item ID could not be found in store: " + lastItemId;
            }
            // Cancel if the query itself failed
            else if (responseCode != BillingResponseCode.OK) {
                error_msg = "Query Product Details failed! Response code " + responseCode + ". Debug message: " + billingResult.getDebugMessage();
            }
            else {  
                // The query was built for this one ID, so the first entry is the product.
                ProductDetails productDetails = productDetailsList.get(0);

                // Build the parameters for launching the billing flow
                BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
                
                // Subscriptions need an offer token; use the stored offer index for this item, or the first offer
                if (type.equals(BillingClient.ProductType.SUBS)) {
                    // Picks the stored offer index for this ID, defaulting to 0. With
                    // offerTokenIds [a, b] and indices [2, 1], buying b uses offer 1 and buying c
                    // uses offer 0. The index must lie inside the product's offer list.
                    int offerTokenIndex = 0;
                    for (int i = 0; i < offerTokenIds.size(); i++) {
                        if (lastItemId.equals(offerTokenIds.get(i))) {
                            offerTokenIndex = offerTokenIndices.get(i);
                            break;
                        }
                    }
                    builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(offerTokenIndex).getOfferToken());
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
                productDetailsParams.add(builder.build());

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParams)
                        .build();

                // Launch the billing flow
                BillingResult finalResult = purchaseHandler.billingClient.launchBillingFlow(com.april.NativeInterface.activity, billingFlowParams);
                // OK only means Play's purchase screen was launched; lastItemId is kept for
                // onPurchasesUpdated, which delivers the result.
                if (finalResult.getResponseCode() == BillingResponseCode.OK)
                    return;
                error_msg = "Failed to initiate purchase! Debug message: " + finalResult.getDebugMessage();
            }
          
            // Every failure path above ends here, and clearing lastItemId makes later updates for
            // this request be ignored.
            onPurchaseFail(lastItemId, error_msg);
            lastItemId = null;
        });
        return true;
    }

    // Validates a purchase through the native callback and, unless that accepted it, the RSA signature.
    // Returns null if the validation is successful, else returns error message.
    public static String _validatePurchase(@NotNull Purchase purchase, boolean alreadyOwned) {
        final String purchasesInfo      = purchase.getOriginalJson();
        final String purchasesSignature = purchase.getSignature();
        final String purchasesOrderId   = purchase.getOrderId();
        final String purchasesToken     = purchase.getPurchaseToken();

        // Asks native code once per product: null means no decision and moves on, a non-empty
        // message rejects the purchase at once, and an empty result accepts it. For products a and
        // b answering empty and null, the purchase is accepted without a signature check;
        // answering empty and an error, the error is returned.
        boolean customValidationAccepted = false;
        for (String itemId: purchase.getProducts()) {
            // getRsaKey can throw when no key is set and the manifest meta-data is missing; the
            // exception propagates out of validation.
            String result = customValidationCallback(getRsaKey(), purchasesSignature, purchasesInfo, alreadyOwned, purchasesOrderId, purchasesToken, itemId);
            if (result == null)
                continue;
            if (!result.equals(""))
                return result;
            customValidationAccepted = true; // Custom validation accepted the purchase, so the signature check is skipped
        }
        // Reached with customValidationAccepted false when every product returned null, so the
        // signature alone decides.
        if (!customValidationAccepted && !Security.verifyPurchase(getRsaKey(), purchasesInfo, purchasesSignature))
            return "Signature verification failed!";
        return null;
    }

    /**
     * Returns null to fall back to the signature check, an empty string if the purchase is accepted,
     * otherwise the error message.
     */
    public static native String customValidationCallback(
        String base64EncodedPublicKey,
        String signature,
        String signedData,
        boolean autoRestored,
        String orderId,
        String purchaseToken,
        String itemId
    );
    // Fetches this package's ApplicationInfo with meta-data, picking the flags overload on API 33
    // and later and the int overload before; returns null if the package lookup fails.
    public static ApplicationInfo getAppInfo() {
        Context context = com.april.NativeInterface.aprilActivity.getApplicationContext();
        try {
            // Compatibility fix for Android SDK 33+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            // Call the functionality as would be done in prior SDKs
            else
                return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) { }
        return null;
    }

    // Public key handed to validation; init stores a non-empty key passed to it, otherwise
    // getRsaKey loads it on first use from the manifest's RSA_KEY meta-data entry and keeps it.
    public static String rsaKey = "";
    // Throws a RuntimeException when the app info or its meta-data is unavailable, rather than
    // returning.
    public static String getRsaKey() {
        if (rsaKey == "") {
            ApplicationInfo app = getAppInfo();
            if (app == null || app.metaData == null) {
                Log.e(LOG_TAG, "RSA_KEY not found in app manifest!");
                throw new RuntimeException("RSA_KEY not found in app manifest!");
            }
            rsaKey = app.metaData.getString("RSA_KEY");
        }
        return rsaKey;
    }

    /*** cstore callback forwarding ***/
    public static native void onItemReceiveSuccess();
    // These callbacks are implemented in native code. Item requests end in onItemReceiveSuccess
    // after one onItemReceiveItem per product, or in onItemReceiveFail; purchases end in
    // onPurchaseSuccess, onPurchaseFail or onPurchaseCancel; restores send onRestoreItem per
    // product, then onRestoreSuccess or onRestoreFail.
    public static native void onItemReceiveFail(String errorMessage);
    public static native void onItemReceiveItem(String itemId, String localizedName, String localizedDescription, String localizedPrice, long priceAmountMicros, String priceCurrencyCode);
    public static native void onItemReceiveCancel();
    public static native void onPurchaseSuccess(String itemId, long transactionDate, boolean wasRestored);
    public static native void onPurchaseFail(String itemId, String errorMessage);
    public static native void onPurchaseCancel(String itemId);
    public static native void onRestoreItem(String itemId, long transactionDate);
    public static native void onRestoreSuccess();
    public static native void onRestoreFail(String errorMessage);
    public static native void onRestoreCancel();


    // Maps Play's result for the pending purchase to a native callback: cancel, general error,
    // billing unavailable and item unavailable are reported directly, and any other code goes
    // through purchase matching. lastItemId is cleared afterwards so later stray updates are
    // ignored.
    public static void onPurchasesUpdated(@NonNull BillingResult result, List<Purchase> purchases) {
        if (lastItemId == null) {
            Log.w(LOG_TAG, "Received onPurchasesUpdated() without any purchase requests!");
            return;
        }

        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow
                onPurchaseCancel(lastItemId);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                // An error occured
                onPurchaseFail(lastItemId, "Purchase system has not responded properly! Make sure your Internet connection is working. Response code: " + result.getResponseCode() + "; " + result.getDebugMessage());
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // Billing not available
                onPurchaseFail(lastItemId, "Google play is not responding, please try again later. " + result.getDebugMessage());
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                // Item not available
                onPurchaseFail(lastItemId, "Unable to purchase '" + lastItemId + "', item not available, please try again later. " + result.getDebugMessage());
                break;
            default:
                // With no purchase list, the item is looked up among owned INAPP and SUBS
                // purchases, passing ITEM_ALREADY_OWNED as the hint so an OK result is reported as
                // restored. The return skips the final reset because the callback still needs
                // lastItemId and clears it itself.
                if (purchases == null) {
                    // No purchases delivered, look the item up among the owned purchases
                    purchaseHandler.queryAllPurchasesAsync((billingResult, list) -> {
                        if (billingResult.getResponseCode() != BillingResponseCode.OK || !_checkPurchases(result, BillingResponseCode.ITEM_ALREADY_OWNED, list)) {
                            onPurchaseFail(lastItemId, "Purchase system has not responded properly! Item ID could not be found: " + lastItemId);
                            Log.e(LOG_TAG, "Received onPurchasesUpdated(), but purchase with ID '" + lastItemId + "' is not among the IDs.");
                        }
                        lastItemId = null;
                    });
                    return;
                }
                // Here the hint is the result's own code, so it marks the item owned only when the
                // result code already does.
                if (!_checkPurchases(result, result.getResponseCode(), purchases)) {
                    onPurchaseFail(lastItemId, "Purchase system has not responded properly! Item ID could not be found: " + lastItemId);
                    Log.e(LOG_TAG, "Received onPurchasesUpdated(), but purchase with ID '" + lastItemId + "' is not among the IDs.");
                }
                break;
        }
        lastItemId = null;
    }

    // Fetches one-time product details for itemIds and forwards each to native code; returns true
    // once the query is sent. An empty array reports success with no items at once, and a failed
    // query is reported by PurchasesHandler through onItemReceiveFail, so this callback then never
    // runs.
    public static boolean requestItems(final String[] itemIds) {
        if (purchaseHandler == null) {
            Log.e(LOG_TAG, "cstore.NativeInterface.RequestItems call failed, purchaseHandler not yet initialised.");
            return false;
        }
        if (!purchaseHandler.connected) {
            Log.e(LOG_TAG, "Billing Client not connected!");
            return false;
        }

        // Clear list
        offerTokenIds.clear();
        offerTokenIndices.clear();

        //request for products
        final ArrayList<String> productIds = new ArrayList<>(Arrays.asList(itemIds));
        purchaseHandler.requestItemsAsync(productIds, BillingClient.ProductType.INAPP, (billingResult, productDetailsList) -> {
            // Forward each one-time product to native code
            for (ProductDetails item : productDetailsList) {
                String sku = item.getProductId();
                // Only INAPP products are queried, and these carry one-time offer details;
                // priceAmountMicros is the price times 1,000,000, so 1.99 arrives as 1990000.
                ProductDetails.OneTimePurchaseOfferDetails offer = item.getOneTimePurchaseOfferDetails();
    
                String price = offer.getFormattedPrice();
                long price_micros = offer.getPriceAmountMicros();
                String currency = offer.getPriceCurrencyCode();
                onItemReceiveItem(sku, item.getTitle(), item.getDescription(), price, price_micros, currency);
            }
            onItemReceiveSuccess();
        });
        return true;
    }

    // Buys a one-time product; see _startPurchaseFlow for the return value.
    public static boolean requestPurchase(String itemId, boolean consumable) {
        return _startPurchaseFlow(itemId, consumable, BillingClient.ProductType.INAPP);
    }

    // Re-sends all owned INAPP and SUBS purchases to native code; returns true once the query is
    // sent.
    public static boolean requestRestore() {
        if (!purchaseHandler.connected) {
            Log.e(LOG_TAG, "Billing Client not connected!");
            return false;
        }

        purchaseHandler.queryAllPurchasesAsync((billingResult, list) -> {
            String error_msg = "";
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<Purchase> restored_purchases = new ArrayList<>();

                // Validates every purchase before reporting any, so the first failure aborts the
                // whole restore with no onRestoreItem calls. Passing true marks them as restored
                // for the native validator.
                for (Purchase purchase : list) {
                    if (_validatePurchase(purchase, true) != null) {
                        error_msg = "Could not restore purchases! Validation failed for: " + String.join(",", purchase.getProducts());
                        break;
                    }
                    else
                        restored_purchases.add(purchase);
                }
                if (error_msg.equals("")) {
                    for (Purchase raw_purchase : restored_purchases) {
                        // Loop through each product in this purchase and send their names to native code
                        final long transactionDate = raw_purchase.getPurchaseTime() / 1000;
                        // Every product of this purchase gets the same timestamp in seconds.
                        for (String itemId : raw_purchase.getProducts()) {
                            onRestoreItem(itemId, transactionDate);
                        }
                        if (!raw_purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(raw_purchase.getPurchaseToken())
                                            .build();
                            purchaseHandler.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackResult -> { });
                        }
                    }
                    onRestoreSuccess();
                    return;
                }

            } else {
                // The code is from whichever query failed first, INAPP or SUBS, since
                // queryAllPurchasesAsync passes that result on.
                error_msg = "Could not restore purchases! Response code: " + billingResult.getResponseCode();
            }

            onRestoreFail(error_msg);
        });
        return true;
    }

    /*** Initialisation & Management ***/
    public static void init() {
        // Uses the activity's events and no key, so the key comes from the manifest later.
        init(com.april.NativeInterface.aprilActivity, null);
    }

    public static void init(String rsaKey) {
        init(com.april.NativeInterface.aprilActivity, rsaKey);
    }

    public static void init(IActivityEvents events) {
        init(events, null);
    }

    // A non-empty key replaces rsaKey; null or empty keeps the current one. The billing handler is
    // built per create event and released on destroy, so a recreated activity gets a fresh
    // connection.
    public static void init(IActivityEvents events, String _rsaKey) {
        if (_rsaKey != null && !_rsaKey.equals("")) {
            rsaKey = _rsaKey;
        }
        events.registerOnCreate(savedInstanceState -> {
            purchaseHandler = new PurchasesHandler();
            purchaseHandler.connect();
            return null;
        });
        events.registerOnDestroy(() -> {
            if (purchaseHandler != null) {
                // The connection is ended only if setup completed; the handler is dropped either
                // way.
                if (purchaseHandler.connected)
                    purchaseHandler.billingClient.endConnection();
                purchaseHandler = null;
            }
            return null;
        });
    }
}
