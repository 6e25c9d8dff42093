// Stand-in for Minecraft's GameProfileCache: every player who joined, by id and by name, kept in
// `usercache.json` beside the world folder.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Stores a plain JSON object of names by id with no expiry, and a name it lacks stays unfound,
 * unlike Minecraft, whose entries expire and which looks missing names up.
 */
public class GameProfileCache {
    private final Path file;
    private final Map<String, String> namesById = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) namesById.putAll(new Gson().fromJson(Files.readString(file), new TypeToken<Map<String, String>>() {}.getType()));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void add(GameProfile profile) {
        namesById.put(profile.getId().toString(), profile.getName());
        try { Files.writeString(file, new Gson().toJson(namesById)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public Optional<GameProfile> get(UUID id) {
        String name = namesById.get(id.toString());
        return name == null ? Optional.empty() : Optional.of(new GameProfile(id, name));
    }

    public Optional<GameProfile> get(String name) {
        for (Map.Entry<String, String> e : namesById.entrySet())
            if (e.getValue().equalsIgnoreCase(name)) return Optional.of(new GameProfile(UUID.fromString(e.getKey()), e.getValue()));
        return Optional.empty();
    }
}
