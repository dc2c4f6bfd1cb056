package com.misavik.vmatch_player.sdk.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of a downloaded SDK update with the public key the caller loads.
 */
public class RSA {

    private static final String SIGN_ALGORITHM = "SHA1WithRSA";

    private static PublicKey mPublicKey = null;

    /**
     * Loads a Base64 X.509 RSA public key. A blank or broken key loads nothing and returns false,
     * and a key loaded before is dropped.
     */
    public static synchronized boolean loadPublicKey(String publicKey) {
        mPublicKey = null;
        try {
            if (publicKey == null || publicKey.trim().length() == 0) {
                return false;
            }
            byte[] encoded = Base64.decode(publicKey, Base64.DEFAULT);
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * @param data    the signed text
     * @param hexSign the signature as hex
     * @return true only when a key is loaded and the signature matches data
     */
    public static synchronized boolean verifyHexStringSign(String data, String hexSign) {
        try {
            if (mPublicKey == null || data == null || hexSign == null) {
                return false;
            }
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(mPublicKey);
            signature.update(data.getBytes("UTF-8"));
            return signature.verify(hexToBytes(hexSign));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
