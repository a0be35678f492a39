/*
 * Declares and registers the laser blocks, items, block entity types, menu and sound, then wires
 * block entity tickers, capabilities and spawn rules once registration is done. Blocks and items
 * go into ModContent's registers. The block entity, menu and sound registers here use the
 * overload_sim namespace and are attached to the bus by register. setup must run after the
 * registries are populated, because it resolves holders with get. capabilities handles the
 * capability registration event.
 */
package dev.miveza.laser;

import appeng.api.AECapabilities;
import appeng.blockentity.AEBaseBlockEntity;

import dev.miveza.ModContent;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class LaserContent {
    /**
     * Filled by the static block before MACHINE_ENTITY is registered, so the block entity supplier
     * sees every machine block. EnumMap iterates in LaserKind order.
     */
    private static final Map<LaserKind, DeferredBlock<LaserMachineBlock>> BLOCK_MAP = new EnumMap<>(LaserKind.class);
    public static final DeferredBlock<LaserPartBlock> FRAME;
    public static final DeferredBlock<LaserPartBlock> GLASS;
    public static final DeferredBlock<LaserPartBlock> SOURCE;
    public static final DeferredBlock<LaserPartBlock> PORT;
    public static final DeferredBlock<LaserLightBlock> LIGHT;
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "overload_sim");
    private static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "overload_sim");
    private static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "overload_sim");
    public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE_TRANSITION = SOUNDS.register(
        "collapse_transition",
        () -> SoundEvent.createVariableRangeEvent(ModContent.id("collapse_transition")));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserMachineBlockEntity>> MACHINE_ENTITY;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaserLightBlockEntity>> LIGHT_ENTITY;
    public static final DeferredHolder<MenuType<?>, MenuType<LaserMenu>> MENU;

    static {
        for (LaserKind kind : LaserKind.values()) {
            // One machine block and its block item per LaserKind, keyed by the kind's id.
            DeferredBlock<LaserMachineBlock> holder = ModContent.BLOCKS.register(kind.id(), () -> new LaserMachineBlock(kind));
            BLOCK_MAP.put(kind, holder);
            ModContent.ITEMS.registerSimpleBlockItem(holder);
        }
        FRAME = part("laser_frame", false);
        GLASS = part("laser_glass", true);
        SOURCE = part("laser_source_crystal", false);
        PORT = part("laser_optical_port", false);
        LIGHT = ModContent.BLOCKS.register("laser_light", LaserLightBlock::new);
        // The supplier runs at registration time and resolves every machine block from BLOCK_MAP,
        // so one block entity type serves all kinds.
        MACHINE_ENTITY = ENTITIES.register("laser_machine", () -> BlockEntityType.Builder.of(
            LaserMachineBlockEntity::new, BLOCK_MAP.values().stream()
                .map(DeferredHolder::get).toArray(Block[]::new)).build(null));
        LIGHT_ENTITY = ENTITIES.register("laser_light", () -> BlockEntityType.Builder.of(
            LaserLightBlockEntity::new, LIGHT.get()).build(null));
        MENU = MENUS.register("laser_machine", LaserMenu::createType);
    }

    /**
     * Registers a part block with the given glass flag and a plain block item for it.
     */
    private static DeferredBlock<LaserPartBlock> part(String id, boolean glass) {
        var holder = ModContent.BLOCKS.register(id, () -> new LaserPartBlock(glass));
        ModContent.ITEMS.registerSimpleBlockItem(holder);
        return holder;
    }

    private LaserContent() {}
    /**
     * Returns an unmodifiable copy, so callers cannot change the map.
     */
    public static Map<LaserKind, DeferredBlock<LaserMachineBlock>> blocks() { return Map.copyOf(BLOCK_MAP); }
    public static Block machine(LaserKind kind) { return BLOCK_MAP.get(kind).get(); }
    /**
     * Machine blocks in LaserKind order, followed by frame, glass, source and port. The light
     * block is not included, and the result is unmodifiable.
     */
    public static java.util.List<Block> playerBlocks() {
        var blocks = new java.util.ArrayList<Block>();
        for (LaserKind kind : LaserKind.values()) blocks.add(machine(kind));
        blocks.addAll(java.util.List.of(FRAME.get(), GLASS.get(), SOURCE.get(), PORT.get()));
        return java.util.List.copyOf(blocks);
    }
    public static void register(net.neoforged.bus.api.IEventBus bus) {
        ENTITIES.register(bus);
        MENUS.register(bus);
        SOUNDS.register(bus);
    }

    public static void setup() {
        // Attaches the shared block entity type to each machine block, with a ticker that calls
        // the entity's tick.
        for (var holder : BLOCK_MAP.values()) {
            holder.get().setBlockEntity(LaserMachineBlockEntity.class, MACHINE_ENTITY.get(), null,
                (level, pos, state, entity) -> entity.tick());
        }
        // The block entity's item is tied to the emitter's item.
        AEBaseBlockEntity.registerBlockEntityItem(MACHINE_ENTITY.get(), machine(LaserKind.EMITTER).asItem());
        LaserStructureIndex.register();
        ConstraintFields.register();
    }

    /**
     * CORE machines expose none of the three capabilities on any side. Every other kind exposes
     * itself as the grid node host, its automation handler for items and its FE storage.
     */
    public static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, MACHINE_ENTITY.get(),
            (entity, side) -> entity.kind() == LaserKind.CORE ? null : entity);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MACHINE_ENTITY.get(),
            (entity, side) -> entity.kind() == LaserKind.CORE ? null : entity.automation());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, MACHINE_ENTITY.get(),
            (entity, side) -> entity.kind() == LaserKind.CORE ? null : entity.feCapability());
    }
}
