/*
 * Gives SHA-1 digests and turns a finished digest into lowercase hex; callers feed bytes into the
 * MessageDigest from getSha1, then hand it to digest.
 */
package com.torrotro.deployit.util;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JavaCryptoUtils {

    public static MessageDigest getSha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1, so callers get no checked exception.
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    /**
     * Completes the digest and returns it as lowercase hex.
     */
    public static String digest(MessageDigest digest) {
        return BaseEncoding.base16().lowerCase().encode(digest.digest());
    }
}
