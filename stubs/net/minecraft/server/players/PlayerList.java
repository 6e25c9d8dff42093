// Stand-in for Minecraft's PlayerList: the players online, by id and by name.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    private static Path dataFile(ServerPlayer player) {
        return player.getServer().worldDir().resolve("playerdata").resolve(player.getStringUUID() + ".dat");
    }

    /** Writes every online player's data to the world's playerdata folder. */
    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    /**
     * Saves only the NBT file; Minecraft also saves the player's statistics and advancements here.
     */
    public void save(ServerPlayer player) {
        try {
            Path file = dataFile(player);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads back the player's saved data, if it was saved before; returns it, or null. */
    public CompoundTag load(ServerPlayer player) {
        // Even the singleplayer host reads this file; Minecraft reads the host's data from the
        // world's level data.
        Path file = dataFile(player);
        if (!Files.exists(file)) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(file);
            player.load(tag);
            return tag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
