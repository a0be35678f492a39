// Stand-in for Minecraft's Lighting: sets the light directions for drawing models. Nothing is
// rasterised, so there is no light state to set.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }
}
