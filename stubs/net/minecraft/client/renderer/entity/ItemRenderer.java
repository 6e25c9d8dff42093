// Stand-in for Minecraft's ItemRenderer: the model an item stack is drawn with (its default flat item model).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    /** The item's model: layer0 is the sprite `<namespace>:item/<path>`. */
    public BakedModel getModel(ItemStack stack, Object level, LivingEntity entity, int seed) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return new BakedModel(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
    }
}
