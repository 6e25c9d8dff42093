// Stand-in for Minecraft's SimpleSoundInstance: a sound to play, with pitch and volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    public final ResourceLocation location;
    public final float pitch;
    public final float volume;

    public SimpleSoundInstance(ResourceLocation location, float pitch, float volume) { this.location = location; this.pitch = pitch; this.volume = volume; }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) { return forUI(sound, pitch, 0.25f); }
    /**
     * Only id, pitch and volume are kept; Minecraft also sets MASTER source, no attenuation.
     */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(sound.getLocation(), pitch, volume); }
}
