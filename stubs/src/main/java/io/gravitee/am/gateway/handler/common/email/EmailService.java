// Stands in for the host's service that builds emails from templates.
package io.gravitee.am.gateway.handler.common.email;

import io.gravitee.am.common.email.Email;
import io.gravitee.am.model.Client;
import io.gravitee.am.model.Template;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface EmailService {
    EmailWrapper createEmail(Template template, Client client, List<String> to, Map<String, Object> params, Locale locale);

    class EmailWrapper {
        private final Email email;
        private final boolean fromDefaultTemplate;

        public EmailWrapper(Email email, boolean fromDefaultTemplate) {
            this.email = email;
            this.fromDefaultTemplate = fromDefaultTemplate;
        }

        public Email getEmail() {
            return email;
        }

        public boolean isFromDefaultTemplate() {
            return fromDefaultTemplate;
        }
    }
}
