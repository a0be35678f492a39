/*
 * Defines the wireless output settings, the same-dimension range and whether other dimensions are
 * allowed, and builds them into one ModConfigSpec. Both values are defined on the builder before
 * SPEC is built.
 */
package dev.miveza.output;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Runtime configuration for one-way wireless output. */
public final class OutputInterfaceConfig {
   public static final ModConfigSpec SPEC;
   public static final ModConfigSpec.IntValue RANGE;
   public static final ModConfigSpec.BooleanValue CROSS_DIMENSION;

   static {
      ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
      RANGE = builder.translation("overload_sim.configuration.outputInterface.range")
         .comment("Maximum same-dimension wireless range in blocks; 0 means unlimited. Target chunks are never forced to load.")
         .defineInRange("wirelessRange", 128, 0, Integer.MAX_VALUE);
      CROSS_DIMENSION = builder.translation("overload_sim.configuration.outputInterface.crossDimension")
         .comment("Allow wireless output to other dimensions. Only loaded target chunks are eligible.")
         .define("allowCrossDimension", true);
      // build must come after both define calls, or the spec would not contain them.
      SPEC = builder.build();
   }

   private OutputInterfaceConfig() {
   }
}
