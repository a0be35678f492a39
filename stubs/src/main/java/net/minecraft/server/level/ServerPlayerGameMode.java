// Stand-in for Minecraft's ServerPlayerGameMode: how the server carries out a player's use of a
// block: the held item's step before the block (NeoForge's onItemUseFirst), then the block's own
// use unless the player sneaks holding something, then the held item's.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack,
            InteractionHand hand, BlockHitResult hit) {
        return use(player, level, stack, hand, hit);
    }

    /**
     * A right click on a block, on either side (the client's MultiPlayerGameMode takes the same
     * steps on its own level). The held item's step comes first and ends the click unless it
     * passes. Sneaking with an item in either hand skips the block, as does the off hand;
     * otherwise the block's use comes next, and the held item is used on the block when the block
     * did nothing. A creative player keeps the count of the used stack.
     */
    public static InteractionResult use(Player player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult first = stack.onItemUseFirst(new UseOnContext(player, hand, hit));
        if (first != InteractionResult.PASS) return first;
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding) && hand == InteractionHand.MAIN_HAND) {
            InteractionResult result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (player.isCreative()) stack.setCount(count);
        return result;
    }
}
