// Stand-in for Minecraft's ResolvableProfile: a player head's owner, by name and/or id, completed into a full
// profile when resolved. There is no session service here: resolving keeps the given name, id and properties,
// taking the name from the client's player list when only the id is known.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Holds the given name, id and properties with a GameProfile built once from them; resolve()
 * answers at once from the client's player list, whereas the game's lookup finishes later.
 */
public final class ResolvableProfile {
    private static final UUID NIL = new UUID(0L, 0L);
    private final Optional<String> name;
    private final Optional<UUID> id;
    private final PropertyMap properties;
    private final GameProfile gameProfile;

    public ResolvableProfile(GameProfile profile) {
        this.name = Optional.ofNullable(profile.getName());
        this.id = Optional.ofNullable(profile.getId());
        this.properties = profile.getProperties();
        this.gameProfile = profile;
    }

    public ResolvableProfile(Optional<String> name, Optional<UUID> id, PropertyMap properties) {
        this.name = name;
        this.id = id;
        this.properties = properties;
        GameProfile p = new GameProfile(id.orElse(NIL), name.orElse(""));
        for (Property prop : properties.values()) p.getProperties().put(prop.name(), prop);
        this.gameProfile = p;
    }

    public Optional<String> name() { return name; }
    public Optional<UUID> id() { return id; }
    public PropertyMap properties() { return properties; }
    public GameProfile gameProfile() { return gameProfile; }
    public boolean isResolved() { return name.isPresent() && id.isPresent(); }

    public CompletableFuture<ResolvableProfile> resolve() {
        if (isResolved()) return CompletableFuture.completedFuture(this);
        Optional<String> found = name;
        if (found.isEmpty() && id.isPresent()) {
            var connection = Minecraft.getInstance().getConnection();
            PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id.get());
            if (info != null) found = Optional.of(info.getProfile().getName());
        }
        // Unlike the game, whose lookup falls back to a nil id, a profile known only by name comes
        // back with its id still empty, so isResolved() stays false.
        return CompletableFuture.completedFuture(new ResolvableProfile(Optional.of(found.orElse("")), id, properties));
    }

    public static Tag save(ResolvableProfile p) {
        CompoundTag tag = new CompoundTag();
        p.name.ifPresent(n -> tag.putString("name", n));
        p.id.ifPresent(i -> tag.putUUID("id", i));
        ListTag props = new ListTag();
        for (Property prop : p.properties.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("name", prop.name());
            t.putString("value", prop.value());
            if (prop.signature() != null) t.putString("signature", prop.signature());
            props.add(t);
        }
        if (!props.isEmpty()) tag.put("properties", props);
        return tag;
    }

    public static ResolvableProfile load(Tag tag) {
        CompoundTag c = (CompoundTag) tag;
        PropertyMap props = new PropertyMap();
        ListTag list = c.getList("properties", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            props.put(t.getString("name"), new Property(t.getString("name"), t.getString("value"), t.contains("signature") ? t.getString("signature") : null));
        }
        return new ResolvableProfile(c.contains("name") ? Optional.of(c.getString("name")) : Optional.empty(),
            c.hasUUID("id") ? Optional.of(c.getUUID("id")) : Optional.empty(), props);
    }
}
