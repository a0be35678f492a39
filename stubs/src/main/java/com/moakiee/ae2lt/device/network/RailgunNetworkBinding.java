// Stand-in for AE2LT's RailgunNetworkBinding: finds the ME grid a handheld device is linked to. The
// link is kept in the stack's custom data as the dimension and position of a grid machine.
package com.moakiee.ae2lt.device.network;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class RailgunNetworkBinding {
    public static final RailgunNetworkBinding INSTANCE = new RailgunNetworkBinding();
    /** Key of the link in the stack's custom data: {Dimension: id, Pos: packed position}. */
    public static final String LINK_KEY = "ae2lt:network_link";

    /** The grid reached, or null when the stack is unlinked or its machine is absent, unloaded or offline. */
    public record Resolution(IGrid grid) {
        public boolean success() {
            return grid != null;
        }
    }

    private static final Resolution FAILED = new Resolution(null);

    private RailgunNetworkBinding() {}

    public Resolution resolve(ItemStack stack, ServerPlayer player) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return FAILED;
        }
        CompoundTag link = custom.copyTag().getCompound(LINK_KEY);
        ResourceLocation dimension = link.contains("Dimension") ? ResourceLocation.tryParse(link.getString("Dimension")) : null;
        if (dimension == null || !link.contains("Pos")) {
            return FAILED;
        }
        ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        BlockPos pos = BlockPos.of(link.getLong("Pos"));
        if (level == null || !level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof IActionHost host)) {
            return FAILED;
        }
        IGridNode node = host.getActionableNode();
        return node == null || !node.isActive() ? FAILED : new Resolution(node.getGrid());
    }
}
