// Stand-in for Minecraft's integrated server: its world folder, player list, tick count and the
// tasks queued to run on the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer implements CommandSource {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ServerLevel overworld;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache;
    private int tickCount;
    private ResourceManager resourceManager = ResourceManager.fromClasspath(MinecraftServer.class.getClassLoader());

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
        levels.put(Level.OVERWORLD, overworld);
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, 0, 256, worldDir.resolve("DIM-1")));
        levels.put(Level.END, new ServerLevel(this, Level.END, 0, 256, worldDir.resolve("DIM1")));
        this.profileCache = new GameProfileCache(worldDir.resolveSibling("usercache.json"));
    }

    public ServerLevel overworld() { return overworld; }
    /** The level of this dimension, or null when the world has no such dimension. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public GameProfileCache getProfileCache() { return profileCache; }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    /** The data packs' files (here: the mods' own `data/` on the class path). */
    public ResourceManager getResourceManager() { return resourceManager; }

    /** Reads the data packs again (the `/reload` command). */
    public void reloadResources() { resourceManager = ResourceManager.fromClasspath(MinecraftServer.class.getClassLoader()); }

    public Path worldDir() { return worldDir; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    public PlayerList getPlayerList() { return playerList; }
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    /** The world's scoreboard (kept while the server runs). */
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public int getTickCount() { return tickCount; }

    /** What a command run by the console answers: it goes to the server's output. */
    @Override public void sendSystemMessage(net.minecraft.network.chat.Component message) { System.out.println("console: " + message.getString()); }

    /** Queues work for the server thread; it runs at the next {@link #runPendingTasks()}. */
    public void execute(Runnable task) { tasks.add(task); }

    public void runPendingTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    public void tickServer() {
        tickCount++;
        for (ServerPlayer p : playerList.getPlayers()) p.tick();
        runPendingTasks();
    }
}
