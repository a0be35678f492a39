/*
 * Adds an output-source mode to the wireless connector item. Block clicks that OutputConnector
 * claims bypass the item's own host logic: the client side hands them to OutputConnectorClient and
 * the server side just reports success. Choosing an ordinary host wipes any output selection, and
 * using the item in the air while an output selection exists clears it through OutputConnector.
 */
package dev.miveza.mixin;

import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;

import dev.miveza.output.tool.OutputConnector;
import dev.miveza.output.tool.OutputConnectorClient;
import dev.miveza.output.tool.OutputSourceSelection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = OverloadedWirelessConnectorItem.class, remap = false)
public abstract class OutputConnectorItemMixin {
    /**
     * Cancelling at HEAD skips the item's original block handling entirely for claimed positions,
     * and unclaimed clicks fall through to it unchanged.
     */
    @Inject(method = "handleBlockUse", at = @At("HEAD"), cancellable = true)
    private void outputBlock(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Needs a player because the client path works on the player's behalf; without one, or
        // when the block is not an output target, the original logic runs.
        if (context.getPlayer() == null || !OutputConnector.handles(context.getLevel(), context.getItemInHand(), context.getClickedPos())) return;
        if (context.getLevel().isClientSide()) {
            // Only the client does the work here, so the server branch below has nothing to do
            // except report success.
            OutputConnectorClient.use(context);
            cir.setReturnValue(InteractionResult.SUCCESS_NO_ITEM_USED);
        } else {
            cir.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    /**
     * Runs before every original host selection, so a stack never keeps both an output selection
     * and a fresh host.
     */
    @Inject(method = "selectHost", at = @At("HEAD"))
    private static void originalSelection(ItemStack stack, Level level, BlockPos pos, String type, CallbackInfo ci) {
        OutputSourceSelection.clear(stack);
    }

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void clearOutput(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir) {
        ItemStack stack = player.getItemInHand(hand);
        // With no output selection stored, air use behaves exactly as the original item.
        if (OutputSourceSelection.read(stack) == null) return;
        // The client always reports success, but the server does so only when
        // OutputConnector.clear returns true; otherwise the original use method still runs on the
        // server.
        if (level.isClientSide()) cir.setReturnValue(InteractionResultHolder.success(stack));
        else if (player instanceof ServerPlayer server && OutputConnector.clear(server, hand)) cir.setReturnValue(InteractionResultHolder.success(stack));
    }
}
