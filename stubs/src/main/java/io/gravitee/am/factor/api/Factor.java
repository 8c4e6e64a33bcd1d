// Stands in for the host's factor plug-in base class.
package io.gravitee.am.factor.api;

public abstract class Factor<C extends FactorConfiguration, P extends FactorProvider> {
    public abstract Class<C> configuration();

    public abstract Class<P> provider();
}
