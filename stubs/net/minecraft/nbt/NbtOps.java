// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags (string values only, as the mod's codecs need).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }
}
