// Stand-in for Mojang's InputConstants: key kinds and the key a mapping is bound to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        public Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
    }

    /** Whether a key is held in the window (the stand-in host sets held keys on the client). */
    public static boolean isKeyDown(long window, int key) { return net.minecraft.client.Minecraft.getInstance().heldModifier(key); }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    /** Puts the cursor at (x, y) in the window and sets its mode. */
    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
        org.lwjgl.glfw.GLFW.glfwSetCursorPos(window, x, y);
        org.lwjgl.glfw.GLFW.glfwSetInputMode(window, org.lwjgl.glfw.GLFW.GLFW_CURSOR, cursorMode);
    }
}
