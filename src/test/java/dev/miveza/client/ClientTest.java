package dev.miveza.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMenu;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.workstation.WorkstationContent;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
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
        HostLoader.start().client();
    }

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
        open(new BlockPos(300, 80, 300), WorkstationContent.CONTROLLER.get(), WorkstationContent.MENU.get());
        assertInstanceOf(HighEnergyWorkstationScreen.class, HostLoader.start().client().minecraft().screen);
        open(new BlockPos(300, 80, 320), MultiblockContent.CONTROLLER.get(), MultiblockContent.MENU.get());
        assertInstanceOf(SimulationScreen.class, HostLoader.start().client().minecraft().screen);
        HostClient client = open(new BlockPos(300, 80, 340), LaserContent.machine(LaserKind.EMITTER), LaserContent.MENU.get());
        var screen = assertInstanceOf(LaserScreen.class, client.minecraft().screen);
        assertTrue(client.renderScreen(0, 0).texts().containsAll(java.util.List.of("Structure incomplete", "Inventory")));
        // A creative player's auto-build places the whole structure; the server's menu tells the client.
        AbstractWidget build = screen.children().stream().filter(w -> w.getMessage().getString().equals("Auto-build")).findFirst().orElseThrow();
        screen.mouseClicked(build.getX() + 1, build.getY() + 1, 0);
        client.tick(3);
        assertTrue(((LaserMenu) screen.getMenu()).formed);
        assertTrue(client.renderScreen(0, 0).texts().contains("Structure formed"));
        // SimulationModListScreenMixin: NeoForge's mod list shows this mod's translated name.
        client.minecraft().setScreen(new ModListScreen(null));
        client.minecraft().screen.children().stream().filter(w -> w.getMessage().getString().equals("Overload Simulation")).findFirst().orElseThrow().onClick(0, 0);
        assertTrue(client.renderScreen(0, 0).texts().contains("Mod: Overload Simulation"));
    }

    @Test
    void aFormedEmitterIsDrawn() {
        HostClient client = open(new BlockPos(340, 80, 340), LaserContent.machine(LaserKind.EMITTER), LaserContent.MENU.get());
        ((LaserMenu) HostLoader.start().player().containerMenu).receiveClientAction("laserBuild", "null");
        client.tick(3);
        var buffers = client.renderFrame(0);
        assertFalse(buffers.drawn(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS)).isEmpty());
    }

    @Test
    void aPoweredEmitterDrawsItsBeam() {
        HostLoader.start().player().setPos(400.5, 80, 400.5);
        HostLoader.start().run("overload_sim laser demo");
        HostLoader.start().client().tick(60);
        assertFalse(HostLoader.start().client().renderFrame(0).drawn(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, true)).isEmpty());
    }

    /** Each key the code names whole, and each registered block's and item's name, has its English text. */
    @Test
    void everyNamedKeyHasItsText() throws java.io.IOException {
        TreeSet<String> keys = new TreeSet<>();
        try (var files = Files.walk(Path.of("../src/main/java/dev/miveza"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java") && !f.toString().contains("gametest")).toList())
                Pattern.compile("\"((\\w+\\.)?overload_sim\\.[\\w.]*\\w)\"").matcher(Files.readString(file)).results().forEach(m -> keys.add(m.group(1)));
        }
        BuiltInRegistries.BLOCK.keySet().stream().filter(id -> id.getNamespace().equals("overload_sim") && !id.getPath().startsWith("test_"))
                .forEach(id -> keys.add(BuiltInRegistries.BLOCK.get(id).getDescriptionId()));
        BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals("overload_sim"))
                .forEach(id -> keys.add(BuiltInRegistries.ITEM.get(id).getDescriptionId()));
        keys.removeIf(I18n::exists);
        assertEquals(new TreeSet<>(), keys);
    }
}
