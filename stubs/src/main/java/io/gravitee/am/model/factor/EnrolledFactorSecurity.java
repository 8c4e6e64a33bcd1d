// Stands in for the host's enrolled factor secret and its data.
package io.gravitee.am.model.factor;

import java.util.HashMap;
import java.util.Map;

public class EnrolledFactorSecurity {
    private final String value;
    private final Map<String, Object> data;

    public EnrolledFactorSecurity(String value, Map<String, Object> data) {
        this.value = value;
        this.data = new HashMap<>(data);
    }

    public String getValue() {
        return value;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public <T> T getData(String key, Class<T> type) {
        return type.cast(data.get(key));
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }

    public void removeData(String key) {
        data.remove(key);
    }
}
