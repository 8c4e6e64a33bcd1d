// Stands in for the host's MFA (such as SMS) resource type.
package io.gravitee.am.resource.api.mfa;

import io.gravitee.am.resource.api.ResourceProvider;
import io.reactivex.rxjava3.core.Completable;

public interface MFAResourceProvider extends ResourceProvider {
    Completable send(MFALink link);
}
