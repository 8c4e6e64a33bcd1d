// Stands in for the host's email resource type.
package io.gravitee.am.resource.api.email;

import io.gravitee.am.common.email.Email;
import io.gravitee.am.resource.api.ResourceProvider;
import io.reactivex.rxjava3.core.Completable;

public interface EmailSenderProvider extends ResourceProvider {
    Completable sendMessage(Email email, boolean fromDefaultTemplate);
}
