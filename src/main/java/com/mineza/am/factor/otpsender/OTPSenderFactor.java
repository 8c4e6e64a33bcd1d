/*
 * Ties this factor plugin to its configuration and provider types by returning their class objects
 * from the two overridden Factor methods.
 */
package com.mineza.am.factor.otpsender;

import com.mineza.am.factor.otpsender.configuration.OTPSenderFactorConfiguration;
import com.mineza.am.factor.otpsender.provider.OTPSenderFactorProvider;

import io.gravitee.am.factor.api.Factor;

public class OTPSenderFactor extends Factor<OTPSenderFactorConfiguration, OTPSenderFactorProvider> {

    @Override
    public Class<OTPSenderFactorConfiguration> configuration() {
        return OTPSenderFactorConfiguration.class;
    }

    @Override
    public Class<OTPSenderFactorProvider> provider() {
        return OTPSenderFactorProvider.class;
    }
}
