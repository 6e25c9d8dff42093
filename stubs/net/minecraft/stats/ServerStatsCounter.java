// Stand-in for Minecraft's ServerStatsCounter: one player's statistics, counted while they play.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<String, Integer> values = new HashMap<>();

    private static <T> String key(StatType<T> type, T value) { return type + "/" + value; }

    public <T> int getValue(StatType<T> type, T value) { return values.getOrDefault(key(type, value), 0); }

    public <T> void increment(StatType<T> type, T value, int by) { values.merge(key(type, value), by, Integer::sum); }
}
