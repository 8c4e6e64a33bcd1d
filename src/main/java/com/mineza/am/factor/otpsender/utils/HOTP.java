package com.mineza.am.factor.otpsender.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based one-time password, as in RFC 4226.
 */
public class HOTP {
    /**
     * Luhn table: the digit d doubled, with the two digits of the result summed, e.g. 7 gives 14,
     * then 1 + 4 = 5.
     */
    private static final int[] DOUBLED_DIGITS = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

    /**
     * A truncationOffset from 0 to 15 fixes where the code is read in the HMAC-SHA1 hash; any
     * other value reads it at the offset that the hash's last byte gives.
     */
    public static String generateOTP(byte[] secret, long movingFactor, int codeDigits, boolean addChecksum, int truncationOffset) throws GeneralSecurityException {
        byte[] counter = new byte[8];
        // Writes the counter big-endian into 8 bytes, lowest byte last, so counter 1 ends in byte
        // 0x01.
        for (int i = counter.length - 1; i >= 0; i--, movingFactor >>>= 8) {
            counter[i] = (byte) movingFactor;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "RAW"));
        byte[] hash = mac.doFinal(counter);

        // Offsets are capped below 16 because the SHA-1 hash has 20 bytes and 4 are read. The
        // last-byte nibble is also at most 15, so offset + 3 never passes byte 18.
        int offset = truncationOffset >= 0 && truncationOffset < hash.length - 4 ? truncationOffset : hash[hash.length - 1] & 0xf;
        // Masking the top byte with 0x7f clears the sign bit, so binary is never negative and the
        // modulo below never yields a negative code.
        int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16 | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
        long otp = binary % (long) Math.pow(10, codeDigits);
        int digits = codeDigits;
        if (addChecksum) {
            // The Luhn digit goes on the right, e.g. 755224 becomes 7552243.
            otp = otp * 10 + luhnChecksum(otp, codeDigits);
            digits++;
        }
        // Zero-pads to the full width, so a remainder of 1234 with 6 digits prints as 001234.
        return String.format("%0" + digits + "d", otp);
    }

    private static int luhnChecksum(long number, int digits) {
        int total = 0;
        // Runs exactly `digits` times, so leading zeros take part; a doubled 0 stays 0 and leaves
        // the sum unchanged. The rightmost digit is doubled because the check digit will follow
        // it. For 755224: 8 + 2 + 4 + 5 + 1 + 7 = 27, giving check digit 3.
        for (int i = 0; i < digits; i++, number /= 10) {
            int digit = (int) (number % 10);
            total += i % 2 == 0 ? DOUBLED_DIGITS[digit] : digit;
        }
        return (10 - total % 10) % 10;
    }
}
