// Stand-in for Minecraft's Component: a piece of chat text (contents, style, appended siblings).
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** A copy of this component's own contents and style, without siblings. */
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()).setStyle(getStyle()); }

    /** A copy of this component with the same siblings list contents. */
    default MutableComponent copy() { return new MutableComponent(getContents(), new java.util.ArrayList<>(getSiblings()), getStyle()); }

    @Override default String getString() { return FormattedText.super.getString(); }

    /**
     * A negative maxLength makes the substring call throw in this stub, while Minecraft's version,
     * which stops collecting text once the limit is reached, returns an empty string.
     */
    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    @Override default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) {
            r = c.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) {
            r = c.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** The characters of this text in order, each with its style. */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit((style, text) -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return STOP_ITERATION;
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, Style.EMPTY).isEmpty();
    }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static Component nullToEmpty(String text) { return text != null ? literal(text) : empty(); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0])); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) { return MutableComponent.create(new TranslatableContents(key, fallback, args)); }
}
