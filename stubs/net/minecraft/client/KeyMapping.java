// Stand-in for Minecraft's KeyMapping: a named key binding with a category; it counts presses and knows whether it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    /** Every mapping made, by name, as the game's key list holds them. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    /** Re-reads every mapping's key state from the keyboard (here: the keys the host holds). */
    public static void setAll() {
        for (KeyMapping k : ALL.values()) if (k.key.getType() == InputConstants.Type.KEYSYM && !k.isUnbound()) k.down = Minecraft.getInstance().heldModifier(k.key.getValue());
    }

    /** Every mapping goes up. */
    public static void releaseAll() { for (KeyMapping k : ALL.values()) k.down = false; }

    public boolean matches(int keyCode, int scanCode) { return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode; }
    public boolean matchesMouse(int button) { return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button; }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public boolean isDown() { return down; }
    public boolean isUnbound() { return key.getValue() == -1; }

    /** The key goes down (a press is counted) or up. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The key's name as shown to the player: its character for a printable key, else a key name. */
    public Component getTranslatedKeyMessage() {
        int v = key.getValue();
        if (v >= 32 && v < 127) return Component.literal(String.valueOf((char) v));
        return Component.translatable("key.keyboard." + v);
    }
}
