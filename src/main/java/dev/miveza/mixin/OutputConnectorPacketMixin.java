/*
 * Stops the server from running the connector's own handling of a use packet when the clicked
 * block is one that OutputConnector takes over. The shadowed accessors read the hand and position
 * the packet carries, and every other packet is handled as before.
 */
package dev.miveza.mixin;

import com.moakiee.ae2lt.network.WirelessConnectorUsePacket;

import dev.miveza.output.tool.OutputConnector;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WirelessConnectorUsePacket.class, remap = false)
public abstract class OutputConnectorPacketMixin {
    /**
     * Shadowed accessors for the packet's hand and position, which feed the same
     * OutputConnector.handles check the item mixin uses.
     */
    @Shadow public abstract InteractionHand hand();

    @Shadow public abstract BlockPos pos();

    @Inject(method = "handleOnServer", at = @At("HEAD"), cancellable = true)
    private void outputUse(ServerPlayer player, CallbackInfo ci) {
        // When OutputConnector handles the block, cancelling leaves the original host-selection
        // code unrun for that packet.
        if (OutputConnector.handles(player.level(), player.getItemInHand(hand()), pos())) ci.cancel();
    }
}
