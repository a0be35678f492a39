// Stand-in for Minecraft's LightLayer: which light a brightness is read from (block light here).
package net.minecraft.world.level;

public enum LightLayer {
    BLOCK
}
