/*
 * Covers the coil in two ways: four game tests run by holder and method name through
 * GameTestRunner, as in the other job tests, and a direct JUnit test of the device hub. That test
 * installs silk and fortune modules into a fresh coil stack, puts it in the player's main hand,
 * opens the hub for the held item, presses buttons, then reads the enchantment levels back from
 * the same stack.
 */
package dev.miveza.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moakiee.ae2lt.menu.hub.DeviceHubHost;

import dev.miveza.ModContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The coil's jobs: the FE store, modules, settings and the charge from a grid's FE run first-commit game tests. */
class CoilJobsTest {
    @ParameterizedTest
    @CsvSource({
            "ExpandedCapacityGameTests, fortyBillionCoilFeRoundTripsThroughRealItemCodec",
            "SimulationConfigurationGameTests, coilCapacityReductionAndModuleRemovalKeepPaidEnergy",
            "SimulationConfigurationGameTests, configuredCoilEffectsKeepPlayersSavedSelections",
            "AppliedFluxEnergyGameTests, coilUsesOnlyFeAvailableInRealCell",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }

    /** The hub opens for a held coil, shows it, and its buttons set the coil's enchantment levels. */
    @Test
    void theHubConfiguresTheHeldCoil() {
        var server = HostLoader.start().server();
        ServerPlayer player = HostLoader.start().player();
        ItemStack coil = new ItemStack(ModContent.COIL.get());
        CoilModules.install(coil, ModContent.COIL_UPGRADES.get(CoilModuleItem.Type.SILK).toStack());
        CoilModules.install(coil, ModContent.COIL_UPGRADES.get(CoilModuleItem.Type.FORTUNE).toStack());
        player.setItemInHand(InteractionHand.MAIN_HAND, coil);
        DeviceHubHost.openHeld(player);
        // The cast assumes openHeld left a device hub menu as the player's open container; any
        // other menu fails the test with ClassCastException.
        var hub = (DeviceHubHost.Menu) player.containerMenu;
        // Status 0 lists both modules installed above, silk and fortune.
        assertEquals(2, hub.status(0).modules().size());
        // Silk touch on (action 4, option 1), fortune 2 (action 3); extreme (action 0) has no module.
        assertTrue(hub.clickMenuButton(player, 401));
        // Following the pairing in the comment above, 302 is action 3 with option 2, which sets
        // fortune to level 2.
        assertTrue(hub.clickMenuButton(player, 302));
        // Action 0 with option 1 returns false because the coil carries no extreme module.
        assertFalse(hub.clickMenuButton(player, 1));
        // getEnchantmentLevel takes a registry holder, so the silk touch and fortune keys are
        // looked up in the server's enchantment registry.
        var enchantments = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        assertEquals(1, coil.getEnchantmentLevel(enchantments.get(Enchantments.SILK_TOUCH).orElseThrow()));
        assertEquals(2, coil.getEnchantmentLevel(enchantments.get(Enchantments.FORTUNE).orElseThrow()));
        // Config 4, the silk touch action, reports option 1 as text after the click.
        assertEquals("1", hub.status(0).configs().get(4).value());
    }
}
