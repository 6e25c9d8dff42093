// Stand-in for Minecraft's Font: every character is 6 px wide (a space 4), lines 9 px tall; it measures and wraps, it draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Widths come from code points alone, so style is ignored: bold text and section-sign formatting
 * codes are measured like plain 6-px characters, while the game's Font adds width for bold and
 * skips formatting codes.
 */
public class Font {
    public final int lineHeight = 9;

    public static int charWidth(int codePoint) { return codePoint == ' ' ? 4 : 6; }

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) { int cp = text.codePointAt(i); w += charWidth(cp); i += Character.charCount(cp); }
        return w;
    }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(plain(text)); }

    /** The characters of a sequence, without their styles. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (w + charWidth(cp) > maxWidth) return text.substring(0, i);
            w += charWidth(cp);
            i += Character.charCount(cp);
        }
        return text;
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where it can. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(Component.literal(line).getVisualOrderText());
        return out;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) { return wrap(text.getString(), maxWidth).size() * lineHeight; }

    List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (width(rest) > maxWidth && maxWidth > 0) {
                String head = plainSubstrByWidth(rest, maxWidth);
                if (head.isEmpty()) head = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                int space = head.lastIndexOf(' ');
                if (space > 0 && head.length() < rest.length()) head = head.substring(0, space);
                lines.add(head);
                rest = rest.substring(head.length()).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }
}
