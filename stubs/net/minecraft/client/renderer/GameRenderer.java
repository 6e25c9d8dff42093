// Stand-in for Minecraft's GameRenderer: the core shaders the mod draws with, and the camera's post effect.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** The post effect that belongs to the entity the camera is in (none here). */
    public void checkEntityPostEffect(net.minecraft.world.entity.Entity entity) {}

    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
}
