/*
 * Checks generateOTP on a fixed 20-byte secret: offsets -1 and 16 fall back to dynamic truncation,
 * offset 0 reads the first four hash bytes, and the checksum flag appends a Luhn digit.
 */
package com.mineza.am.factor.otpsender.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HOTPTest {
    private static final byte[] SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void generatesRfc4226Codes() throws Exception {
        assertEquals("755224", HOTP.generateOTP(SECRET, 0, 6, false, -1));
        assertEquals("287082", HOTP.generateOTP(SECRET, 1, 6, false, 16));
        assertEquals("717529", HOTP.generateOTP(SECRET, 1, 6, false, 0));
        assertEquals("7552243", HOTP.generateOTP(SECRET, 0, 6, true, -1));
    }
}
