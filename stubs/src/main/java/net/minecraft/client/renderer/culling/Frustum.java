// Stand-in for Minecraft's Frustum: what the camera sees of the last rendered frame.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public interface Frustum {
    boolean isVisible(AABB box);
}
