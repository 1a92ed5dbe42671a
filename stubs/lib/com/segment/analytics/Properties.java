// Stand-in for the Segment analytics library's Properties (remote analytics service; the real
// client contacts outside hosts at start): a plain map of event properties.
package com.segment.analytics;

import java.util.HashMap;
import java.util.Map;

public class Properties extends HashMap<String, Object> {

    public Properties putValue(String key, Object value) {
        put(key, value);
        return this;
    }

    /** Every value as its text. */
    public Map<String, String> toStringMap() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }
}
