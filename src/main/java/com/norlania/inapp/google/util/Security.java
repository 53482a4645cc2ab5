package com.norlania.inapp.google.util;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by the store, with the app's RSA public key that the
 * engine passes to CheckBillingSupport.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey the X.509 public key, Base64-encoded
     * @param signedData the purchase JSON as the store signed it
     * @param signature its Base64 signature
     * @return true only for a valid signature; false, never an exception, for anything else
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // An empty signedData still goes on to verification; only null is refused.
        if (base64PublicKey == null || base64PublicKey.isEmpty() || signedData == null || signature == null || signature.isEmpty()) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // These must be the same bytes the store signed, so the JSON string is encoded as
            // UTF-8.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
