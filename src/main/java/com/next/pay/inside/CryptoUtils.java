/*
 * Computes the MD5 digest of a byte array and returns it as Base64 with no line breaks, through
 * one shared instance that holds no state.
 */
package com.next.pay.inside;

import com.next.pay.util.Base64Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    private static final CryptoUtils INSTANCE = new CryptoUtils();

    public static CryptoUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The MD5 digest of the bytes, in Base64.
     */
    public String sign(byte[] bytes) {
        try {
            return Base64Utils.encode(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer MD5, so this exception is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
