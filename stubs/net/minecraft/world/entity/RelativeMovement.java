// Stand-in for Minecraft's RelativeMovement: which parts of a teleport are relative (no part is named by the mod).
package net.minecraft.world.entity;

public enum RelativeMovement {}
