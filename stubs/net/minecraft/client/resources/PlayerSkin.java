// Stand-in for Minecraft's PlayerSkin: the texture a player's skin is drawn from.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {}
