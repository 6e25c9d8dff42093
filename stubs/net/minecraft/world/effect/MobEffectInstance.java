// Stand-in for Minecraft's MobEffectInstance: an effect on an entity, with its remaining ticks, level
// and display flags; it saves to NBT and loads back.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    /** One tick passes; false once the effect has run out. */
    public boolean tick() { return --duration > 0; }

    public Tag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.id().toString());
        tag.putInt("duration", duration);
        tag.putByte("amplifier", (byte) amplifier);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    /** The effect saved in this tag; null when its id names no known effect. */
    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        MobEffect effect = id == null ? null : MobEffects.byId(id);
        if (effect == null) return null;
        return new MobEffectInstance(effect, tag.getInt("duration"), tag.getByte("amplifier"),
            tag.getBoolean("ambient"), tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }

    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
