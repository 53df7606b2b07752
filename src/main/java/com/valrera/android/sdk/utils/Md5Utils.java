/*
 * Hashes the UTF-8 bytes of the text with MD5.
 */
package com.valrera.android.sdk.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The request signature: the MD5 digest of the text, as 32 lowercase hex digits.
 */
public class Md5Utils {
    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x pads with zeros, so a digest that starts with 0x0f keeps its leading 0; signum 1
        // keeps the number positive.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
