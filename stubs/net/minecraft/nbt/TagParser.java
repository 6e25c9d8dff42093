// Stand-in for Minecraft's TagParser: reads SNBT text (as written by Tag.toString()) back into tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recursive-descent SNBT reader. readValue picks a struct, list, array, quoted string or unquoted
 * token by its first character. typed turns a token into a number tag by its suffix, or else keeps
 * it as a string. pos is the shared cursor, so each reader starts where the last one stopped.
 */
public class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String s;
    private int pos;

    public TagParser(String s) { this.s = s; }

    /** Parses SNBT text that must hold one compound; malformed text throws IllegalArgumentException. */
    public static CompoundTag parseTag(String text) {
        // Minecraft's parseTag reports malformed text with a checked CommandSyntaxException rather
        // than an IllegalArgumentException.
        TagParser p = new TagParser(text);
        CompoundTag tag = p.readStruct();
        p.skipWs();
        if (p.pos < p.s.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    public Tag readValue() {
        skipWs();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String raw = readUnquoted();
        if (raw.isEmpty()) throw error("Expected value");
        return typed(raw);
    }

    private Tag typed(String raw) {
        try {
            if (FLOAT.matcher(raw).matches()) return FloatTag.valueOf(Float.parseFloat(raw.substring(0, raw.length() - 1)));
            if (BYTE.matcher(raw).matches()) return ByteTag.valueOf(Byte.parseByte(raw.substring(0, raw.length() - 1)));
            if (LONG.matcher(raw).matches()) return LongTag.valueOf(Long.parseLong(raw.substring(0, raw.length() - 1)));
            if (SHORT.matcher(raw).matches()) return ShortTag.valueOf(Short.parseShort(raw.substring(0, raw.length() - 1)));
            if (INT.matcher(raw).matches()) return IntTag.valueOf(Integer.parseInt(raw));
            if (DOUBLE.matcher(raw).matches()) return DoubleTag.valueOf(Double.parseDouble(raw.substring(0, raw.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(raw).matches()) return DoubleTag.valueOf(Double.parseDouble(raw));
            if (raw.equalsIgnoreCase("true")) return ByteTag.ONE;
            if (raw.equalsIgnoreCase("false")) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, as unquoted text that is not a number is
        }
        return StringTag.valueOf(raw);
    }

    public CompoundTag readStruct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWs();
        while (peek() != '}') {
            skipWs();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (!sep()) break;
        }
        expect('}');
        return tag;
    }

    private Tag readList() {
        if (pos + 2 < s.length() && s.charAt(pos + 2) == ';' && "BIL".indexOf(s.charAt(pos + 1)) >= 0) return readArray();
        expect('[');
        ListTag list = new ListTag();
        skipWs();
        while (peek() != ']') {
            Tag v = readValue();
            if (!list.addTag(list.size(), v)) throw error("Can't insert " + v.getId() + " into list of " + list.getElementType());
            if (!sep()) break;
        }
        expect(']');
        return list;
    }

    private Tag readArray() {
        expect('[');
        char kind = s.charAt(pos);
        pos += 2;
        List<Number> values = new ArrayList<>();
        skipWs();
        while (peek() != ']') {
            Tag v = readValue();
            // Any numeric element is accepted and narrowed, so [B;300] gives a byte of 44.
            // Minecraft instead rejects an element whose type does not match the array, such as an
            // int in a byte array.
            if (!(v instanceof NumericTag n)) throw error("Invalid array element");
            values.add(n.getAsNumber());
            if (!sep()) break;
        }
        expect(']');
        switch (kind) {
            case 'B': { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); return new ByteArrayTag(a); }
            case 'I': { int[] a = new int[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).intValue(); return new IntArrayTag(a); }
            default: { long[] a = new long[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).longValue(); return new LongArrayTag(a); }
        }
    }

    private boolean sep() {
        skipWs();
        if (pos < s.length() && s.charAt(pos) == ',') { pos++; skipWs(); return true; }
        return false;
    }

    private String readQuoted() {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == '\\') {
                if (pos >= s.length()) break;
                char n = s.charAt(pos++);
                if (n != q && n != '\\') throw error("Invalid escape sequence '\\" + n + "' in quoted string");
                sb.append(n);
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    private char peek() { skipWs(); return pos < s.length() ? s.charAt(pos) : '\0'; }

    private void skipWs() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private void expect(char c) {
        skipWs();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException(msg + " at position " + pos + ": " + s.substring(Math.max(0, pos - 10), Math.min(s.length(), pos)) + "<--[HERE]");
    }
}
