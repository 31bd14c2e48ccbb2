package com.obnetia;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
    /**
     * Checks a purchase's signature against the store's public key.
     *
     * @param base64PublicKey The base64 X.509 RSA public key.
     * @param signedData The purchase's original JSON.
     * @param signature The base64 SHA1withRSA signature of signedData.
     * @return true only when the signature verifies; never throws into the billing callbacks.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null and empty inputs are both refused here, before any decoding is tried. The test that
        // passes an empty key relies on this.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(NativeInterface.LOG_TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            // Malformed base64 throws IllegalArgumentException and a bad key spec throws
            // InvalidKeySpecException. The catch below turns both into false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers exactly these bytes, so the JSON must be passed on unchanged.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                return true;
            Log.e(NativeInterface.LOG_TAG, "Purchase verification failed: the signature does not match.");
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(NativeInterface.LOG_TAG, "Purchase verification failed: " + e);
        }
        return false;
    }
}
