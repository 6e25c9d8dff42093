// Stand-in for Minecraft's client-side level: its registries.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientLevel {
    private final RegistryAccess registries;
    public ClientLevel(RegistryAccess registries) { this.registries = registries; }
    public RegistryAccess registryAccess() { return registries; }
}
