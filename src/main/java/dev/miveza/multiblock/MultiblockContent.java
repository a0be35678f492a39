package dev.miveza.multiblock;

import appeng.api.AECapabilities;
import appeng.blockentity.AEBaseBlockEntity;

import dev.miveza.ModContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the simulation chamber: its controller, shell, light and floor module blocks, their
 * block entities and the controller's menu. register(bus) attaches the registers, and setup()
 * reads holder values, so setup() must run after registration has completed.
 */
public final class MultiblockContent {
    public static final DeferredBlock<SimulationControllerBlock> CONTROLLER = ModContent.BLOCKS.register(
            "simulation_controller", SimulationControllerBlock::new);
    public static final DeferredItem<BlockItem> CONTROLLER_ITEM = ModContent.ITEMS.registerSimpleBlockItem(CONTROLLER);
    public static final DeferredBlock<SimulationPartBlock> FRAME = part("simulation_frame", SimulationPartBlock.Kind.FRAME);
    /** Converted from the shell's vibrant glass while formed, so it has no item of its own. */
    public static final DeferredBlock<SimulationGlassBlock> GLASS = ModContent.BLOCKS.register(
            "simulation_glass", SimulationGlassBlock::new);
    public static final DeferredBlock<SimulationLightBlock> LIGHT = ModContent.BLOCKS.register(
            "simulation_light", SimulationLightBlock::new);
    public static final DeferredBlock<SimulationPartBlock> T1 = part("simulation_t1_module", SimulationPartBlock.Kind.T1);
    public static final DeferredBlock<SimulationPartBlock> T2 = part("simulation_t2_module", SimulationPartBlock.Kind.T2);
    public static final DeferredBlock<SimulationPartBlock> T3 = part("simulation_t3_module", SimulationPartBlock.Kind.T3);
    public static final DeferredBlock<SimulationPartBlock> FORTUNE = part("simulation_fortune_module", SimulationPartBlock.Kind.FORTUNE);
    public static final DeferredBlock<SimulationPartBlock> OVERLOAD = part("simulation_overload_module", SimulationPartBlock.Kind.OVERLOAD);
    public static final DeferredBlock<SimulationPartBlock> SMELTING = part("simulation_smelting_module", SimulationPartBlock.Kind.SMELTING);
    public static final DeferredBlock<SimulationPartBlock> PRIMORDIAL = part("simulation_primordial_module", SimulationPartBlock.Kind.PRIMORDIAL);

    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "overload_sim");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            Registries.MENU, "overload_sim");

    /**
     * The suppliers run only when the registry fires, so every block holder is resolved by then.
     * The member type is valid on the frame, the glass and every module.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SimulationControllerBlockEntity>>
            CONTROLLER_ENTITY = ENTITIES.register("simulation_controller", () ->
            BlockEntityType.Builder.of(SimulationControllerBlockEntity::new, CONTROLLER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SimulationMemberBlockEntity>>
            MEMBER_ENTITY = ENTITIES.register("simulation_member", () -> BlockEntityType.Builder.of(
            SimulationMemberBlockEntity::new, List.of(FRAME, GLASS, T1, T2, T3, FORTUNE, OVERLOAD, SMELTING, PRIMORDIAL)
                    .stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SimulationLightBlockEntity>>
            LIGHT_ENTITY = ENTITIES.register("simulation_light", () ->
            BlockEntityType.Builder.of(SimulationLightBlockEntity::new, LIGHT.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<MultiblockSimulationMenu>> MENU =
            MENUS.register("multiblock_simulation", MultiblockSimulationMenu::createType);

    private MultiblockContent() {}

    private static DeferredBlock<SimulationPartBlock> part(String id, SimulationPartBlock.Kind kind) {
        DeferredBlock<SimulationPartBlock> holder = ModContent.BLOCKS.register(id, () -> new SimulationPartBlock(kind));
        ModContent.ITEMS.registerSimpleBlockItem(holder);
        return holder;
    }

    /**
     * Blocks and items go into ModContent.BLOCKS and ITEMS, so only these two registers are
     * attached here.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        MENUS.register(bus);
    }

    /**
     * Calls get() on holders, so this must run after registration has completed.
     */
    public static void setup() {
        CONTROLLER.get().setBlockEntity(SimulationControllerBlockEntity.class, CONTROLLER_ENTITY.get(), null,
                (level, position, state, host) -> host.tick());
        AEBaseBlockEntity.registerBlockEntityItem(CONTROLLER_ENTITY.get(), CONTROLLER_ITEM.get());
        SimulationStructureIndex.register();
    }

    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The controller is its own grid node host on every side.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, CONTROLLER_ENTITY.get(),
                (host, side) -> host);
    }
}
