/*
 * Strategies for limiting events, each paired with a lowercase hyphenated name; the
 * name-to-strategy lookup map is filled once, when the enum class is initialized.
 */
package com.garletia.analytics.limiter;

import java.util.HashMap;
import java.util.Map;

public enum StrategyType {
    
    NONE("none"),
    RANDOM_SAMPLING("random-sampling"),
    TOP_N_ONLY("top-n"),
    ADAPTIVE_TOP_N("adaptive-top-n");
    
    private String name;
    
    private static final Map<String, StrategyType> NAME_TO_STRATEGY;
    
    static {
        NAME_TO_STRATEGY = new HashMap<String, StrategyType>();
        for (StrategyType s : StrategyType.values()) {
            // The map is keyed by the custom string, not the constant's name, so fromName("top-n")
            // gives TOP_N_ONLY but fromName("TOP_N_ONLY") gives null.
            NAME_TO_STRATEGY.put(s.name, s);
        }
    }
    
    StrategyType(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Matching is exact and case-sensitive, so any unknown string, or null, returns null rather
     * than throwing.
     */
    public static final StrategyType fromName(String name) {
        return NAME_TO_STRATEGY.get(name);
    }
}
