/*
 * Owns the Play BillingClient and its connection state for the store bridge. connect builds the
 * client with this object as the purchase listener and starts setup; the state listener then sets
 * connected and reconnects after a disconnect. Purchase updates are forwarded to
 * NativeInterface.onPurchasesUpdated, while the remaining helpers build product detail queries,
 * fetch product details, and gather owned one-time and subscription purchases into one list.
 * connect must run before any other method, since they all use billingClient.
 */
package com.obnetia;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class PurchasesHandler implements PurchasesUpdatedListener {
    /**
     * True only while the last setup finished OK; NativeInterface checks it before sending item,
     * purchase and restore requests.
     */
    public boolean connected = false;
    public BillingClient billingClient = null;
    
    /**
     * billingClient is read only when these callbacks run, after connect has assigned it.
     */
    public BillingClientStateListener listener = new BillingClientStateListener() {
        public void onBillingSetupFinished(BillingResult result) {
            if (result.getResponseCode() == BillingResponseCode.OK) {
                connected = true;
                // After each successful setup, including reconnects, purchase history is queried
                // for both product types; this listener discards the results.
                PurchaseHistoryResponseListener historyResponseListener = (historyResult, historyList) -> { };
                QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, historyResponseListener);

                queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, historyResponseListener);
            }
        }

        public void onBillingServiceDisconnected() {
            connected = false;
            // Reconnects at once with the same listener; connected stays false, so requests are
            // refused, until this setup reports OK.
            billingClient.startConnection(listener);
        }
    };


    public void connect() {
        // setListener(this) routes every purchase update into onPurchasesUpdated; the Play Billing
        // library requires enablePendingPurchases for pending purchases to be delivered.
        billingClient = BillingClient.newBuilder(com.april.NativeInterface.activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(listener);
    }
    
    /**
     * Creates `QueryProductDetailsParams` for a single product.
     *
     * @param skuId The product ID string.
     * @param skuType product type: subscription or one time product.
     * @return A populated `QueryProductDetailsParams` object.
     */
    public QueryProductDetailsParams createQueryProductDetailsParams(@NotNull String skuId, @NotNull String skuType) {
        // Wraps the single ID so both overloads build the query the same way.
        List<String> productIds = new ArrayList<>();
        productIds.add(skuId);
    
        return createQueryProductDetailsParams(productIds, skuType);
    }
    
    /**
     * Creates `QueryProductDetailsParams` for multiple products.
     *
     * @param skuIds List of product ID strings.
     * @param skuType product type: subscription or one time product.
     * @return A populated `QueryProductDetailsParams` object.
     */
    public QueryProductDetailsParams createQueryProductDetailsParams(@NotNull List<String> skuIds, @NotNull String skuType) {
        // Every product in one query gets the same type, so one-time products and subscriptions
        // need separate queries.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    
        for (String skuId : skuIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuId)
                            .setProductType(skuType)
                            .build()
            );
        }
    
        return QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
    }


    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        NativeInterface.onPurchasesUpdated(result, purchases);
    }

    /**
     * Gathers owned one-time purchases, then subscriptions, and calls listener once. If the
     * one-time query fails, its result goes out as is; otherwise the subscription result goes out
     * with the combined list, or an emptied list if that query failed. Two one-time purchases and
     * one subscription arrive as a list of three.
     */
    public void queryAllPurchasesAsync(PurchasesResponseListener listener) {
        // Get all one-time purchases
        QueryPurchasesParams queryPurchases = QueryPurchasesParams
                                                .newBuilder()
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build();
        billingClient.queryPurchasesAsync(queryPurchases, (result, list) -> {
            // Abort immideately if the one-time purchase fetching failed!
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onQueryPurchasesResponse(result, list);
                return;
            }
            // Get all subscriptions
            QueryPurchasesParams querySubscriptions = QueryPurchasesParams
                                .newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
            billingClient.queryPurchasesAsync(querySubscriptions, (subsResult, subsList) -> {
                if (subsResult.getResponseCode() == BillingResponseCode.OK)
                    list.addAll(subsList);
                else
                    list.clear();
                listener.onQueryPurchasesResponse(subsResult, list);
            });
        });
    }

    /**
     * Fetches products asynchronously and handles their retrieval.
     *
     * @param skuIds A list of SKU identifiers representing products.
     *
     * @apiNote `queryProductDetailsAsync` is used to obtain product details.
     *
     * @see QueryProductDetailsParams
     * @see BillingClient#queryProductDetailsAsync(QueryProductDetailsParams, ProductDetailsResponseListener)
     */
    public void requestItemsAsync(@NotNull List<String> skuIds, @NotNull String skuType, ProductDetailsResponseListener listener) {
        // An empty ID list is answered synchronously with OK and no items, without calling Play.
        if (skuIds.size() == 0) {
            listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), new ArrayList<ProductDetails>());
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams = createQueryProductDetailsParams(skuIds, skuType);
        // listener runs only for an OK response with a non-null list; every failure is reported
        // straight to native code through onItemReceiveFail instead.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            String error_msg;
            int responseCode = billingResult.getResponseCode();

            if (responseCode != BillingResponseCode.OK) {
                // Cancel if there was an error
                error_msg = "Query Product Details failed! Response code " + responseCode + ". Debug message: " + billingResult.getDebugMessage();
            }
            else if (productDetailsList != null) {
                // Continue
                listener.onProductDetailsResponse(billingResult, productDetailsList);
                return;
            }
            else {
                error_msg = "No Items list received! Debug message: " + billingResult.getDebugMessage();
            }
            NativeInterface.onItemReceiveFail(error_msg);
        });
    }
}
