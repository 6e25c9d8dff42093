// Stand-in for Minecraft's TranslatableContents: a translation key with arguments. With a language that
// knows the key, %s / %n$s are filled from the arguments; without one the text shows the key and then its
// arguments in brackets, e.g. "cobblemarket.sold[Steve, 3]".
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /**
     * The parts are rebuilt on every visit, while real Minecraft caches them until the language
     * changes.
     */
    private List<FormattedText> decompose() {
        List<FormattedText> parts = new ArrayList<>();
        Language lang = Language.getInstance();
        String format = lang.has(key) ? lang.getOrDefault(key) : fallback;
        // Real Minecraft shows only the bare key here, without the bracketed arguments.
        if (format == null) {
            parts.add(FormattedText.of(key));
            if (args.length > 0) {
                parts.add(FormattedText.of("["));
                for (int i = 0; i < args.length; i++) {
                    if (i > 0) parts.add(FormattedText.of(", "));
                    parts.add(argText(i));
                }
                parts.add(FormattedText.of("]"));
            }
            return parts;
        }
        Matcher m = FORMAT_PATTERN.matcher(format);
        int next = 0, pos = 0;
        while (m.find(pos)) {
            if (m.start() > pos) parts.add(FormattedText.of(format.substring(pos, m.start())));
            String conv = m.group(2);
            if ("%".equals(conv)) {
                parts.add(FormattedText.of("%"));
            } else if ("s".equals(conv)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                parts.add(argText(index));
            } else {
                // Real Minecraft rejects any conversion other than s and %, and then shows the
                // whole format raw with no argument filled in; here only this one conversion stays
                // as text.
                parts.add(FormattedText.of(m.group()));
            }
            pos = m.end();
            if (m.end() == m.start()) break;
        }
        if (pos < format.length()) parts.add(FormattedText.of(format.substring(pos)));
        return parts;
    }

    private FormattedText argText(int index) {
        // An index outside the arguments gives empty text here, while real Minecraft treats it as
        // a format error and shows the whole format raw.
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object a = args[index];
        if (a instanceof Component c) return c;
        return FormattedText.of(String.valueOf(a));
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
