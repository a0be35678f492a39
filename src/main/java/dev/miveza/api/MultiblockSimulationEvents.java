package dev.miveza.api;

import dev.miveza.multiblock.SimulationControllerBlockEntity;

import java.util.Objects;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Hooks of the multiblock simulation chamber, posted on NeoForge.EVENT_BUS.
 */
public final class MultiblockSimulationEvents {
    private MultiblockSimulationEvents() {
    }

    /**
     * Posted when a valid shell is about to form, before any block is converted or bound; a
     * canceled formation leaves the shell's blocks as they are and the controller unformed.
     */
    public static final class BeforeStructureForm extends Event implements ICancellableEvent {
        public final SimulationControllerBlockEntity controller;

        public BeforeStructureForm(SimulationControllerBlockEntity controller) {
            this.controller = Objects.requireNonNull(controller);
        }
    }
}
