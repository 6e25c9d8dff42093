// Stand-in for Minecraft's SoundManager: plays nothing; it keeps the id of each sound played and hands it to the host's listener.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    public static Consumer<ResourceLocation> listener = id -> {};
    public final List<ResourceLocation> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) { played.add(sound.location); listener.accept(sound.location); }
}
