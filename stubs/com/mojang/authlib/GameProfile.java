// Stand-in for Mojang's GameProfile: a player's id, name and properties (skin textures…).
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    private final com.mojang.authlib.properties.PropertyMap properties = new com.mojang.authlib.properties.PropertyMap();

    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }

    public com.mojang.authlib.properties.PropertyMap getProperties() { return properties; }

    public UUID getId() { return id; }
    public String getName() { return name; }
}
