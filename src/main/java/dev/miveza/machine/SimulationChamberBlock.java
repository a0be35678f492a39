/*
 * Declares the chamber's block, a metal block of strength 4 bound to the simulation chamber block
 * entity type.
 */
package dev.miveza.machine;

import appeng.block.AEBaseEntityBlock;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The single simulation chamber's block; its ticker is bound in ModContent.setup. */
public final class SimulationChamberBlock extends AEBaseEntityBlock<SimulationChamberBlockEntity> {
    public SimulationChamberBlock() {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(SoundType.METAL));
    }

    @Override
    protected MapCodec<? extends SimulationChamberBlock> codec() {
        // Decoded properties are ignored, and each codec build uses the constructor's fixed
        // properties.
        return simpleCodec(properties -> new SimulationChamberBlock());
    }
}
