// Stand-in for AE2LT's FrequencyCardUsePacket: a player's use of a frequency card on a block, as the
// server handles it.
package com.moakiee.ae2lt.network;

import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;
import com.moakiee.ae2lt.item.OverloadedFrequencyCardItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FrequencyCardUsePacket {
    private FrequencyCardUsePacket() {}

    /**
     * Binds the host at pos to the card's frequency, or clears the binding when the host is already
     * bound to it. Blocks that host no binding, and cards without a frequency, do nothing.
     */
    public static void tryLinkWithCard(ServerPlayer player, ItemStack card, Level level, BlockPos pos, Direction face,
            Vec3 hit) {
        int frequency = OverloadedFrequencyCardItem.getFrequency(card);
        if (frequency < 0 || !(level.getBlockEntity(pos) instanceof FrequencyBindingHost host)) {
            return;
        }
        FrequencyBindingAccess binding = host.getFrequencyBindingAccess();
        if (binding.getFrequencyId() == frequency) {
            binding.clearFrequency();
        } else {
            binding.setFrequency(frequency);
        }
    }
}
