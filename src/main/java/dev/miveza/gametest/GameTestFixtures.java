package dev.miveza.gametest;

import java.util.Arrays;
import java.util.List;

import dev.miveza.ModContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The plain blocks that LaserTargetLifecycleGameTests registers its laser targets and modifiers
 * on. Like UpstreamApiGameTests' probe, they exist only in a game-test run of this namespace.
 */
@EventBusSubscriber(modid = "overload_sim", bus = EventBusSubscriber.Bus.MOD)
public final class GameTestFixtures {
    private static final List<String> BLOCKS = List.of("test_refined_block", "test_raw_block_other",
            "test_cold_block", "test_conflict_block_a", "test_conflict_block_b", "test_ambiguous_block",
            "test_denied_block", "test_explicit_block");

    private GameTestFixtures() {}

    /** True when game tests are enabled and their namespace property is unset (all) or lists this one. */
    static boolean enabled() {
        String namespaces = System.getProperty("neoforge.enabledGameTestNamespaces");
        return GameTestHooks.isGametestEnabled() && (namespaces == null || namespaces.isBlank()
                || Arrays.stream(namespaces.split(",")).map(String::trim).anyMatch("overload_sim"::equals));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        for (String id : BLOCKS) {
            event.register(Registries.BLOCK, ModContent.id(id), () -> new Block(BlockBehaviour.Properties.of()));
        }
    }
}
