/*
 * Stands in for the native callbacks of NativeInterface under Robolectric. Each callback appends
 * one line to the shared static calls list, holding its name and, for most, its arguments, so a
 * test can read back which callbacks fired and in what order. Nothing here clears the list; a test
 * must do so before acting.
 */
package com.obnetia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the callbacks that the store hands to the game's native code. */
@Implements(NativeInterface.class)
public class ShadowNativeInterface {
    /** Each callback in the order it came: its name, then its arguments. */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void onItemReceiveSuccess() {
        calls.add("onItemReceiveSuccess");
    }

    @Implementation
    protected static void onItemReceiveFail(String errorMessage) {
        calls.add("onItemReceiveFail " + errorMessage);
    }

    /**
     * Fields are joined by single spaces, so a description with spaces, such as "A bag", makes the
     * line impossible to split back apart; String.join writes a null field as the word null.
     */
    @Implementation
    protected static void onItemReceiveItem(String itemId, String localizedName, String localizedDescription, String localizedPrice, long priceAmountMicros, String priceCurrencyCode) {
        calls.add(String.join(" ", "onItemReceiveItem", itemId, localizedName, localizedDescription, localizedPrice, String.valueOf(priceAmountMicros), priceCurrencyCode));
    }

    /**
     * Only the item ID is kept, so no test here can check transactionDate or wasRestored.
     */
    @Implementation
    protected static void onPurchaseSuccess(String itemId, long transactionDate, boolean wasRestored) {
        calls.add("onPurchaseSuccess " + itemId);
    }

    @Implementation
    protected static void onPurchaseFail(String itemId, String errorMessage) {
        calls.add("onPurchaseFail " + itemId + " " + errorMessage);
    }

    @Implementation
    protected static void onPurchaseCancel(String itemId) {
        calls.add("onPurchaseCancel " + itemId);
    }

    @Implementation
    protected static void onRestoreItem(String itemId, long transactionDate) {
        calls.add("onRestoreItem " + itemId);
    }

    @Implementation
    protected static void onRestoreSuccess() {
        calls.add("onRestoreSuccess");
    }

    @Implementation
    protected static void onRestoreFail(String errorMessage) {
        calls.add("onRestoreFail " + errorMessage);
    }
}
