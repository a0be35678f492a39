package dev.miveza;

import appeng.api.AECapabilities;
import appeng.blockentity.AEBaseBlockEntity;

import com.mojang.serialization.Codec;

import dev.miveza.api.CrystalData;
import dev.miveza.machine.SimulationChamberBlock;
import dev.miveza.machine.SimulationChamberBlockEntity;
import dev.miveza.tool.CoilItem;
import dev.miveza.tool.CoilModuleItem;
import dev.miveza.tool.CoilSettings;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's shared registers, and the crystals, the single simulation chamber and the coil. Each
 * area's own Content class adds its blocks and items to BLOCKS and ITEMS, so those two registers
 * must exist before any of those classes load.
 */
public final class ModContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("overload_sim");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("overload_sim");
    /**
     * Declared before the component holders below, because static field initialisers run in
     * textual order.
     */
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "overload_sim");

    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "overload_sim");

    /** The single simulation chamber. */
    public static final DeferredBlock<SimulationChamberBlock> CHAMBER = BLOCKS.register("simulation_chamber",
            SimulationChamberBlock::new);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SimulationChamberBlockEntity>> CHAMBER_ENTITY =
            ENTITIES.register("simulation_chamber", () ->
            BlockEntityType.Builder.of(SimulationChamberBlockEntity::new, CHAMBER.get()).build(null));

    /** The three simulation crystals: blank before binding, then bound, then perfect. */
    public static final DeferredItem<Item> BLANK = ITEMS.register("blank_crystal", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> BOUND = ITEMS.register("bound_crystal", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> PERFECT = ITEMS.register("perfect_crystal", () -> new Item(new Item.Properties()));
    /** The receiver's fuel and the Tesla coil's extra input. */
    public static final DeferredItem<Item> TRANSCENDENT = ITEMS.register("transcendent_crystal", () -> new Item(new Item.Properties()));

    /** The coil tool, one per stack. */
    public static final DeferredItem<CoilItem> COIL = ITEMS.register("resonance_coil", () -> new CoilItem(new Item.Properties().stacksTo(1)));
    /** One module item per coil module type, in the type's order. */
    public static final Map<CoilModuleItem.Type, DeferredItem<CoilModuleItem>> COIL_UPGRADES = upgrades();

    /** What a bound or perfect crystal simulates. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CrystalData>> CRYSTAL_DATA =
            DATA_COMPONENTS.register("crystal_data", () -> DataComponentType.<CrystalData>builder()
                    .persistent(CrystalData.CODEC)
                    .networkSynchronized(CrystalData.STREAM_CODEC)
                    .build());
    /**
     * The coil's stored FE. Saved as a plain long with no range, so a store above the current
     * capacity (up to 40,000,000,000 and beyond) survives a save unchanged.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> COIL_FE =
            DATA_COMPONENTS.register("coil_fe", () -> DataComponentType.<Long>builder()
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG)
                    .build());
    /** The player's choices per coil module. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CoilSettings>> COIL_SETTINGS =
            DATA_COMPONENTS.register("coil_settings", () -> DataComponentType.<CoilSettings>builder()
                    .persistent(CoilSettings.CODEC)
                    .networkSynchronized(CoilSettings.STREAM_CODEC)
                    .build());
    /** The coil's installed core, by item id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> COIL_CORE =
            DATA_COMPONENTS.register("coil_core", () -> DataComponentType.<ResourceLocation>builder()
                    .persistent(ResourceLocation.CODEC)
                    .networkSynchronized(ResourceLocation.STREAM_CODEC)
                    .build());
    /** The coil's installed modules, by item id, in the order they were installed. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ResourceLocation>>> COIL_MODULES =
            DATA_COMPONENTS.register("coil_modules", () -> DataComponentType.<List<ResourceLocation>>builder()
                    .persistent(ResourceLocation.CODEC.listOf())
                    .networkSynchronized(ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list()))
                    .build());

    static {
        ITEMS.registerSimpleBlockItem(CHAMBER);
    }

    private ModContent() {}

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("overload_sim", path);
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        DATA_COMPONENTS.register(bus);
        ENTITIES.register(bus);
    }

    /** Calls get() on holders, so this must run after registration has completed. */
    public static void setup() {
        CHAMBER.get().setBlockEntity(SimulationChamberBlockEntity.class, CHAMBER_ENTITY.get(), null,
                (level, position, state, host) -> host.tick());
        AEBaseBlockEntity.registerBlockEntityItem(CHAMBER_ENTITY.get(), CHAMBER.get().asItem());
    }

    public static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, CHAMBER_ENTITY.get(), (host, side) -> host);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHAMBER_ENTITY.get(), (host, side) -> host.inventory());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CHAMBER_ENTITY.get(), (host, side) -> host.energy());
    }

    private static Map<CoilModuleItem.Type, DeferredItem<CoilModuleItem>> upgrades() {
        Map<CoilModuleItem.Type, DeferredItem<CoilModuleItem>> result = new EnumMap<>(CoilModuleItem.Type.class);
        for (CoilModuleItem.Type type : CoilModuleItem.Type.values()) {
            // For example, EFFICIENCY registers as coil_efficiency_module.
            result.put(type, ITEMS.register("coil_" + type.id() + "_module",
                    () -> new CoilModuleItem(type, new Item.Properties())));
        }
        return Collections.unmodifiableMap(result);
    }
}
