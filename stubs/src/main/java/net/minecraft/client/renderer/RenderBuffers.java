// Stand-in for Minecraft's RenderBuffers: the buffer source that the level and block entities are
// drawn through. The block atlas's solid entity sheet has a fixed buffer of its own.
package net.minecraft.client.renderer;

import java.util.Set;

import net.minecraft.world.inventory.InventoryMenu;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            new MultiBufferSource.BufferSource(Set.of(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS)));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
