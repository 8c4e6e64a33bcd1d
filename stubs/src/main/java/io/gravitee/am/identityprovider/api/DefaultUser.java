// Stands in for the host's authenticated principal.
package io.gravitee.am.identityprovider.api;

import io.gravitee.am.model.User;

public class DefaultUser {
    private final User user;

    public DefaultUser(User user) {
        this.user = user;
    }
}
