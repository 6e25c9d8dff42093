// Stand-in for Minecraft's MobEffects: the effects the mod names, and their lookup by id.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    private MobEffects() {}

    private static final Map<ResourceLocation, MobEffect> BY_ID = new LinkedHashMap<>();

    public static final MobEffect NIGHT_VISION = register("night_vision");

    private static MobEffect register(String path) {
        MobEffect effect = new MobEffect(ResourceLocation.withDefaultNamespace(path));
        BY_ID.put(effect.id(), effect);
        return effect;
    }

    /** The effect with this id; null when none is known. */
    static MobEffect byId(ResourceLocation id) { return BY_ID.get(id); }
}
