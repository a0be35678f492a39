// Stand-in for AE2LT's WirelessConnectorRenderer: after the level is drawn, outlines the host that
// the wireless connector in the local player's main hand has selected.
package com.moakiee.ae2lt.client;

import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "ae2lt", value = Dist.CLIENT)
public final class WirelessConnectorRenderer {
    private WirelessConnectorRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || minecraft.player == null) return;
        ItemStack stack = minecraft.player.getMainHandItem();
        if (!(stack.getItem() instanceof OverloadedWirelessConnectorItem)) return;
        BlockPos host = OverloadedWirelessConnectorItem.selectedPos(stack);
        if (host == null) return;
        Vec3 camera = event.getCamera().getPosition();
        var buffers = minecraft.renderBuffers().bufferSource();
        LevelRenderer.renderLineBox(event.getPoseStack(), buffers.getBuffer(RenderType.lines()),
                new AABB(host).move(-camera.x, -camera.y, -camera.z), 0.3F, 0.7F, 1.0F, 1.0F);
        buffers.endBatch(RenderType.lines());
    }
}
