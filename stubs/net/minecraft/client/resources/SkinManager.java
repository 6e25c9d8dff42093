// Stand-in for Minecraft's SkinManager: no skins are downloaded here, so every profile gets the default skin.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    public static final PlayerSkin DEFAULT = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));

    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) { return CompletableFuture.completedFuture(DEFAULT); }
    public PlayerSkin getInsecureSkin(GameProfile profile) { return DEFAULT; }
}
