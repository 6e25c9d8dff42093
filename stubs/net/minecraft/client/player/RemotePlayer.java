// Stand-in for Minecraft's RemotePlayer: another player as the client sees it (a profile in a client level).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) { super(profile.getId(), profile.getName()); }

    @Override public int permissionLevel() { return 0; }
}
