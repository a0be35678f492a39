/*
 * Game tests for automatic laser-machine construction through LaserAutoConstruction.build, which
 * places a host's missing parts using a given player. The controller helper places a machine block
 * with a chosen facing and returns its block entity, and the player helper makes a fake player in
 * a chosen game mode with an empty inventory. Tests check that every kind in every facing forms,
 * that a repeat build on a formed host places nothing, that survival builds spend exactly the
 * listed materials and leave stored energy and particles untouched, and that the "laserBuild" menu
 * action only builds for the currently open menu and the current block entity.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.construction.AutomaticConstruction;
import dev.miveza.laser.LaserAutoConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserMenu;
import dev.miveza.laser.LaserPartBlock;
import dev.miveza.laser.LaserStructureGeometry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies complete laser-machine construction, material spending, and repeat safety. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserAutoConstructionGameTests {
    /**
     * The game mode matters: creative builds need no materials, while survival builds consume
     * inventory items.
     */
    private static ServerPlayer player(GameTestHelper h, BlockPos pos, GameType mode) {
        FakePlayer p = FakePlayerFactory.get(h.getLevel(), new GameProfile(
                UUID.randomUUID(), "laser-builder"));
        p.setGameMode(mode);
        p.getInventory().clearContent();
        p.setPos(pos.getCenter());
        return p;
    }

    /**
     * Placing the block creates a fresh block entity, so a later call at the same position
     * replaces the previous host.
     */
    private static LaserMachineBlockEntity controller(GameTestHelper h, BlockPos pos,
                                                      LaserKind kind, Direction face) {
        h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(kind).defaultBlockState()
                .setValue(LaserMachineBlock.FACING, face));
        return (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void allEightDevicesBuildInAllSixFacings(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(12, 10, 12));
        ServerPlayer p = player(h, pos, GameType.CREATIVE);
        // Covers every LaserKind in every Direction at one position, cleaning up between
        // iterations.
        for (LaserKind kind : LaserKind.values()) {
            for (Direction face : Direction.values()) {
                LaserMachineBlockEntity host = controller(h, pos, kind, face);
                AutomaticConstruction.Result result = LaserAutoConstruction.build(p, host);
                h.assertTrue(result.successful() && host.formed(),
                        kind + " forms in " + face + " (result=" + result
                                + ", status=" + host.status() + ")");
                if (kind == LaserKind.RECEIVER) {
                    // A freshly built receiver places 195 blocks and ends with 441 structure
                    // members, so its pedestal layers are included.
                    h.assertTrue(result.placed() == 195
                                    && host.structure().members().size() == 441,
                            "new receiver builds both pedestal layers in " + face);
                }
                // A second build on a formed host must place 0 blocks.
                h.assertTrue(LaserAutoConstruction.build(p, host).placed() == 0,
                        "formed repeat never rebuilds " + kind);
                // Invalidates the host and then airs every cell of its plan, so the next kind and
                // facing start on empty ground.
                host.invalidateStructure();
                for (BlockPos cell : LaserAutoConstruction.plan(host).cells().keySet()) {
                    h.getLevel().setBlockAndUpdate(cell, Blocks.AIR.defaultBlockState());
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void receiverCanBeCompletedWithoutResettingItsResources(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity host = controller(h, pos, LaserKind.RECEIVER, Direction.NORTH);
        ServerPlayer p = player(h, pos, GameType.SURVIVAL);
        // Reload the receiver without its pedestal layout tag; completing it must
        // preserve stored energy/particles.
        CompoundTag legacy = host.saveMachine(h.getLevel().registryAccess());
        // Removing "ReceiverPedestalLayout" and reloading gives a receiver without its pedestal
        // layout data, which construction must still complete.
        legacy.remove("ReceiverPedestalLayout");
        host.loadMachine(legacy, h.getLevel().registryAccess());
        // Takes the first FRAME offset in the north-facing receiver template and pre-places that
        // frame, so one cell is already satisfied.
        BlockPos existing = LaserStructureGeometry
                .template(LaserKind.RECEIVER, Direction.NORTH).entrySet().stream()
                .filter(e -> e.getValue() == LaserStructureGeometry.Part.FRAME)
                .findFirst().orElseThrow().getKey();
        h.getLevel().setBlockAndUpdate(pos.offset(existing),
                ((LaserPartBlock) LaserContent.FRAME.get()).defaultBlockState());
        // 39 frames, 56 glass and 1 port make 96 items, exactly the placement count asserted
        // below, so an empty inventory afterward proves nothing extra was spent.
        p.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 39));
        p.getInventory().add(new ItemStack(LaserContent.GLASS.get(), 56));
        p.getInventory().add(new ItemStack(LaserContent.PORT.get(), 1));
        // Loads nonzero energy and particles so the assertion can detect any reset during
        // construction.
        host.energy().load(1234L);
        host.particles().load(4L);
        AutomaticConstruction.Result result = LaserAutoConstruction.build(p, host);
        h.assertTrue(result.successful() && result.placed() == 96 && host.formed(),
                "existing frame reduces required placements to 96");
        h.assertTrue(p.getInventory().isEmpty()
                        && host.energy().stored() == 1234L
                        && host.particles().stored() == 4L,
                "only building materials spent, stored resources untouched");
        host.particles().load(0L);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void laserBuildMenuRejectsClosedOrReplacedHost(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity host = controller(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        ServerPlayer p = player(h, pos, GameType.CREATIVE);
        LaserMenu menu = new LaserMenu(9, p.getInventory(), host);
        p.containerMenu = menu;
        // The action value is unused text here; the build is triggered because this menu is the
        // player's open container.
        menu.receiveClientAction("laserBuild", "null");
        h.assertTrue(host.formed(), "current menu invokes actual construction");

        // Invalidates the host and removes one frame cell, so a later accepted build would be
        // visible as that cell being filled.
        host.invalidateStructure();
        BlockPos frame = pos.offset(LaserStructureGeometry
                .template(LaserKind.CONSTRAINT, Direction.NORTH).entrySet().stream()
                .filter(e -> e.getValue() == LaserStructureGeometry.Part.FRAME)
                .findFirst().orElseThrow().getKey());
        h.getLevel().setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
        // With the inventory menu open, the old LaserMenu is closed and its build request must not
        // place the frame.
        p.containerMenu = p.inventoryMenu;
        menu.receiveClientAction("laserBuild", "null");
        h.assertTrue(h.getLevel().getBlockState(frame).isAir(), "closed menu cannot rebuild");

        p.containerMenu = menu;
        // Replacing the controller creates a new block entity at the same position; the menu still
        // points at the old one, so its build request must be refused.
        h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        controller(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        menu.receiveClientAction("laserBuild", "null");
        h.assertTrue(h.getLevel().getBlockState(frame).isAir(),
                "stale host rejected even at the same location");
        h.succeed();
    }
}
