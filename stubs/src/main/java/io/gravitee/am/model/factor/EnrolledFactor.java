// Stands in for the host's enrolled factor.
package io.gravitee.am.model.factor;

public class EnrolledFactor {
    private final EnrolledFactorSecurity security;

    public EnrolledFactor(EnrolledFactorSecurity security) {
        this.security = security;
    }

    public EnrolledFactorSecurity getSecurity() {
        return security;
    }
}
