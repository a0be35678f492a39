/*
 * Client-side tests that start the loader with a client. The open fixture places a block near the
 * player, opens its menu on the server and returns the client, so a test can inspect the screen
 * that follows, click its widgets, render it and read back the drawn texts or the buffers filled.
 * Other tests drive items and key state through the client's game mode and window. The last test
 * scans the main sources and the registries for translation keys and requires English text for
 * each.
 */
package dev.miveza.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.MenuOpener;
import appeng.menu.SlotSemantics;
import appeng.menu.locator.MenuLocators;

import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMenu;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.output.OutputContent;
import dev.miveza.output.OutputInterfaceBlockEntity;
import dev.miveza.output.OutputScreen;
import dev.miveza.workstation.WorkstationContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostClient;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.neoforge.client.gui.ModListScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Through the loader's client side: menus opened on the server open their screens, which act and draw. */
class ClientTest {
    @BeforeAll
    static void start() {
        // Starts the client once before any test. Each test then calls HostLoader.start() again to
        // reach the host.
        HostLoader.start().client();
    }

    /**
     * Puts the player half a block into x and 1.5 blocks toward negative z of the block, places
     * the block's default state and waits two client ticks. It then asserts that the server-side
     * MenuOpener opened the menu for the block entity there.
     */
    private static HostClient open(BlockPos pos, Block block, MenuType<?> menu) {
        HostLoader host = HostLoader.start();
        HostClient client = host.client();
        host.player().setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
        host.server().overworld().setBlockAndUpdate(pos, block.defaultBlockState());
        client.tick(2);
        assertTrue(MenuOpener.open(menu, host.player(), MenuLocators.forBlockEntity(host.server().overworld().getBlockEntity(pos))));
        return client;
    }

    @Test
    void screensOpenShowTheirTextAndSendTheirActions() {
        // Each machine gets its own position, 20 blocks apart along z, so structures don't
        // overlap.
        open(new BlockPos(300, 80, 300), WorkstationContent.CONTROLLER.get(), WorkstationContent.MENU.get());
        assertInstanceOf(HighEnergyWorkstationScreen.class, HostLoader.start().client().minecraft().screen);
        open(new BlockPos(300, 80, 320), MultiblockContent.CONTROLLER.get(), MultiblockContent.MENU.get());
        assertInstanceOf(SimulationScreen.class, HostLoader.start().client().minecraft().screen);
        HostClient client = open(new BlockPos(300, 80, 340), LaserContent.machine(LaserKind.EMITTER), LaserContent.MENU.get());
        var screen = assertInstanceOf(LaserScreen.class, client.minecraft().screen);
        // Before the build, the laser screen shows the incomplete-structure line together with the
        // inventory title.
        assertTrue(client.renderScreen(0, 0).texts().containsAll(java.util.List.of("Structure incomplete", "Inventory")));
        // A creative player's auto-build places the whole structure; the server's menu tells the client.
        AbstractWidget build = screen.children().stream().filter(w -> w.getMessage().getString().equals("Auto-build")).findFirst().orElseThrow();
        // The click lands one pixel inside the widget's top-left corner; button 0 is the left
        // button.
        screen.mouseClicked(build.getX() + 1, build.getY() + 1, 0);
        // Three ticks give the server time to build and to send the formed flag back to the client
        // menu.
        client.tick(3);
        assertTrue(((LaserMenu) screen.getMenu()).formed);
        assertTrue(client.renderScreen(0, 0).texts().contains("Structure formed"));
        // SimulationModListScreenMixin: NeoForge's mod list shows this mod's translated name.
        client.minecraft().setScreen(new ModListScreen(null));
        // The mod's entry is found by its label and selected, so the details panel shows its name.
        client.minecraft().screen.children().stream().filter(w -> w.getMessage().getString().equals("Overload Simulation")).findFirst().orElseThrow().onClick(0, 0);
        assertTrue(client.renderScreen(0, 0).texts().contains("Mod: Overload Simulation"));
    }

    @Test
    void aRightClickWithTheConnectorSelectsAnInterfaceAndAControlClickBindsARowOfChests() {
        HostLoader host = HostLoader.start();
        HostClient client = host.client();
        BlockPos pos = new BlockPos(300, 80, 360);
        // Closes any menu left by an earlier test, so the item use reaches the world rather than a
        // screen.
        host.player().closeContainer();
        host.player().setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ModItems.OVERLOADED_WIRELESS_CONNECT_TOOL.toStack());
        host.server().overworld().setBlockAndUpdate(pos, OutputContent.BLOCK.get().defaultBlockState());
        // Three chests in a row: east of the interface, then one and two blocks further south.
        for (int i = 0; i < 3; i++) host.server().overworld().setBlockAndUpdate(pos.east().south(i), Blocks.CHEST.defaultBlockState());
        var source = (OutputInterfaceBlockEntity) host.server().overworld().getBlockEntity(pos);
        // Wireless mode is set on the server before any click, so the connector's selection
        // applies to this interface.
        source.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        client.tick(2);
        Minecraft mc = client.minecraft();
        // The first use, on the interface's top face, selects it as the source.
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        client.tick(1);
        // Control held: the click on a chest binds its row.
        mc.getWindow().setKeyDown(341, true);
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos.east()), Direction.UP, pos.east(), false));
        // The key is released straight after the click, so later input does not see it held.
        mc.getWindow().setKeyDown(341, false);
        // One connection for each of the three chests, although only the first chest was clicked.
        assertEquals(3, source.getConnections().size());
    }

    @Test
    void aShiftClickMakesAnAmountUnlimitedAndTheUpgradeSlotsComeBackAfterTheAmountScreen() {
        BlockPos pos = new BlockPos(300, 80, 380);
        HostClient client = open(pos, OutputContent.BLOCK.get(), OutputContent.MENU.get());
        var host = (OutputInterfaceBlockEntity) HostLoader.start().server().overworld().getBlockEntity(pos);
        // Config slot 0 gets four iron ingots on the server, and one tick syncs the slot to the
        // client screen.
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.IRON_INGOT), 4L));
        client.tick(1);
        Minecraft mc = client.minecraft();
        var screen = assertInstanceOf(OutputScreen.class, mc.screen);
        // A frame is drawn before the widget search, which keeps only widgets marked visible.
        client.renderScreen(0, 0);
        AbstractWidget amount = screen.children().stream().filter(w -> w.visible && w.getMessage().getString().equals("Amount")).findFirst().orElseThrow();
        // Key 340 is held around this one click only, making it the shift-click that sets slot 0
        // to unlimited.
        mc.getWindow().setKeyDown(340, true);
        screen.mouseClicked(amount.getX() + 1, amount.getY() + 1, 0);
        mc.getWindow().setKeyDown(340, false);
        assertTrue(host.isUnlimited(0));
        // A plain click opens the amount screen; Escape goes back.
        screen.mouseClicked(amount.getX() + 1, amount.getY() + 1, 0);
        mc.screen.keyPressed(256, 0, 0);
        // Identity comparison: the same OutputScreen object must be back, with every upgrade slot
        // active again.
        assertTrue(mc.screen == screen && screen.getMenu().getSlots(SlotSemantics.UPGRADE).stream().allMatch(Slot::isActive));
    }

    @Test
    void aFormedEmitterIsDrawn() {
        HostClient client = open(new BlockPos(340, 80, 340), LaserContent.machine(LaserKind.EMITTER), LaserContent.MENU.get());
        ((LaserMenu) HostLoader.start().player().containerMenu).receiveClientAction("laserBuild", "null");
        client.tick(3);
        var buffers = client.renderFrame(0);
        // The formed emitter must have put geometry into the solid entity buffer for the block
        // atlas.
        assertFalse(buffers.drawn(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS)).isEmpty());
    }

    @Test
    void aPoweredEmitterDrawsItsBeam() {
        HostLoader.start().player().setPos(400.5, 80, 400.5);
        // The demo command runs near the player's position, and 60 ticks let the emitter power up
        // before the frame is drawn.
        HostLoader.start().run("overload_sim laser demo");
        HostLoader.start().client().tick(60);
        // A beam shows as entries drawn under the beacon-beam render type.
        assertFalse(HostLoader.start().client().renderFrame(0).drawn(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, true)).isEmpty());
    }

    /** Each key the code names whole, and each registered block's and item's name, has its English text. */
    @Test
    void everyNamedKeyHasItsText() throws java.io.IOException {
        TreeSet<String> keys = new TreeSet<>();
        // The path is relative to the working directory, so the test has to run one level below
        // the project root. Files whose path contains "gametest" are skipped.
        try (var files = Files.walk(Path.of("../src/main/java/dev/miveza"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java") && !f.toString().contains("gametest")).toList()) {
                String source = Files.readString(file);
                // Takes each whole string literal holding "overload_sim." with at most one leading
                // word, such as "screen.overload_sim.title". The literal must end on a word
                // character.
                Pattern.compile("\"((\\w+\\.)?overload_sim\\.[\\w.]*\\w)\"").matcher(source).results().forEach(m -> keys.add(m.group(1)));
                // A construction's reason, thrown or returned, is shown as message.overload_sim.construction.<reason>.
                if (file.toString().endsWith("Construction.java"))
                    Pattern.compile("(?:Exception\\(|failure\\(|Result\\(\\w+, [\\w.()]+,\\s*)\"(\\w+)\"").matcher(source).results()
                            .forEach(m -> keys.add("message.overload_sim.construction." + m.group(1)));
            }
        }
        // Blocks whose path starts with "test_" need no name. Items get no such exemption.
        BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals("overload_sim") && !id.getPath().startsWith("test_"))
                .forEach(id -> keys.add(BuiltInRegistries.BLOCK.get(id).getDescriptionId()));
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("overload_sim"))
                .forEach(id -> keys.add(BuiltInRegistries.ITEM.get(id).getDescriptionId()));
        // Removing the keys that have text leaves only the missing ones. Comparing them with an
        // empty sorted set makes a failure list them in order.
        keys.removeIf(I18n::exists);
        assertEquals(new TreeSet<>(), keys);
    }
}
