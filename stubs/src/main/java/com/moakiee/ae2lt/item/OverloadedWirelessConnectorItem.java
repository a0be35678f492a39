// Stand-in for AE2LT's OverloadedWirelessConnectorItem: the tool that selects a wireless host (an
// overloaded interface, pattern provider or power supply) and then binds clicked blocks to it. The
// selection lives in the stack's custom data beside any other data.
package com.moakiee.ae2lt.item;

import com.moakiee.ae2lt.api.patternprovider.WirelessPatternProviderHost;
import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadedPowerSupplyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class OverloadedWirelessConnectorItem extends Item {
    private static final String TAG = "ae2lt:connector_host";

    public OverloadedWirelessConnectorItem(Properties properties) {
        super(properties);
    }

    /** Replaces any earlier host selection with the host at pos, keeping other custom data. */
    public static void selectHost(ItemStack stack, Level level, BlockPos pos, String type) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag host = new CompoundTag();
        host.putString("dimension", level.dimension().location().toString());
        host.putLong("pos", pos.asLong());
        host.putString("type", type);
        tag.put(TAG, host);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static boolean hasSelection(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains(TAG);
    }

    /** The selected host's position, or null. */
    public static BlockPos selectedPos(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(TAG) ? BlockPos.of(tag.getCompound(TAG).getLong("pos")) : null;
    }

    /** Removes the host selection; the custom data goes when nothing else is left in it. */
    public static void clearSelection(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(TAG)) {
            return;
        }
        tag.remove(TAG);
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /** The kind of wireless host the block entity is, or null. */
    public static String hostType(BlockEntity entity) {
        if (entity instanceof OverloadedInterfaceBlockEntity) return "interface";
        if (entity instanceof WirelessPatternProviderHost) return "pattern_provider";
        if (entity instanceof OverloadedPowerSupplyBlockEntity) return "power_supply";
        return null;
    }

    /**
     * Clicking a host selects it. With a host selected, a click on another block is bound by the
     * server when the use packet arrives, so the item itself only reports success.
     */
    public InteractionResult handleBlockUse(UseOnContext context) {
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        String type = hostType(level.getBlockEntity(context.getClickedPos()));
        if (type != null) {
            selectHost(stack, level, context.getClickedPos(), type);
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        return hasSelection(stack) ? InteractionResult.sidedSuccess(level.isClientSide()) : InteractionResult.PASS;
    }

    /** A click on a block comes to the tool before the block's own use, on the client and the server. */
    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return handleBlockUse(context);
    }

    /** Using the tool in the air drops its host selection. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!hasSelection(stack)) {
            return InteractionResultHolder.pass(stack);
        }
        clearSelection(stack);
        return InteractionResultHolder.success(stack);
    }
}
