// Stands in for the host's lookup of the domain's resources.
package io.gravitee.am.gateway.handler.manager.resource;

import io.gravitee.am.resource.api.ResourceProvider;

public interface ResourceManager {
    ResourceProvider getResourceProvider(String id);
}
