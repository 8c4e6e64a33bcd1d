// Stands in for the host's domain resource type.
package io.gravitee.am.resource.api;

public interface ResourceProvider {
}
