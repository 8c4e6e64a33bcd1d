/*
 * Implements a counter-based one-time code factor whose codes are delivered through configured
 * email or MFA resources. sendChallenge advances the stored MOVING_FACTOR counter once the stored
 * EXPIRATION_EPOCH has passed, derives an HOTP from the shared secret and counter, and sends it
 * through each configured sender. It then stores a new expiry and saves the factor. verify
 * recomputes the code from that same stored state and checks the expiry, so it depends on the
 * counter and secret left by the last sendChallenge. changeVariableFactorSecurity bumps the
 * counter and drops the expiry.
 */
package com.mineza.am.factor.otpsender.provider;

import com.mineza.am.factor.otpsender.configuration.OTPSenderFactorConfiguration;
import com.mineza.am.factor.otpsender.model.Sender;
import com.mineza.am.factor.otpsender.utils.HOTP;

import io.gravitee.am.common.exception.mfa.InvalidCodeException;
import io.gravitee.am.common.exception.mfa.SendChallengeException;
import io.gravitee.am.factor.api.Enrollment;
import io.gravitee.am.factor.api.FactorContext;
import io.gravitee.am.factor.api.FactorProvider;
import io.gravitee.am.factor.utils.SharedSecret;
import io.gravitee.am.gateway.handler.common.email.EmailService;
import io.gravitee.am.gateway.handler.manager.resource.ResourceManager;
import io.gravitee.am.gateway.handler.root.service.user.UserService;
import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.model.Template;
import io.gravitee.am.model.factor.EnrolledFactor;
import io.gravitee.am.model.factor.EnrolledFactorSecurity;
import io.gravitee.am.resource.api.ResourceProvider;
import io.gravitee.am.resource.api.email.EmailSenderProvider;
import io.gravitee.am.resource.api.mfa.MFALink;
import io.gravitee.am.resource.api.mfa.MFAResourceProvider;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class OTPSenderFactorProvider implements FactorProvider {
    private static Logger logger = LoggerFactory.getLogger(OTPSenderFactorProvider.class);

    private static final String RECIPIENT_CONTEXT_KEY = "recipient";
    /**
     * Template key for the absolute expiry in epoch milliseconds; it is only set when the template
     * values do not already hold it.
     */
    private static final String EMAIL_EXPIRE_AT_CONTEXT_KEY = "expireAfter";
    /**
     * Template key for the code lifetime in seconds, taken from the configured time step.
     */
    private static final String EMAIL_EXPIRE_AFTER_SEC_CONTEXT_KEY = "expireAfterSeconds";

    /**
     * Supplies the digit count, time step and sender list used by every method below.
     */
    @Autowired
    private OTPSenderFactorConfiguration configuration;

    @Override
    public Completable verify(FactorContext context) {
        // Both values come from context data. A missing code, secret or stored expiry raises an
        // exception inside the emitter, which the catch reports as an invalid code rather than an
        // unhandled failure.
        String code = context.getData("code", String.class);
        EnrolledFactor enrolledFactor = context.getData("enrolledFactor", EnrolledFactor.class);

        return Completable.create(emitter -> {
            try {
                // The code is recomputed from the stored secret and current counter, so it only
                // matches while the counter is still the one used when the code was sent.
                String otpCode = generateOTP(enrolledFactor);

                if (!code.equals(otpCode)) {
                    emitter.onError(new InvalidCodeException("Invalid 2FA Code"));
                    return;
                }

                // check expiration
                if (Instant.now().isAfter(Instant.ofEpochMilli(enrolledFactor.getSecurity().getData("EXPIRATION_EPOCH", Long.class)))) {
                    emitter.onError(new InvalidCodeException("Invalid 2FA Code"));
                }

                emitter.onComplete();
            } catch (Exception ex) {
                logger.error("An error has occurred when validating 2FA code", ex);
                emitter.onError(new InvalidCodeException("Invalid 2FA Code"));
            }
        });
    }

    @Override
    public Single<Enrollment> enroll(String account) {
        // Each enrollment gets a fresh shared secret; no counter is stored yet, and the counter is
        // read as 0 until it is first incremented.
        return Single.just(new Enrollment(SharedSecret.generate()));
    }

    @Override
    public boolean checkSecurityFactor(EnrolledFactor factor) {
        // A null factor counts as valid; only a present factor lacking its security object or
        // secret value is rejected.
        boolean valid = true;
        if (factor != null) {
            EnrolledFactorSecurity securityFactor = factor.getSecurity();
            if (securityFactor == null || securityFactor.getValue() == null) {
                logger.warn("No shared secret in form - did you forget to include shared secret value ?");
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public boolean needChallengeSending() {
        return true;
    }

    @Override
    public Completable sendChallenge(FactorContext context) {
        List<Sender> senders = configuration.getSenders();
        // With no senders the call succeeds without generating a code or touching the stored
        // expiry.
        if (senders == null || senders.isEmpty()) {
            logger.warn("No sender has been set for the OTP Sender Factor");
            return Completable.complete();
        }

        ResourceManager resourceManager = context.getComponent(ResourceManager.class);
        EnrolledFactor enrolledFactor = context.getData("enrolledFactor", EnrolledFactor.class);
        // The expiry is fixed once per call, so every sender and the saved EXPIRATION_EPOCH share
        // one deadline; with the default 30-second step, a send at time t is valid until t+30s.
        Date expiryDate = new Date(Instant.now().plusSeconds(configuration.getTimeStep()).toEpochMilli());

        // check expiration
        if (enrolledFactor.getSecurity().getData("EXPIRATION_EPOCH", Long.class) != null &&
                Instant.now().isAfter(Instant.ofEpochMilli(enrolledFactor.getSecurity().getData("EXPIRATION_EPOCH", Long.class)))) {
            // Only an expired code rolls the counter forward. A resend within the time step reuses
            // the same counter and therefore sends the same code.
            incrementMovingFactor(enrolledFactor);
        }

        // The code is generated before any sending, so all senders deliver one code. A failure
        // here throws SendChallengeException directly from this method instead of returning an
        // error Completable.
        String code = generateOTP(enrolledFactor);

        return Observable.fromIterable(senders)
                .flatMapCompletable(sender -> {
                    try {
                        // A missing resource is skipped with a warning instead of failing the
                        // whole send.
                        ResourceProvider provider = resourceManager.getResourceProvider(sender.getResource());
                        if (provider == null) {
                            logger.warn("No resource with ID {} has been found to send the challenge", sender.getResource());
                            return Completable.complete();
                        }

                        // The sender's to value is evaluated by the context template engine to get
                        // the actual recipient.
                        String recipient = context.getTemplateEngine().getValue(sender.getTo(), String.class);
                        if (provider instanceof MFAResourceProvider) {
                            MFAResourceProvider mfaResourceProvider = (MFAResourceProvider) provider;
                            // The code and recipient are written into the context data, which
                            // travels to the resource inside the MFALink.
                            context.getData().put("code", code);
                            context.getData().put(RECIPIENT_CONTEXT_KEY, recipient);
                            return mfaResourceProvider.send(new MFALink(null, recipient, context));
                        } else if (provider instanceof EmailSenderProvider) {
                            EmailSenderProvider emailSenderProvider = (EmailSenderProvider) provider;
                            EmailService emailService = context.getComponent(EmailService.class);
                            Map<String, Object> params = context.getTemplateValues();
                            params.put("code", code);
                            params.put(EMAIL_EXPIRE_AFTER_SEC_CONTEXT_KEY, configuration.getTimeStep());
                            // putIfAbsent keeps an expiry value the template values already carry
                            // instead of replacing it.
                            params.putIfAbsent(EMAIL_EXPIRE_AT_CONTEXT_KEY, expiryDate.getTime());
                            // Needs a lang entry in the context data. Without it this throws, and
                            // the catch fails the send.
                            EmailService.EmailWrapper emailWrapper = emailService.createEmail(Template.MFA_CHALLENGE, context.getClient(), Arrays.asList(recipient), params, new Locale(context.getData().get("lang").toString()));
                            return emailSenderProvider.sendMessage(emailWrapper.getEmail(), emailWrapper.isFromDefaultTemplate());
                        } else {
                            logger.warn("Resource with ID {} can't be used to send the challenge", sender.getResource());
                            return Completable.complete();
                        }
                    } catch (Exception ex) {
                        // Synchronous failures become an error Completable, so the error handler
                        // at the end still wraps them.
                        return Completable.error(ex);
                    }
                }).andThen(Completable.defer(() -> {
                    // Deferred so that the expiry is stored and the factor saved only after every
                    // sender has completed; if any send fails, nothing is persisted.
                    UserService userService = context.getComponent(UserService.class);
                    // This is the same deadline passed to the email template, so verify checks
                    // against what the user was told.
                    enrolledFactor.getSecurity().putData("EXPIRATION_EPOCH", expiryDate.getTime());
                    return userService.addFactor(context.getUser().getId(), enrolledFactor, new DefaultUser(context.getUser())).ignoreElement();
                })).onErrorResumeNext(ex -> {
                    if (ex instanceof SendChallengeException) {
                        return Completable.error(ex);
                    }
                    logger.error("An error has occurred when sending the challenge", ex);
                    return Completable.error(new SendChallengeException(ex.getMessage()));
                });
    }

    @Override
    public boolean useVariableFactorSecurity() {
        return true;
    }

    @Override
    public Single<EnrolledFactor> changeVariableFactorSecurity(EnrolledFactor factor) {
        // Advancing the counter stops a previously sent code from matching. Clearing the expiry
        // lets the next sendChallenge skip its own increment and start from this counter.
        return Single.fromCallable(() -> {
            incrementMovingFactor(factor);
            factor.getSecurity().removeData("EXPIRATION_EPOCH");
            return factor;
        });
    }

    private void incrementMovingFactor(EnrolledFactor factor) {
        // A missing counter is treated as 0, so the first increment stores 1.
        long counter = factor.getSecurity().getData("MOVING_FACTOR", Number.class) != null ? factor.getSecurity().getData("MOVING_FACTOR", Number.class).longValue() : 0;
        factor.getSecurity().putData("MOVING_FACTOR", counter + 1);
    }

    private String generateOTP(EnrolledFactor enrolledFactor) {
        try {
            String sharedSecret = enrolledFactor.getSecurity().getValue();
            long movingFactor = enrolledFactor.getSecurity().getData("MOVING_FACTOR", Number.class) != null ? enrolledFactor.getSecurity().getData("MOVING_FACTOR", Number.class).longValue() : 0;
            // The base32-decoded secret and the counter feed the HOTP; the digit count comes from
            // the configuration, 6 by default.
            return HOTP.generateOTP(SharedSecret.base32Str2Bytes(sharedSecret), movingFactor, configuration.getReturnDigits(), false, 0);
        } catch (Exception ex) {
            logger.error("Unable to generate OTP code", ex);
            // Any failure, such as a missing secret, is rethrown as SendChallengeException, which
            // verify's catch turns into an invalid code.
            throw new SendChallengeException("Unable to generate OTP code");
        }
    }
}
