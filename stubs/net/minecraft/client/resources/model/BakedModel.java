// Stand-in for Minecraft's BakedModel: a model, here known by its particle sprite.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class BakedModel {
    private final TextureAtlasSprite particle;

    public BakedModel(ResourceLocation particleSprite) { this.particle = new TextureAtlasSprite(new SpriteContents(particleSprite)); }

    public TextureAtlasSprite getParticleIcon() { return particle; }
}
