// Stand-in for Minecraft's EntityRenderDispatcher: draws an entity's model. Nothing is drawn; the GUI the pose belongs
// to records a "model" labelled with the entity's name, so a screen's content can be read.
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
        if (pose.graphics != null) pose.graphics.recordModel(entity.getName().getString(), 1f);
    }
}
