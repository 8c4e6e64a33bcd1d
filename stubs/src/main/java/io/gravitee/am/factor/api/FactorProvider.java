// Stands in for the host's factor provider interface.
package io.gravitee.am.factor.api;

import io.gravitee.am.model.factor.EnrolledFactor;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

public interface FactorProvider {
    Completable verify(FactorContext context);

    Single<Enrollment> enroll(String account);

    boolean checkSecurityFactor(EnrolledFactor factor);

    boolean needChallengeSending();

    Completable sendChallenge(FactorContext context);

    boolean useVariableFactorSecurity();

    Single<EnrolledFactor> changeVariableFactorSecurity(EnrolledFactor factor);
}
