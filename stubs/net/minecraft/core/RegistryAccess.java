// Stand-in for Minecraft's RegistryAccess: a HolderLookup.Provider over the built-in registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};

    /** The fixed access handed out by the server (the built-in registries only). */
    interface Frozen extends RegistryAccess {}
}
