/*
 * Static helpers for request builders: one wraps a single value under the data key, and one hashes
 * a secret together with data.
 */
package com.braberix.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class Util {
    private Util() {
    }

    /**
     * A data map holding one value, as a string, under ParsingRule.DATA.
     */
    public static Map<String, Object> simpleDataMap(Object value) {
        Map<String, Object> map = new HashMap<>();
        // String.valueOf turns null into the text null, so the map never holds a null value.
        map.put(ParsingRule.DATA.getName(), String.valueOf(value));
        return map;
    }

    /**
     * Proof that the sender of data knows the shared secret: SHA-256 over the secret and the data.
     */
    public static byte[] proof(String sharedSecret, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(sharedSecret.getBytes(StandardCharsets.UTF_8));
            // Without this byte, secret ab with data c would hash the same as secret a with data
            // bc.
            digest.update((byte) 0);
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
