// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}
    /**
     * Unlike Minecraft's, these sounds enter no registry.
     */
    public static final SoundEvent ITEM_PICKUP = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.item.pickup"));
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = new Holder.Reference<>(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("ui.button.click")));
}
