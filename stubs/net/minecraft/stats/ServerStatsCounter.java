// Stand-in for Minecraft's ServerStatsCounter: a player's statistics, counted per type and value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<List<Object>, Integer> values = new HashMap<>();

    public <T> int getValue(StatType<T> type, T value) { return values.getOrDefault(List.of(type, value), 0); }

    public <T> void increment(StatType<T> type, T value, int by) { values.merge(List.of(type, value), by, Integer::sum); }
}
