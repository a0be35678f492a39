package dev.miveza.multiblock;

/** Shared value types of the simulation chamber's rules. */
public final class MultiblockRules {
    /** The price of one batch: FE, HV lightning and EHV lightning, each a plain amount. */
    public record Costs(long fe, long hv, long ehv) {}

    private MultiblockRules() {}
}
