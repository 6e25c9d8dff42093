// Stand-in for Minecraft's client: its player and level, the open screen, a font, a window, options, sounds,
// textures and a task queue run on the client tick. The stand-in host creates it and drives its frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft implements java.util.concurrent.Executor {
    public static final boolean ON_OSX = false;
    private static Minecraft instance = new Minecraft();

    public static Minecraft getInstance() { return instance; }

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() { return itemRenderer; }
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** The entity the camera follows; the player when null. */
    public net.minecraft.world.entity.Entity cameraEntity;
    private final Window window = new Window(1920, 1080, 3);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();
    private net.minecraft.server.packs.resources.ResourceManager resourceManager;
    private final Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final Thread clientThread = Thread.currentThread();
    private final Set<Integer> heldKeys = new HashSet<>();

    public net.minecraft.world.entity.Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(net.minecraft.world.entity.Entity entity) { cameraEntity = entity; }
    public Window getWindow() { return window; }
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(1920, 1080);
    /** The frame the game draws into: the window's size. */
    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public net.minecraft.client.resources.SkinManager getSkinManager() { return skinManager; }
    /** The client's resources: every `assets/<namespace>/<path>` on the class path. */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = net.minecraft.server.packs.resources.ResourceManager.fromClasspath(Minecraft.class.getClassLoader(), "assets");
        return resourceManager;
    }
    /** Loads the language, as the game does when its resources load: every `assets/<namespace>/lang/en_us.json`. */
    private Minecraft() {
        java.util.Map<String, String> texts = new java.util.HashMap<>();
        getResourceManager().listResources("lang", id -> id.getPath().equals("lang/en_us.json")).forEach((id, resource) -> {
            try (java.io.Reader reader = resource.openAsReader()) {
                com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        net.minecraft.locale.Language.inject(net.minecraft.locale.Language.fromMap(texts));
    }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public boolean isSameThread() { return Thread.currentThread() == clientThread; }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Queues a task for the next client tick. */
    public void tell(Runnable task) { tasks.add(task); }

    /** Runs a task on the client thread: now (after any queued ones) when called there, else on its next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); if (isSameThread()) runTasks(); }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Whether a key (GLFW code) is held down, as the stand-in host set it. */
    public boolean heldModifier(int key) { return heldKeys.contains(key); }
    public void setKeyHeld(int key, boolean held) { if (held) heldKeys.add(key); else heldKeys.remove(key); }
}
