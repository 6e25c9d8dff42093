// Stand-in for Minecraft's PlayerInfo: one entry of the client's player list (tab list): the profile, its game mode and its skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.SkinManager;

public class PlayerInfo {
    private final GameProfile profile;
    private final net.minecraft.world.level.GameType gameMode;

    public PlayerInfo(GameProfile profile, net.minecraft.world.level.GameType gameMode) { this.profile = profile; this.gameMode = gameMode; }

    public net.minecraft.world.level.GameType getGameMode() { return gameMode; }

    public GameProfile getProfile() { return profile; }
    /** No skins are downloaded here: every player wears the default one. */
    public PlayerSkin getSkin() { return SkinManager.DEFAULT; }
}
