// Stands in for the host's MFA delivery request: channel, recipient and factor context.
package io.gravitee.am.resource.api.mfa;

import io.gravitee.am.factor.api.FactorContext;

public record MFALink(String channel, String target, FactorContext context) {
}
