// Stand-in for DataFixerUpper's DynamicOps: reads and builds values of one data format (JSON, NBT);
// only the string values the mod's codecs use.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T createString(String value);
    DataResult<String> getStringValue(T input);
}
