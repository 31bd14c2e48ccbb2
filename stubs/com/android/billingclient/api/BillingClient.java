// Stand-in for Google Play Billing, which no registry here serves. A billing service is not rebuilt:
// the catalogue is what a caller lists with addProduct, and no payment is ever taken, so every billing
// flow is cancelled unless a test's own markBought call paid for the product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    /**
     * Only some of the library's response codes are declared, with the library's values; codes
     * such as DEVELOPER_ERROR and ITEM_NOT_OWNED are absent.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The offer token that the last billing flow was launched with. */
    public String launchedOfferToken;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final List<ProductDetails> products = new ArrayList<>();
    private final Set<String> paid = new HashSet<>();
    private final List<Purchase> owned = new ArrayList<>();
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, where the library's build() throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Lists a product in the store's catalogue. */
    public void addProduct(ProductDetails product) {
        products.add(product);
    }

    /** Pays for the product's next billing flow; only tests call this. */
    public void markBought(String productId) {
        paid.add(productId);
    }

    /**
     * Connects at once and calls onBillingSetupFinished on the calling thread; the library binds
     * to the Play service and answers later.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        Log.i("billing", "Connected to the stand-in store, which takes no payment.");
        listener.onBillingSetupFinished(status());
    }

    public void endConnection() {
        connected = false;
    }

    /**
     * Calls the listener before returning; the library answers asynchronously.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            ProductDetails product = find(wanted.productId);
            if (connected && product != null && product.productType.equals(wanted.productType))
                found.add(product);
        }
        listener.onProductDetailsResponse(status(), found);
    }

    /**
     * Shows no purchase screen: it returns at once and posts the outcome to the main looper, a
     * cancel unless markBought paid first.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return status();
        BillingFlowParams.ProductDetailsParams wanted = params.productDetailsParamsList.get(0);
        launchedOfferToken = wanted.offerToken;
        String productId = wanted.productDetails.getProductId();
        if (paid.remove(productId)) {
            String json = String.format(Locale.ROOT,
                    "{\"orderId\":\"GPA.%d\",\"productIds\":[\"%s\"],\"purchaseTime\":%d,\"purchaseState\":%d,\"purchaseToken\":\"%s\"}",
                    owned.size() + 1, productId, System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, UUID.randomUUID());
            Purchase purchase = new Purchase(json, null);
            owned.add(purchase);
            update(status(), List.of(purchase));
        } else
            update(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid for."), null);
        return status();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : owned)
            if (connected && purchase.getPurchaseToken().equals(params.purchaseToken))
                purchase.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(status());
    }

    /**
     * Calls the listener before returning; the library answers asynchronously.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(status(), ownedOf(params.productType));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(status(), ownedOf(params.productType));
    }

    private void update(BillingResult result, List<Purchase> purchases) {
        // The store answers after the billing screen closes, not within launchBillingFlow.
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
    }

    private ProductDetails find(String productId) {
        for (ProductDetails product : products)
            if (product.getProductId().equals(productId))
                return product;
        return null;
    }

    private List<Purchase> ownedOf(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned)
            if (connected && find(purchase.getProducts().get(0)).productType.equals(productType))
                list.add(purchase);
        return list;
    }

    private BillingResult status() {
        return connected ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }
}
