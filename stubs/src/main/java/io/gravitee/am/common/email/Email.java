// Stands in for the host's email message.
package io.gravitee.am.common.email;

import java.util.List;

public record Email(List<String> to, String subject, String content) {
}
