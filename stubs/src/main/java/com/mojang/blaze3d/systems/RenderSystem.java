// Stand-in for Minecraft's RenderSystem: the render state. Nothing is rasterised, so there is no
// depth test to turn on.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableDepthTest() {
    }
}
