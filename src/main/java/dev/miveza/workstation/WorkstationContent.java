/*
 * Registers the high energy workstation controller, its block entity, menu, recipe type and recipe
 * serializer, then wires them into AE2, NeoForge capabilities and the laser target registry. The
 * block and item go on the shared ModContent registers, while the four registers below must be
 * attached through register(bus). setup and capabilities call get() on these holders, so they only
 * work after registration has completed. Lasers aimed at an optical port are resolved through
 * WorkstationStructureIndex to the owning controller, which receives, releases or renews the
 * energy.
 */
package dev.miveza.workstation;

import appeng.api.AECapabilities;
import appeng.blockentity.AEBaseBlockEntity;

import dev.miveza.ModContent;
import dev.miveza.api.LaserExtensions;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WorkstationContent {
    public static final DeferredBlock<HighEnergyWorkstationBlock> CONTROLLER = ModContent.BLOCKS.register(
            "high_energy_workstation", HighEnergyWorkstationBlock::new);
    public static final DeferredItem<BlockItem> CONTROLLER_ITEM = ModContent.ITEMS.registerSimpleBlockItem(CONTROLLER);

    /**
     * These four registers use the "overload_sim" namespace and resolve nothing until
     * register(bus) attaches them to the mod event bus.
     */
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, "overload_sim");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            Registries.MENU, "overload_sim");
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(
            Registries.RECIPE_TYPE, "overload_sim");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(
            Registries.RECIPE_SERIALIZER, "overload_sim");

    /**
     * The supplier calls CONTROLLER.get(), so it must run after the block register has fired, and
     * the resulting type accepts only that one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HighEnergyWorkstationBlockEntity>>
            CONTROLLER_ENTITY = ENTITIES.register("high_energy_workstation", () ->
            BlockEntityType.Builder.of(HighEnergyWorkstationBlockEntity::new, CONTROLLER.get()).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<HighEnergyWorkstationMenu>> MENU =
            MENUS.register("high_energy_workstation", HighEnergyWorkstationMenu::createType);
    public static final DeferredHolder<RecipeType<?>, RecipeType<HighEnergyWorkstationRecipe>> RECIPE_TYPE =
            TYPES.register("high_energy_workstation", () -> new RecipeType<>() {
                @Override
                public String toString() {
                    return ModContent.id("high_energy_workstation").toString();
                }
            });
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<HighEnergyWorkstationRecipe>>
            RECIPE_SERIALIZER = SERIALIZERS.register("high_energy_workstation",
            HighEnergyWorkstationRecipe.Serializer::new);

    private WorkstationContent() {
    }

    /**
     * A single-element list holding the controller block.
     */
    public static List<Block> playerBlocks() {
        return List.of(CONTROLLER.get());
    }

    /**
     * Must be called with the mod bus during construction; if it is not, the entity, menu, recipe
     * type and serializer holders never receive values.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        MENUS.register(bus);
        TYPES.register(bus);
        SERIALIZERS.register(bus);
    }

    /**
     * Every get() here requires populated registries, so this runs after registration and before
     * any world ticks.
     */
    public static void setup() {
        // Only the last ticker argument is filled in, and it forwards each tick to host.tick().
        CONTROLLER.get().setBlockEntity(HighEnergyWorkstationBlockEntity.class, CONTROLLER_ENTITY.get(), null,
                (level, position, state, host) -> host.tick());
        AEBaseBlockEntity.registerBlockEntityItem(CONTROLLER_ENTITY.get(), CONTROLLER_ITEM.get());
        WorkstationStructureIndex.register();
        // A tag reload can change which items an ingredient matches, so the cached recipe list is
        // dropped.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent ignored) -> WorkstationRecipes.invalidate());

        LaserExtensions.LaserTarget receiverTarget = new LaserExtensions.LaserTarget() {
            @Override
            public boolean accept(LaserExtensions.TargetContext context) {
                HighEnergyWorkstationBlockEntity owner = WorkstationStructureIndex.owner(
                        context.level(), context.position());
                // Energy is accepted only at the structure's receiver position. When both a source
                // and its identity are present, the energy is booked against that source, which is
                // what deactivate and refreshLease later release. Otherwise it goes through the
                // plain receiveLaser call.
                return owner != null && context.position().equals(owner.receiver())
                        && (context.source() == null || context.sourceIdentity() == null
                        ? owner.receiveLaser(context.incoming(), context.energy(), context.batchTick())
                        : owner.receiveLaserFromSource(context.incoming(), context.energy(),
                        context.batchTick(), context.source(), context.sourceIdentity()));
            }

            @Override
            public void deactivate(LaserExtensions.TargetContext context) {
                HighEnergyWorkstationBlockEntity owner = WorkstationStructureIndex.owner(
                        context.level(), context.position());
                // A laser without a source or identity was never booked per source, so there is
                // nothing to release.
                if (owner != null && context.source() != null && context.sourceIdentity() != null) {
                    owner.releaseLaserSource(context.source(), context.sourceIdentity());
                }
            }

            @Override
            public void refreshLease(LaserExtensions.TargetContext context) {
                HighEnergyWorkstationBlockEntity owner = WorkstationStructureIndex.owner(
                        context.level(), context.position());
                if (owner != null && context.source() != null && context.sourceIdentity() != null) {
                    // Releasing first means the following receive starts from no booking for this
                    // source, then records the current energy and batch tick.
                    owner.releaseLaserSource(context.source(), context.sourceIdentity());
                    owner.receiveLaserFromSource(context.incoming(), context.energy(), context.batchTick(),
                            context.source(), context.sourceIdentity());
                }
            }
        };
        LaserExtensions.registerTarget(ModContent.id("laser_optical_port"), receiverTarget);
    }

    /**
     * The controller entity is its own grid node host, and the entity chooses the item and fluid
     * handlers for each side.
     */
    public static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST,
                CONTROLLER_ENTITY.get(), (host, side) -> host);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CONTROLLER_ENTITY.get(),
                (host, side) -> host.automation(side));
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, CONTROLLER_ENTITY.get(),
                (host, side) -> host.fluidAutomation(side));
    }
}
