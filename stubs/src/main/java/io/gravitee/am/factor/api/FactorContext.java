// Stands in for the host's factor call context: its components and data, with "user" and "client".
package io.gravitee.am.factor.api;

import io.gravitee.am.model.Client;
import io.gravitee.am.model.User;
import io.gravitee.el.TemplateEngine;

import java.util.HashMap;
import java.util.Map;

public class FactorContext {
    private final Map<Class<?>, Object> components;
    private final Map<String, Object> data;

    public FactorContext(Map<Class<?>, Object> components, Map<String, Object> data) {
        this.components = components;
        this.data = data;
    }

    public <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }

    public Map<String, Object> getData() {
        return data;
    }

    public <T> T getData(String key, Class<T> type) {
        return type.cast(data.get(key));
    }

    public TemplateEngine getTemplateEngine() {
        TemplateEngine engine = TemplateEngine.templateEngine();
        engine.getTemplateContext().setVariable("user", getUser());
        return engine;
    }

    public Map<String, Object> getTemplateValues() {
        return new HashMap<>(Map.of("user", getUser()));
    }

    public Client getClient() {
        return getData("client", Client.class);
    }

    public User getUser() {
        return getData("user", User.class);
    }
}
