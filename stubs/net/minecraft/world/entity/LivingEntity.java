// Stand-in for Minecraft's LivingEntity: an entity that can die, with effects and equipment.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    /** What is worn or held in [slot]; empty when nothing is. */
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }

    /** Body and head yaw, now and a tick ago (the renderer blends between them). */
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;

    public LivingEntity(UUID uuid, String name) { super(uuid, name); }
    public LivingEntity(EntityType<?> type, UUID uuid, String name) { super(type, uuid, name); }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public MobEffectInstance getEffect(MobEffect effect) { return activeEffects.get(effect); }

    /** Adds the effect, replacing one of the same kind. */
    public boolean addEffect(MobEffectInstance instance) {
        activeEffects.put(instance.getEffect(), instance);
        return true;
    }

    public boolean removeEffect(MobEffect effect) { return activeEffects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    /** One tick passes for every effect; those that ran out are removed. */
    protected void tickEffects() { activeEffects.values().removeIf(e -> !e.tick()); }
}
