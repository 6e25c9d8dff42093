// Stand-in for Minecraft's SpriteContents: a sprite's name (e.g. minecraft:item/stick).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;

    public SpriteContents(ResourceLocation name) { this.name = name; }

    public ResourceLocation name() { return name; }
}
