// Stand-in for Minecraft's EditBox: a one-line text field with a value, a length limit, a filter, a responder, a hint and focus.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Selection is not kept: select flags, setHighlightPos and setTextColorUneditable do nothing, and
 * a click focuses the box without moving the cursor to the click.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;
    private boolean editable = true;
    private boolean bordered = true;
    private int cursor;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        this(font, x, y, width, height, message);
        if (previous != null) setValue(previous.getValue());
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) setValue(value.substring(0, max));
    }
    public int getMaxLength() { return maxLength; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextColorUneditable(int color) {}
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }
    public void moveCursorToEnd(boolean select) { cursor = value.length(); }
    public void moveCursorTo(int pos, boolean select) { setCursorPosition(pos); }
    public void moveCursorToStart(boolean select) { cursor = 0; }
    public void setHighlightPos(int pos) {}
    public boolean canConsumeInput() { return visible && isFocused() && editable; }

    /**
     * An insert over the limit is dropped whole; the game's EditBox filters the characters and
     * cuts the text to fit.
     */
    public void insertText(String text) {
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (next.length() > maxLength || !filter.test(next)) return;
        int at = cursor + text.length();
        value = next;
        cursor = at;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!canConsumeInput() || chr < ' ' || chr == 127) return false;
        insertText(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only backspace and End are handled; the game's EditBox also takes arrows, Home, Delete
        // and the copy, cut, paste and select-all shortcuts.
        if (!canConsumeInput()) return false;
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && cursor > 0) {
            String next = value.substring(0, cursor - 1) + value.substring(cursor);
            if (filter.test(next)) { value = next; cursor--; if (responder != null) responder.accept(value); }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) { moveCursorToEnd(false); return true; }
        return false;
    }

    @Override public void onClick(double mx, double my) { setFocused(true); }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isActive() || !clicked(mx, my)) return false;
        setFocused(true);
        return true;
    }

    /**
     * setBordered changes nothing: the text always starts 4 px in, and no border, cursor or
     * scrolling is drawn.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null && !isFocused()) graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070);
        else graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, textColor);
    }
}
