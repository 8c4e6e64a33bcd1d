// Stands in for the host's email template names.
package io.gravitee.am.model;

public enum Template {
    MFA_CHALLENGE
}
