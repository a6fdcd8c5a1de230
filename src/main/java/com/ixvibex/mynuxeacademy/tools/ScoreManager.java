/*
 * Enum singleton holding per-name counters in a static map. Only names registered in the static
 * block are tracked. For any other name, increment and reset do nothing and getScore returns -1.
 */
package com.ixvibex.mynuxeacademy.tools;

import com.ixvibex.mynuxeacademy.fragment.Aquabella2Fragment;

import java.util.HashMap;
import java.util.Map;

public enum ScoreManager {

    INSTANCE;

    /**
     * Keys are fully qualified class names, e.g. the one registered below.
     */
    private static final Map<String, Integer> scores = new HashMap<>();

    static {
        scores.put(Aquabella2Fragment.class.getName(), 0);
    }

    public void increment(String name) {
        if (scores.get(name) != null) {
            scores.put(name, scores.get(name) + 1);
        }
    }

    public void reset(String name) {
        if (scores.get(name) != null) {
            scores.put(name, 0);
        }
    }

    public int getScore(String name) {
        if (scores.get(name) != null) {
            return scores.get(name);
        }
        return -1;
    }

}
