/*
 * Joins the client to the mod bus. Menu types are tied to their screens and two block entity types
 * to their renderers. One standalone model is added, and the baked models of laser part blocks are
 * wrapped. A nested class on the game bus passes client ticks, and client chunk loads and unloads,
 * on to the receiver and workstation shell visuals.
 */
package dev.miveza.client;

import dev.miveza.ModContent;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserPartBlock;
import dev.miveza.laser.ReceiverShellVisuals;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.output.OutputScreen;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationShellVisuals;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** The client side's joins: screens, block entity renderers and models on the mod bus. */
@EventBusSubscriber(modid = "overload_sim", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OverloadSimClient {
    private OverloadSimClient() {}

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        event.register(LaserContent.MENU.get(), LaserScreen::new);
        event.register(WorkstationContent.MENU.get(), HighEnergyWorkstationScreen::new);
        event.register(MultiblockContent.MENU.get(), SimulationScreen::new);
        // The output area's screens are registered by OutputScreen itself rather than listed here.
        OutputScreen.registerScreens(event);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(LaserContent.MACHINE_ENTITY.get(), LaserRenderer::new);
        event.registerBlockEntityRenderer(WorkstationContent.CONTROLLER_ENTITY.get(), HighEnergyWorkstationRenderer::new);
    }

    /** The core's orb is drawn from a model that no block names. */
    @SubscribeEvent
    public static void additionalModels(ModelEvent.RegisterAdditional event) {
        // Registered as standalone, so it is loaded and baked even though no block state or item
        // refers to it.
        event.register(ModelResourceLocation.standalone(ModContent.id("block/collapse_energy_orb")));
    }

    /** The laser part blocks make up the receiver and workstation shells, which hide them while formed. */
    @SubscribeEvent
    public static void shellModels(ModelEvent.ModifyBakingResult event) {
        // The variant is not checked, so every baked model filed under a laser part block's id is
        // wrapped. The containsKey test keeps ids that are not blocks, such as standalone models,
        // from reaching get.
        event.getModels().replaceAll((id, model) -> BuiltInRegistries.BLOCK.containsKey(id.id())
                && BuiltInRegistries.BLOCK.get(id.id()) instanceof LaserPartBlock ? new ReceiverShellModel(model) : model);
    }

    /** The shell visuals follow client ticks and the client's chunks, on the game bus. */
    @EventBusSubscriber(modid = "overload_sim", value = Dist.CLIENT)
    public static final class Game {
        private Game() {}

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // Pending shell refreshes are run once per client tick, after the tick has finished.
            ReceiverShellVisuals.refreshPending();
            WorkstationShellVisuals.refreshPending();
        }

        @SubscribeEvent
        public static void chunkLoaded(ChunkEvent.Load event) {
            // ChunkEvent is also posted for server levels when the server runs in the same
            // process, so only client levels are passed on.
            if (event.getLevel() instanceof Level level && level.isClientSide()) {
                ReceiverShellVisuals.loadedChunk(level);
                WorkstationShellVisuals.loadedChunk(level);
            }
        }

        @SubscribeEvent
        public static void chunkUnloaded(ChunkEvent.Unload event) {
            if (event.getLevel() instanceof Level level && level.isClientSide()) {
                ReceiverShellVisuals.unloadChunk(level, event.getChunk().getChunkX(), event.getChunk().getChunkZ());
                WorkstationShellVisuals.unloadChunk(level, event.getChunk().getChunkX(), event.getChunk().getChunkZ());
            }
        }
    }
}
