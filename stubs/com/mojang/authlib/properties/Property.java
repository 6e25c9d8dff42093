// Stand-in for Mojang's profile Property: a named value (such as "textures") with an optional signature.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }
}
