package dev.miveza.api;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Hooks around crystal binding and cultivation, posted on NeoForge.EVENT_BUS. */
public final class SimulationEvents {
    private SimulationEvents() {
    }

    /** Shared fields for every simulation event. */
    public abstract static class AtPosition extends Event {
        public final ServerLevel level;
        public final BlockPos position;

        protected AtPosition(ServerLevel level, BlockPos position) {
            this.level = Objects.requireNonNull(level);
            // An immutable copy, so a caller reusing a mutable position cannot move the event.
            this.position = Objects.requireNonNull(position).immutable();
        }
    }

    /**
     * Posted once after a binding or cultivation result is installed. operation is "binding" or
     * "cultivation"; data is the installed crystal's data.
     */
    public static final class Completed extends AtPosition {
        public final String operation;
        public final CrystalData data;

        public Completed(String operation, ServerLevel level, BlockPos position, CrystalData data) {
            super(level, position);
            this.operation = Objects.requireNonNull(operation);
            this.data = Objects.requireNonNull(data);
        }
    }

    /**
     * Posted before a crystal at the position is cultivated by a strike; a handler may cancel it.
     * natural is true when the strike came from natural weather.
     */
    public static final class BeforeCultivation extends AtPosition implements ICancellableEvent {
        public final CrystalData data;
        public final boolean natural;

        public BeforeCultivation(ServerLevel level, BlockPos position, CrystalData data, boolean natural) {
            super(level, position);
            this.data = Objects.requireNonNull(data);
            this.natural = natural;
        }
    }
}
