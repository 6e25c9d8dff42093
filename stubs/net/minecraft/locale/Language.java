// Stand-in for Minecraft's Language: the loaded translations (none unless one is injected).
package net.minecraft.locale;

import java.util.Map;

public abstract class Language {
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** A language backed by a key→text map. */
    public static Language fromMap(Map<String, String> map) {
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return map.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return map.containsKey(key); }
        };
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);
}
