// Stand-in for AE2's AEBlocks: the AE2 blocks that others name, each with its block item.
package appeng.core.definitions;

import appeng.block.networking.CreativeEnergyCellBlock;
import appeng.block.networking.EnergyCellBlock;
import appeng.block.storage.DriveBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AEBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ae2");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2");

    /** The glowing glass that the simulation chamber's side faces are built of (named by id). */
    private static final DeferredBlock<Block> QUARTZ_VIBRANT_GLASS = BLOCKS.register("quartz_vibrant_glass",
            () -> new Block(BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS)
                    .lightLevel(state -> 15).noOcclusion()));

    public static final BlockDefinition<CreativeEnergyCellBlock> CREATIVE_ENERGY_CELL = new BlockDefinition<>(
            BLOCKS.register("creative_energy_cell", () -> new CreativeEnergyCellBlock(
                    BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL))));
    public static final BlockDefinition<EnergyCellBlock> ENERGY_CELL = new BlockDefinition<>(
            BLOCKS.register("energy_cell", () -> new EnergyCellBlock(
                    BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL))));
    public static final BlockDefinition<DriveBlock> DRIVE = new BlockDefinition<>(
            BLOCKS.register("drive", () -> new DriveBlock(
                    BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL))));

    static {
        // Only the glass gets a block item in this stub, unlike AE2, which registers an item for
        // each of its blocks, the drive and both energy cells included.
        ITEMS.registerSimpleBlockItem(QUARTZ_VIBRANT_GLASS);
    }

    private AEBlocks() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
