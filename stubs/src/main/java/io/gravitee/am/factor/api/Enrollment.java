// Stands in for the host's enrollment result.
package io.gravitee.am.factor.api;

public class Enrollment {
    private final String key;

    public Enrollment(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
