/*
 * Runs the OTP sender factor through the in-memory Gateway: each test builds it from settings
 * JSON, enrolls user-1, calls send and verify, then checks the delivery lines and the saved
 * factor. Tests edit the saved EXPIRATION_EPOCH to force expiry, which works because each gateway
 * call copies the stored factor into a fresh context.
 */
package com.mineza.am.factor.otpsender;

import static org.junit.jupiter.api.Assertions.*;

import io.gravitee.am.common.exception.mfa.InvalidCodeException;
import io.gravitee.am.common.exception.mfa.SendChallengeException;
import io.gravitee.am.gateway.Gateway;
import io.gravitee.am.model.User;
import io.gravitee.am.model.factor.EnrolledFactor;
import io.gravitee.am.model.factor.EnrolledFactorSecurity;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OTPSenderFactorTest {
    /**
     * The gateway has no fax resource, so only email and sms deliver, with sms last as lastCode
     * needs.
     */
    private static final String SENDERS = "\"senders\": [{\"resource\": \"email\", \"to\": \"{#user.email}\"}, {\"resource\": \"fax\", \"to\": \"{#user.email}\"}, {\"resource\": \"sms\", \"to\": \"{#user.phoneNumber}\"}]";

    private static Gateway enrolled(String settings) throws Exception {
        Gateway gateway = new Gateway(settings, new User("user-1", "a@b.c", "+33600"));
        assertTrue(gateway.enroll());
        return gateway;
    }

    /**
     * Takes the text after the last space, which is the bare code only on an sms line; email lines
     * end in "seconds".
     */
    private static String lastCode(Gateway gateway) {
        String line = gateway.deliveries.get(gateway.deliveries.size() - 1);
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /**
     * Edits here reach the next send or verify, which copy this stored factor.
     */
    private static EnrolledFactorSecurity saved(Gateway gateway) {
        return gateway.factors.get("user-1").getSecurity();
    }

    @Test
    void loadsSettingsIntoProvider() throws Exception {
        Gateway gateway = enrolled("{\"returnDigits\": 8, " + SENDERS + "}");
        gateway.send();
        assertTrue(lastCode(gateway).matches("\\d{8}"));
    }

    @Test
    void acceptsOnlyFactorsWithSecret() throws Exception {
        Gateway gateway = enrolled("{}");
        // Both a null secret and a missing security are refused.
        assertFalse(gateway.provider.checkSecurityFactor(new EnrolledFactor(new EnrolledFactorSecurity(null, Map.of()))));
        assertFalse(gateway.provider.checkSecurityFactor(new EnrolledFactor(null)));
    }

    @Test
    void sendsOneCodeToEachKnownResourceAndResendsItUntilExpiry() throws Exception {
        Gateway gateway = enrolled("{\"timeStep\": 30, " + SENDERS + "}");
        gateway.send();
        String code = lastCode(gateway);
        // Email uses the MFA_CHALLENGE template with the 30-second time step; sms carries the code
        // alone.
        assertEquals(List.of("email to [a@b.c]: Your code is " + code + ", valid for 30 seconds", "sms to +33600: " + code), gateway.deliveries);
        // Expiry is saved in epoch milliseconds about timeStep ahead; 29000 leaves a second of
        // slack.
        assertTrue(saved(gateway).getData("EXPIRATION_EPOCH", Long.class) > System.currentTimeMillis() + 29000);

        gateway.send();
        assertEquals(code, lastCode(gateway));
        // Epoch 0 counts as expired, so the next send issues a new code.
        saved(gateway).putData("EXPIRATION_EPOCH", 0L);
        gateway.send();
        assertNotEquals(code, lastCode(gateway));
    }

    @Test
    void sendsAndSavesNothingWithoutSenders() throws Exception {
        Gateway gateway = enrolled("{}");
        gateway.send();
        assertTrue(gateway.deliveries.isEmpty());
        assertNull(saved(gateway).getData("EXPIRATION_EPOCH", Long.class));

        // The stub User has no fax property; the failed send must save no expiry.
        Gateway failing = enrolled("{\"senders\": [{\"resource\": \"email\", \"to\": \"{#user.fax}\"}]}");
        assertThrows(SendChallengeException.class, failing::send);
        assertNull(saved(failing).getData("EXPIRATION_EPOCH", Long.class));
    }

    @Test
    void verifiesTheSentCodeOnceBeforeExpiry() throws Exception {
        Gateway gateway = enrolled("{" + SENDERS + "}");
        List<Throwable> undelivered = new ArrayList<>();
        // Replaces the gateway's logging handler, so a verify that signals a second error after
        // its first shows up here.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        assertThrows(InvalidCodeException.class, () -> gateway.verify("wrong"));
        assertEquals(List.of(), undelivered);
        gateway.send();
        String code = lastCode(gateway);
        // A wrong code neither passes nor uses up the sent one, which still verifies next.
        assertEquals("Invalid 2FA Code", assertThrows(InvalidCodeException.class, () -> gateway.verify("wrong")).getMessage());
        gateway.verify(code);
        assertThrows(InvalidCodeException.class, () -> gateway.verify(code));

        gateway.send();
        String next = lastCode(gateway);
        assertNotEquals(code, next);
        // An expiry just past rejects an otherwise valid code.
        saved(gateway).putData("EXPIRATION_EPOCH", System.currentTimeMillis() - 1);
        assertThrows(InvalidCodeException.class, () -> gateway.verify(next));
    }
}
