// Stands in for the host's MFA error of the same name.
package io.gravitee.am.common.exception.mfa;

public class InvalidCodeException extends RuntimeException {
    public InvalidCodeException(String message) {
        super(message);
    }
}
