package com.lanrato.riversdk.functions.googleplay.billing.manager;

import android.util.Base64;

import com.lanrato.riversdk.common.utils.CheckUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the SHA1withRSA signature Google Play puts on purchase data against the app's Base64 public key.
 */
public final class PurchaseVerifier {

    private PurchaseVerifier() {
    }

    /**
     * @return true only when base64Signature is signedData's signature by base64PublicKey's key; false for empty input
     * @throws IOException when base64PublicKey is not a Base64 X.509 RSA public key
     */
    public static boolean verify(String base64PublicKey, String signedData, String base64Signature) throws IOException {
        if (CheckUtils.isEmpty(base64PublicKey) || CheckUtils.isEmpty(signedData) || CheckUtils.isEmpty(base64Signature)) {
            return false;
        }
        PublicKey key;
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (InvalidKeySpecException | IllegalArgumentException | NoSuchAlgorithmException e) {
            throw new IOException("Invalid public key: " + e, e);
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
