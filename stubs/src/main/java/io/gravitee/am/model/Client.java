// Stands in for the host's application (client) type.
package io.gravitee.am.model;

public class Client {
}
