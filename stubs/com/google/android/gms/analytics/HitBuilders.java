// Stand-in for Google Analytics' HitBuilders: builds an event hit holding its category and action.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    static final String CATEGORY = "category";
    static final String ACTION = "action";

    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder(String category, String action) {
            params.put(CATEGORY, category);
            params.put(ACTION, action);
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
