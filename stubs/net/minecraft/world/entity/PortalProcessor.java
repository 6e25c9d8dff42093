// Stand-in for Minecraft's PortalProcessor: an entity's progress through a portal (none in the stand-in world).
package net.minecraft.world.entity;

public class PortalProcessor {}
