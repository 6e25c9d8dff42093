// Stand-in for Minecraft's EntityRenderDispatcher: draws an entity's model. Nothing is drawn; the GUI the pose belongs
// to records a "model" labelled with the entity's name, so a screen's content can be read, and a "nametag" where the
// game would draw the name above it (another player, or a named entity) unless a listener of the loader's
// RenderNameTagEvent hides it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private boolean renderShadow = true;

    public void overrideCameraOrientation(Quaternionf orientation) {}
    public void setRenderShadow(boolean renderShadow) { this.renderShadow = renderShadow; }
    public boolean shouldRenderShadow() { return renderShadow; }

    public void render(Entity entity, double x, double y, double z, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (pose.graphics == null) return;
        pose.graphics.recordModel(entity.getName().getString(), 1f);
        boolean named = entity.getCustomName() != null
            || entity instanceof net.minecraft.world.entity.player.Player && entity != net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        if (!named) return;
        net.minecraft.network.chat.Component name = entity.getCustomName() != null ? entity.getCustomName() : entity.getName();
        net.neoforged.neoforge.client.event.RenderNameTagEvent event =
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderNameTagEvent(entity, name));
        if (event.getCanRender() != net.neoforged.neoforge.common.util.TriState.FALSE) pose.graphics.recordNameTag(name.getString());
    }
}
