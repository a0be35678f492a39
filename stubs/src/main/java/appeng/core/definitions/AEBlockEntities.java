// Stand-in for AE2's AEBlockEntities: the block entity types of the AE2 blocks that others name.
package appeng.core.definitions;

import appeng.blockentity.networking.CreativeEnergyCellBlockEntity;
import appeng.blockentity.networking.EnergyCellBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AEBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ae2");

    /**
     * This stub registers only these three types and, unlike AE2, never links a type to its item
     * through AEBaseBlockEntity.registerBlockEntityItem when creating it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeEnergyCellBlockEntity>>
            CREATIVE_ENERGY_CELL = BLOCK_ENTITIES.register("creative_energy_cell",
            () -> BlockEntityType.Builder.of(CreativeEnergyCellBlockEntity::new, AEBlocks.CREATIVE_ENERGY_CELL.block())
                    .build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyCellBlockEntity>> ENERGY_CELL =
            BLOCK_ENTITIES.register("energy_cell",
            () -> BlockEntityType.Builder.of(EnergyCellBlockEntity::new, AEBlocks.ENERGY_CELL.block()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DriveBlockEntity>> DRIVE =
            BLOCK_ENTITIES.register("drive",
            () -> BlockEntityType.Builder.of(DriveBlockEntity::new, AEBlocks.DRIVE.block()).build(null));

    private AEBlockEntities() {}

    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
    }
}
