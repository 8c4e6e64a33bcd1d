// Stands in for the host's MFA error of the same name.
package io.gravitee.am.common.exception.mfa;

public class SendChallengeException extends RuntimeException {
    public SendChallengeException(String message) {
        super(message);
    }
}
