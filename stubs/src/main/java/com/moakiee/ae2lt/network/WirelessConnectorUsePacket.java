// Stand-in for AE2LT's WirelessConnectorUsePacket: the client's connector click on a block; the
// server binds the clicked block (or, in batch mode, its contiguous group) to the selected host.
package com.moakiee.ae2lt.network;

import com.moakiee.ae2lt.api.patternprovider.WirelessPatternProviderHost;
import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;
import com.moakiee.ae2lt.logic.WirelessConnectorTargetHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record WirelessConnectorUsePacket(InteractionHand hand, BlockPos pos, Direction face, boolean batch) {
    private void handleOnServer(ServerPlayer player) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof OverloadedWirelessConnectorItem) || !player.level().isLoaded(pos)
                || !player.canInteractWithBlock(pos, 1.0)) {
            return;
        }
        BlockPos selected = OverloadedWirelessConnectorItem.selectedPos(stack);
        if (selected == null || !player.level().isLoaded(selected)) {
            return;
        }
        var entity = player.level().getBlockEntity(selected);
        if (OverloadedWirelessConnectorItem.hostType(entity) == null) {
            // The selected host is gone.
            OverloadedWirelessConnectorItem.clearSelection(stack);
            return;
        }
        if (entity instanceof WirelessPatternProviderHost host) {
            for (BlockPos target : WirelessConnectorTargetHelper.collectTargets(player.level(), pos, batch, 1024)) {
                host.toggleWirelessTarget(target, face);
            }
        }
    }
}
