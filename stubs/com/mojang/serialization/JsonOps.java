// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override public JsonElement createString(String value) { return new JsonPrimitive(value); }

    @Override public DataResult<String> getStringValue(JsonElement input) {
        // Only strings pass here; DataFixerUpper's JsonOps also gives a number's text.
        if (input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()) return DataResult.success(input.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }
}
