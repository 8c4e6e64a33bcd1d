// Stands in for the host's shared secret helper: random secrets in Base32.
package io.gravitee.am.factor.utils;

import org.apache.commons.codec.binary.Base32;

import java.security.SecureRandom;

public class SharedSecret {
    public static String generate() {
        byte[] secret = new byte[20];
        new SecureRandom().nextBytes(secret);
        return new Base32().encodeToString(secret);
    }

    public static byte[] base32Str2Bytes(String secret) {
        return new Base32().decode(secret);
    }
}
