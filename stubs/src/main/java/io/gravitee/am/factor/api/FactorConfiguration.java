// Stands in for the host's factor settings type.
package io.gravitee.am.factor.api;

public interface FactorConfiguration {
}
