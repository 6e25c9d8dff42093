// Stand-in for Minecraft's ComponentSerialization: components as JSON text (gson), and a stream codec
// that writes that JSON through the buffer as a length-prefixed UTF-8 string.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Sends the JSON text behind a VarInt byte length, unlike Minecraft, which sends components
     * over the network as NBT. STREAM_CODEC here is this same codec and uses no registry context.
     */
    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = StreamCodec.Companion.of(
        (buf, c) -> writeString(buf, toJson(c).toString()),
        buf -> fromJson(JsonParser.parseString(readString(buf))));

    public static final StreamCodec<ByteBuf, Component> STREAM_CODEC = TRUSTED_CONTEXT_FREE_STREAM_CODEC;

    /** The component as JSON under JsonOps, or as its JSON text under other ops. */
    @SuppressWarnings("unchecked")
    public static final com.mojang.serialization.Codec<Component> CODEC = new com.mojang.serialization.Codec<>() {
        @Override public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<Component, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            try {
                if (input instanceof JsonElement json) return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(fromJson(json), input));
                return ops.getStringValue(input).map(s -> com.mojang.datafixers.util.Pair.of(fromJson(JsonParser.parseString(s)), input));
            } catch (RuntimeException e) {
                return com.mojang.serialization.DataResult.error(() -> "Bad component: " + e.getMessage());
            }
        }
        @Override public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, Component value) {
            JsonElement json = toJson(value);
            // Under ops other than JsonOps the whole JSON becomes one string, whereas Minecraft's
            // codec builds the matching structure, such as a compound under NbtOps.
            return com.mojang.serialization.DataResult.success(ops == com.mojang.serialization.JsonOps.INSTANCE ? (T) json : ops.createString(json.toString()));
        }
    };

    private static void writeString(ByteBuf buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int v = bytes.length;
        while ((v & ~0x7F) != 0) { buf.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        buf.writeByte(v);
        buf.writeBytes(bytes);
    }

    private static String readString(ByteBuf buf) {
        int len = 0, shift = 0;
        while (true) {
            byte b = buf.readByte();
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
        }
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + len);
        return s;
    }

    /** The JSON form: {"text"|"translate","with","fallback", style keys, "extra"}. */
    public static JsonElement toJson(Component c) {
        // Always builds an object, even for unstyled plain text with no siblings, which
        // Minecraft's codec writes as a bare string.
        JsonObject o = new JsonObject();
        ComponentContents contents = c.getContents();
        if (contents instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else if (a instanceof Number n) with.add(n);
                    else if (a instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else if (contents instanceof PlainTextContents p) {
            o.addProperty("text", p.text());
        } else {
            o.addProperty("text", c.getContents().toString());
        }
        writeStyle(c.getStyle(), o);
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component s : c.getSiblings()) extra.add(toJson(s));
            o.add("extra", extra);
        }
        return o;
    }

    private static void writeStyle(Style s, JsonObject o) {
        if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
        if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
        if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
        if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
        if (s.rawStrikethrough() != null) o.addProperty("strikethrough", s.rawStrikethrough());
        if (s.rawObfuscated() != null) o.addProperty("obfuscated", s.rawObfuscated());
        if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
        if (s.rawFont() != null) o.addProperty("font", s.rawFont().toString());
        if (s.getClickEvent() != null) {
            JsonObject e = new JsonObject();
            e.addProperty("action", s.getClickEvent().getAction().getSerializedName());
            e.addProperty("value", s.getClickEvent().getValue());
            o.add("clickEvent", e);
        }
        if (s.getHoverEvent() != null) {
            // Only show_text hover events are written here, and readStyle reads only those;
            // Minecraft also handles show_item and show_entity.
            Component text = s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (text != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", HoverEvent.Action.SHOW_TEXT.getSerializedName());
                e.add("contents", toJson(text));
                o.add("hoverEvent", e);
            }
        }
    }

    public static MutableComponent fromJson(JsonElement e) {
        if (e.isJsonPrimitive()) return Component.literal(e.getAsString());
        if (e.isJsonArray()) {
            MutableComponent out = null;
            for (JsonElement x : e.getAsJsonArray()) {
                MutableComponent c = fromJson(x);
                if (out == null) out = c; else out.append(c);
            }
            // An empty array gives an empty component here; Minecraft's codec rejects an empty
            // list.
            return out == null ? Component.empty() : out;
        }
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement a = with.get(i);
                    if (a.isJsonPrimitive()) {
                        JsonPrimitive p = a.getAsJsonPrimitive();
                        args[i] = p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? (Object) p.getAsNumber() : p.getAsString();
                    } else {
                        args[i] = fromJson(a);
                    }
                }
            }
            String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
        } else {
            // An object with neither key becomes an empty literal here, while Minecraft reads
            // other content kinds or fails to decode it.
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        c.setStyle(readStyle(o));
        if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJson(x));
        return c;
    }

    private static Style readStyle(JsonObject o) {
        Style s = Style.EMPTY;
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            JsonElement v = en.getValue();
            switch (en.getKey()) {
                case "color": s = s.withColor(TextColor.parseColor(v.getAsString())); break;
                case "bold": s = s.withBold(v.getAsBoolean()); break;
                case "italic": s = s.withItalic(v.getAsBoolean()); break;
                case "underlined": s = s.withUnderlined(v.getAsBoolean()); break;
                case "strikethrough": s = s.withStrikethrough(v.getAsBoolean()); break;
                case "obfuscated": s = s.withObfuscated(v.getAsBoolean()); break;
                case "insertion": s = s.withInsertion(v.getAsString()); break;
                case "font": s = s.withFont(ResourceLocation.parse(v.getAsString())); break;
                case "clickEvent": {
                    JsonObject e = v.getAsJsonObject();
                    ClickEvent.Action a = ClickEvent.Action.byName(e.get("action").getAsString());
                    // An unknown action drops the click event here, while Minecraft's codec fails
                    // to decode it.
                    if (a != null) s = s.withClickEvent(new ClickEvent(a, e.get("value").getAsString()));
                    break;
                }
                case "hoverEvent": {
                    JsonObject e = v.getAsJsonObject();
                    if (HoverEvent.Action.SHOW_TEXT.getSerializedName().equals(e.get("action").getAsString()) && e.has("contents")) {
                        s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(e.get("contents"))));
                    }
                    break;
                }
                default: break;
            }
        }
        return s;
    }
}
