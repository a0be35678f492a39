// Stand-in for AE2LT's ModBlocks: the blocks of the mod that others name, with their block entity
// types.
package com.moakiee.ae2lt.registry;

import com.moakiee.ae2lt.block.AdvancedWirelessOverloadedControllerBlock;
import com.moakiee.ae2lt.block.FirmamentConversionCoreBlock;
import com.moakiee.ae2lt.block.LightningCollectorBlock;
import com.moakiee.ae2lt.block.OverloadCrystalClusterBlock;
import com.moakiee.ae2lt.block.OverloadDeviceWorkbenchBlock;
import com.moakiee.ae2lt.block.OverloadProcessingFactoryBlock;
import com.moakiee.ae2lt.block.OverloadedControllerBlock;
import com.moakiee.ae2lt.block.OverloadedInterfaceBlock;
import com.moakiee.ae2lt.block.TeslaCoilBlock;
import com.moakiee.ae2lt.blockentity.AdvancedWirelessOverloadedControllerBlockEntity;
import com.moakiee.ae2lt.blockentity.FirmamentConversionCoreBlockEntity;
import com.moakiee.ae2lt.blockentity.LightningCollectorBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadDeviceWorkbenchBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadProcessingFactoryBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadedControllerBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;
import com.moakiee.ae2lt.blockentity.TeslaCoilBlockEntity;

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

    public static final DeferredBlock<OverloadDeviceWorkbenchBlock> OVERLOAD_DEVICE_WORKBENCH = BLOCKS.register("overload_device_workbench",
            () -> new OverloadDeviceWorkbenchBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OverloadDeviceWorkbenchBlockEntity>>
            OVERLOAD_DEVICE_WORKBENCH_ENTITY = BLOCK_ENTITIES.register("overload_device_workbench",
            () -> BlockEntityType.Builder.of(OverloadDeviceWorkbenchBlockEntity::new, OVERLOAD_DEVICE_WORKBENCH.get()).build(null));

    public static final DeferredBlock<TeslaCoilBlock> TESLA_COIL = BLOCKS.register("tesla_coil",
            () -> new TeslaCoilBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TeslaCoilBlockEntity>>
            TESLA_COIL_ENTITY = BLOCK_ENTITIES.register("tesla_coil",
            () -> BlockEntityType.Builder.of(TeslaCoilBlockEntity::new, TESLA_COIL.get()).build(null));

    public static final DeferredBlock<FirmamentConversionCoreBlock> FIRMAMENT_CONVERSION_CORE = BLOCKS.register(
            "firmament_conversion_core",
            () -> new FirmamentConversionCoreBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FirmamentConversionCoreBlockEntity>>
            FIRMAMENT_CONVERSION_CORE_ENTITY = BLOCK_ENTITIES.register("firmament_conversion_core",
            () -> BlockEntityType.Builder.of(FirmamentConversionCoreBlockEntity::new, FIRMAMENT_CONVERSION_CORE.get())
                    .build(null));

    public static final DeferredBlock<LightningCollectorBlock> LIGHTNING_COLLECTOR = BLOCKS.register("lightning_collector",
            () -> new LightningCollectorBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LightningCollectorBlockEntity>>
            LIGHTNING_COLLECTOR_ENTITY = BLOCK_ENTITIES.register("lightning_collector",
            () -> BlockEntityType.Builder.of(LightningCollectorBlockEntity::new, LIGHTNING_COLLECTOR.get()).build(null));

    public static final DeferredBlock<OverloadCrystalClusterBlock> OVERLOAD_CRYSTAL_CLUSTER = BLOCKS.register(
            "overload_crystal_cluster",
            () -> new OverloadCrystalClusterBlock(BlockBehaviour.Properties.of().strength(1.5F).sound(SoundType.METAL).noOcclusion()));

    public static final DeferredBlock<OverloadedControllerBlock> OVERLOADED_CONTROLLER = BLOCKS.register("overloaded_controller",
            () -> new OverloadedControllerBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OverloadedControllerBlockEntity>>
            OVERLOADED_CONTROLLER_ENTITY = BLOCK_ENTITIES.register("overloaded_controller",
            () -> BlockEntityType.Builder.of(OverloadedControllerBlockEntity::new, OVERLOADED_CONTROLLER.get()).build(null));

    public static final DeferredBlock<AdvancedWirelessOverloadedControllerBlock> ADVANCED_WIRELESS_OVERLOADED_CONTROLLER =
            BLOCKS.register("advanced_wireless_overloaded_controller", () -> new AdvancedWirelessOverloadedControllerBlock(
                    BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdvancedWirelessOverloadedControllerBlockEntity>>
            ADVANCED_WIRELESS_OVERLOADED_CONTROLLER_ENTITY = BLOCK_ENTITIES.register("advanced_wireless_overloaded_controller",
            () -> BlockEntityType.Builder.of(AdvancedWirelessOverloadedControllerBlockEntity::new,
                    ADVANCED_WIRELESS_OVERLOADED_CONTROLLER.get()).build(null));

    public static final DeferredBlock<OverloadProcessingFactoryBlock> OVERLOAD_PROCESSING_FACTORY = BLOCKS.register(
            "overload_processing_factory",
            () -> new OverloadProcessingFactoryBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OverloadProcessingFactoryBlockEntity>>
            OVERLOAD_PROCESSING_FACTORY_ENTITY = BLOCK_ENTITIES.register("overload_processing_factory",
            () -> BlockEntityType.Builder.of(OverloadProcessingFactoryBlockEntity::new, OVERLOAD_PROCESSING_FACTORY.get())
                    .build(null));

    private ModBlocks() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
