// Stand-in for Mojang's PoseStack: a stack of transforms; GuiGraphics maps the positions it records through the top one.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        Pose(Matrix4f pose) { this.pose = pose; }
        public Matrix4f pose() { return pose; }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();
    /** The GUI this stack belongs to, when it is a GuiGraphics' pose (models drawn through it are recorded there). */
    public net.minecraft.client.gui.GuiGraphics graphics;

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public void pushPose() { stack.push(new Pose(new Matrix4f(stack.peek().pose))); }
    public void popPose() { if (stack.size() > 1) stack.pop(); }
    public Pose last() { return stack.peek(); }
    public void translate(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void scale(float x, float y, float z) { stack.peek().pose.scale(x, y, z); }
    public void mulPose(Quaternionf q) { stack.peek().pose.rotate(q); }
    public void setIdentity() { stack.peek().pose.identity(); }

    /** Where a point drawn at (x, y) under the current transform lands on the screen. */
    public float[] map(float x, float y) {
        Vector3f v = stack.peek().pose.transformPosition(new Vector3f(x, y, 0));
        return new float[] { v.x, v.y };
    }
}
