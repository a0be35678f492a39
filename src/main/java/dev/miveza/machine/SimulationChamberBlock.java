package dev.miveza.machine;

import appeng.block.AEBaseEntityBlock;
import appeng.util.SettingsFrom;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The single simulation chamber's block; its ticker is bound in ModContent.setup. */
public final class SimulationChamberBlock extends AEBaseEntityBlock<SimulationChamberBlockEntity> {
    public SimulationChamberBlock() {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(SoundType.METAL));
    }

    @Override
    protected MapCodec<? extends SimulationChamberBlock> codec() {
        return simpleCodec(properties -> new SimulationChamberBlock());
    }

    /** A chamber placed from its dropped item takes back the FE refund the item carries. */
    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        if (!level.isClientSide && level.getBlockEntity(position) instanceof SimulationChamberBlockEntity host) {
            host.importSettings(SettingsFrom.DISMANTLE_ITEM, stack.getComponents(), placer instanceof Player player ? player : null);
        }
    }
}
