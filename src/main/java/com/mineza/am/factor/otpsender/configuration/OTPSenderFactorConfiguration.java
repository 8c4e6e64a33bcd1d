package com.mineza.am.factor.otpsender.configuration;

import com.mineza.am.factor.otpsender.model.Sender;

import io.gravitee.am.factor.api.FactorConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Settings shared by code generation and sending. An empty sender list means no code is delivered
 * and no expiry is stored.
 */
public class OTPSenderFactorConfiguration implements FactorConfiguration {
    /**
     * The number of digits in the returned HOTP.
     **/
    private int returnDigits = 6;

    /**
     * The time-step value (in seconds)
     *
     * This value determines how long a sent code stays valid.
     * The default value is 30 seconds.
     **/
    private long timeStep = 30;

    /**
     * The resources and the value to send a code using Email or SMS resources
     */
    private List<Sender> senders = Collections.emptyList();

    public int getReturnDigits() {
        return returnDigits;
    }

    public void setReturnDigits(int returnDigits) {
        this.returnDigits = returnDigits;
    }
    /**
     * Also the lifetime written to EXPIRATION_EPOCH when a code is sent.
     */
    public long getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(long timeStep) {
        this.timeStep = timeStep;
    }

    public List<Sender> getSenders() {
        return senders;
    }

    public void setSenders(List<Sender> senders) {
        this.senders = senders;
    }
}
