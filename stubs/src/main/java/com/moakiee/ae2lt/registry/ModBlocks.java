// Stand-in for AE2LT's ModBlocks: the blocks of the mod that others name, with their block entity
// types.
package com.moakiee.ae2lt.registry;

import com.moakiee.ae2lt.block.OverloadedInterfaceBlock;
import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ae2lt");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ae2lt");

    public static final DeferredBlock<OverloadedInterfaceBlock> OVERLOADED_INTERFACE = BLOCKS.register("overloaded_interface",
            () -> new OverloadedInterfaceBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OverloadedInterfaceBlockEntity>>
            OVERLOADED_INTERFACE_ENTITY = BLOCK_ENTITIES.register("overloaded_interface",
            () -> BlockEntityType.Builder.of(OverloadedInterfaceBlockEntity::new, OVERLOADED_INTERFACE.get()).build(null));

    private ModBlocks() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
