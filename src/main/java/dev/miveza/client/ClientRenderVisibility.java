/*
 * Decides whether a bounding box should be drawn. It uses the level renderer's frustum, except
 * while Iris reports a shadow pass, when every box counts as visible. The Iris check is located
 * once, when the class loads. The record it produces tells three cases apart: Iris absent, Iris
 * present and callable, and Iris present but unusable.
 */
package dev.miveza.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

/**
 * Frustum visibility check that treats Iris shadow passes as always visible.
 * The Iris shadow API is optional and resolved reflectively.
 */
final class ClientRenderVisibility {

    /**
     * active is null when no check can be made; uncertain marks that the Iris class was found but
     * its method could not be linked.
     */
    private record Shadows(MethodHandle active, boolean uncertain) {
    }

    private static final Shadows SHADOWS = findShadows();

    private ClientRenderVisibility() {
    }

    static boolean visible(AABB bounds) {
        if (shadowPass()) {
            return true;
        }
        Frustum frustum = Minecraft.getInstance().levelRenderer.getFrustum();
        // Before the renderer has a frustum, nothing is culled.
        return frustum == null || frustum.isVisible(bounds);
    }

    private static Shadows findShadows() {
        try {
            // Passing false loads the class without running its static initializer, so probing for
            // Iris has no side effects on its state.
            var type = Class.forName(
                "net.irisshaders.iris.shadows.ShadowRenderingState",
                false,
                ClientRenderVisibility.class.getClassLoader()
            );
            return new Shadows(
                MethodHandles.publicLookup().findStatic(
                    type,
                    "areShadowsCurrentlyBeingRendered",
                    MethodType.methodType(boolean.class)
                ),
                false
            );
        } catch (ClassNotFoundException absent) {
            return new Shadows(null, false);
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return new Shadows(null, true);
        }
    }

    private static boolean shadowPass() {
        if (SHADOWS.uncertain) {
            // When the shadow state cannot be determined, assume a shadow pass so nothing is culled.
            return true;
        }
        if (SHADOWS.active == null) {
            return false;
        }

        try {
            return (boolean) SHADOWS.active.invokeExact();
        } catch (Throwable unavailable) {
            // A failing call is handled like the uncertain case: assume a shadow pass so nothing
            // is culled.
            return true;
        }
    }
}
