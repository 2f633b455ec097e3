/*
 * Holds a HashMap that starts empty; the class itself only offers clearing it.
 */
package com.aldetro.drasticdemo.ui;

import java.util.HashMap;
import java.util.Map;

public class ValueCache {
    private Map entries;

    public ValueCache() {
        this.entries = new HashMap();
    }

    public void clearEntries() {
        this.entries.clear();
    }
}
