// Stands in for the host's user store.
package io.gravitee.am.gateway.handler.root.service.user;

import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.model.User;
import io.gravitee.am.model.factor.EnrolledFactor;
import io.reactivex.rxjava3.core.Single;

public interface UserService {
    Single<User> addFactor(String userId, EnrolledFactor factor, DefaultUser principal);
}
