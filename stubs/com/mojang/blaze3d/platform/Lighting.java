// Stand-in for Blaze3D's Lighting: the light directions set before drawing models (nothing is lit here).
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {}
    public static void setupFor3DItems() {}
    public static void setupForFlatItems() {}
}
