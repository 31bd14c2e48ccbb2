// Stand-in for Google Play Billing, which no registry here serves.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Built through a public constructor; the library's ProductDetails has none and comes only from a
 * product details query.
 */
public class ProductDetails {
    private final String productId;
    final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails = new ArrayList<>();

    /** A product of the store's catalogue: an in-app one has the price, a subscription its offers. */
    public ProductDetails(String productId, String productType, String title, String description,
                          String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String... offerTokens) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        oneTimePurchaseOfferDetails = productType.equals(BillingClient.ProductType.INAPP)
                ? new OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode) : null;
        for (String offerToken : offerTokens)
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(offerToken));
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return productType.equals(BillingClient.ProductType.SUBS) ? subscriptionOfferDetails : null;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /**
     * Holds only the offer token; the library's offer also carries pricing phases, a base plan ID,
     * an offer ID and tags.
     */
    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
