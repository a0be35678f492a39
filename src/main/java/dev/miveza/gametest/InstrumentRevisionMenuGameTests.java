/*
 * Game tests that build laser-family workstations and laser machines in the "laser_empty"
 * template, then check structure formation, migration of older parts, and how menus handle client
 * actions. Each test builds a host through a shared builder or the in-file cube loop, then either
 * calls checkStructure or edits the world and asserts on the host. The player helper makes a fake
 * player with an empty inventory, and action sends client actions while swallowing
 * IllegalArgumentException, so rejected packets are judged only by the resulting state. Menu tests
 * set the menu as player.containerMenu first; staleness is simulated by switching containerMenu
 * back to inventoryMenu before the next action.
 */
package dev.miveza.gametest;

import appeng.menu.AEBaseMenu;

import com.mojang.authlib.GameProfile;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserMenu;
import dev.miveza.workstation.HighEnergyWorkstationBlock;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationMenu;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationStructure;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Verifies common workstation parts, shared-boundary invalidation, and menu validation. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class InstrumentRevisionMenuGameTests {
    /**
     * Each call uses a fresh random UUID, so each test gets its own fake player profile. Clearing
     * the inventory keeps item and bucket counts in later assertions exact.
     */
    private static ServerPlayer player(GameTestHelper h, BlockPos position) {
        FakePlayer player = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "instrument-revision"));
        player.getInventory().clearContent();
        player.setPos(position.getCenter());
        return player;
    }

    /**
     * Wraps receiveClientAction so a test can send deliberately bad values in a loop without
     * failing on the first rejection.
     */
    private static void action(AEBaseMenu menu, String name, String value) {
        try {
            menu.receiveClientAction(name, value);
        } catch (IllegalArgumentException ignored) {
            // Rejected client values are expected here; the assertions check the resulting state.
        }
    }

    @GameTest(template = "laser_empty")
    public static void workstationUsesCommonLaserParts(GameTestHelper h) {
        BlockPos origin = h.absolutePos(new BlockPos(10, 2, 10));
        Direction facing = Direction.NORTH;
        // Fills a 7×7×7 cube in workstation-local coordinates, where 0 and 6 are the outer layers
        // on each axis.
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int z = 0; z < 7; z++) {
                    BlockPos position = WorkstationStructure.position(origin, facing, x, y, z);
                    // walls counts how many of x and z lie on the outer ring: 2 marks a corner
                    // column and 1 marks a side or front wall cell. For example, (0,3,0) gives 2
                    // and becomes frame, (0,3,3) gives 1 and becomes glass, and (3,3,3) gives 0
                    // and stays air.
                    int walls = (x == 0 || x == 6 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0);
                    // Floor, roof, back wall (z == 6) and the four corner columns are frame; the
                    // remaining side and front walls are glass; the inside is air.
                    Block block = y == 0 || y == 6 || z == 6 || walls == 2
                            ? LaserContent.FRAME.get()
                            : walls == 1 ? LaserContent.GLASS.get() : Blocks.AIR;
                    // The optical port replaces the centre of the back wall.
                    if (x == 3 && y == 3 && z == 6) {
                        block = LaserContent.PORT.get();
                    }
                    // The controller sits at the front-centre of the floor. The cast at origin
                    // below relies on position(origin, facing, 3, 0, 0) resolving to origin
                    // itself.
                    if (x == 3 && y == 0 && z == 0) {
                        block = WorkstationContent.CONTROLLER.get();
                    }
                    BlockState state = block.defaultBlockState();
                    // Only the controller carries FACING; it must match the facing used to compute
                    // the positions, or the structure would be read in a different orientation.
                    if (block == WorkstationContent.CONTROLLER.get()) {
                        state = state.setValue(HighEnergyWorkstationBlock.FACING, facing);
                    }
                    h.getLevel().setBlockAndUpdate(position, state);
                }
            }
        }
        HighEnergyWorkstationBlockEntity host = (HighEnergyWorkstationBlockEntity)
                h.getLevel().getBlockEntity(origin);
        // Formation is checked explicitly, since placing blocks alone is not asserted to form the
        // workstation here.
        host.checkStructure();
        h.assertTrue(host.formed(), "workstation forms from common laser frame, glass and optical port");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void sharedRoofBlocksLightAndFrameRemovalInvalidatesImmediately(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        // (3,6,3) is the roof centre, which the test treats as a frame shared with the laser
        // structure.
        BlockPos roof = WorkstationStructure.position(host.getBlockPos(), host.facing(), 3, 6, 3);
        BlockState state = h.getLevel().getBlockState(roof);
        // Light block 15 plus no skylight propagation means the roof fully blocks both block light
        // and sky light.
        h.assertTrue(state.is(LaserContent.FRAME.get())
                        && state.getLightBlock(h.getLevel(), roof) == 15
                        && !state.propagatesSkylightDown(h.getLevel(), roof),
                "shared solid roof is opaque to block and sky light");
        // No checkStructure call follows, so the assertion requires the block update alone to
        // revoke formation.
        h.getLevel().setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
        h.assertTrue(!host.formed(), "shared frame removal revokes the workstation claim immediately");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void dedicatedPartsAreRetiredAndOldStructureMigrates(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.EAST);
        // Puts 777 iron ingots into input slot 0 before re-checking, so the migration path can be
        // shown to keep stored inputs.
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 777L, false);
        host.checkStructure();
        h.assertTrue(WorkstationContent.playerBlocks().size() == 1,
                "only the controller remains in the creative catalogue");
        h.assertTrue(h.getLevel().getBlockState(host.receiver()).is(LaserContent.PORT.get()),
                "old receiving block becomes common port");
        h.assertTrue(h.getLevel().getBlockState(WorkstationStructure.position(host.getBlockPos(),
                        host.facing(), 0, 0, 0)).is(LaserContent.FRAME.get()),
                "old roof/floor frame becomes common frame");
        h.assertTrue(host.formed() && host.inputs().count(0) == 777,
                "migration retains formation and resources");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void enhancementAcceptsExactSliderValueAndRejectsInvalidPackets(GameTestHelper h) {
        BlockPos position = h.absolutePos(new BlockPos(10, 2, 10));
        LaserMachineBlockEntity host = LaserMachineGameTests.build(h, position,
                LaserKind.ENHANCEMENT, Direction.NORTH);
        host.checkStructure();
        ServerPlayer player = player(h, position);
        LaserMenu menu = new LaserMenu(21, player.getInventory(), host);
        player.containerMenu = menu;
        // A valid absolute value must be stored exactly, with no rounding or scaling.
        action(menu, "laserSetBoost", "6500000");
        h.assertTrue(host.boost() == 6_500_000L, "slider sends the exact absolute enhancement value");
        // These cover zero, an off-step value, over-range, Long.MAX_VALUE, a negative value and a
        // non-numeric string; boost must stay at the previous accepted value after all of them.
        for (String invalid : new String[] {"0", "100001", "9000001",
                Long.toString(Long.MAX_VALUE), "-100000", "null"}) {
            action(menu, "laserSetBoost", invalid);
        }
        h.assertTrue(host.boost() == 6_500_000L,
                "invalid range, step and null slider messages are ignored");
        // Switching to the inventory menu makes this LaserMenu no longer the player's open
        // container, so its later actions must be ignored.
        player.containerMenu = player.inventoryMenu;
        action(menu, "laserSetBoost", "200000");
        h.assertTrue(host.boost() == 6_500_000L, "stale menu cannot change enhancement");
        h.succeed();
    }

    /**
     * Bundles host, player and open menu so the fluid tests share one setup.
     */
    private record FluidSession(HighEnergyWorkstationBlockEntity host, ServerPlayer player,
                                HighEnergyWorkstationMenu menu) {
    }

    private static FluidSession fluidSession(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        ServerPlayer player = player(h, host.getBlockPos());
        HighEnergyWorkstationMenu menu = new HighEnergyWorkstationMenu(22, player.getInventory(), host);
        player.containerMenu = menu;
        return new FluidSession(host, player, menu);
    }

    /**
     * Temporarily sets the top face to mode 3 so the automation handler accepts 1000 mB of water,
     * then sets it back to mode 0; afterward only the tank contents differ from a fresh session.
     */
    private static void seedInput(FluidSession s) {
        s.host.setSideMode(Direction.UP, 3);
        s.host.fluidAutomation(Direction.UP).fill(new FluidStack(Fluids.WATER, 1000),
                IFluidHandler.FluidAction.EXECUTE);
        s.host.setSideMode(Direction.UP, 0);
    }

    /**
     * Seeds the output tank by round-tripping the saved machine tag with an "OutputFluid" entry,
     * because the tests fill tanks only through saved data or an automation face. The tank's
     * 1024000000 capacity only bounds the 1000 mB fill.
     */
    private static void seedOutput(GameTestHelper h, FluidSession s) {
        CompoundTag tag = s.host.saveMachine(h.getLevel().registryAccess());
        FluidTank tank = new FluidTank(1024000000);
        tank.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        tag.put("OutputFluid", tank.writeToNBT(h.getLevel().registryAccess(), new CompoundTag()));
        s.host.loadMachine(tag, h.getLevel().registryAccess());
        // Re-checks the structure after loadMachine so the host is formed again before menu
        // actions run.
        s.host.checkStructure();
    }

    @GameTest(template = "laser_empty")
    public static void inputFluidSlotEmptiesBucketWithAllFacesClosed(GameTestHelper h) {
        FluidSession s = fluidSession(h);
        s.menu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // Slot "0" is the input tank. No side mode is set here, so the bucket must empty through
        // the menu alone.
        action(s.menu, "workstationFluid", "0");
        h.assertTrue(s.host.fluidInput().getAmount() == 1000
                        && s.menu.getCarried().is(Items.BUCKET),
                "manual input slot accepts a real bucket independently of automation faces");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void stackedBucketsFillOneAndFullInventoryRejectsWithoutLoss(GameTestHelper h) {
        FluidSession s = fluidSession(h);
        seedInput(s);
        s.menu.setCarried(new ItemStack(Items.BUCKET, 16));
        // Filling every main inventory slot with full cobblestone stacks leaves no room for a
        // filled bucket.
        for (int i = 0; i < s.player.getInventory().items.size(); i++) {
            s.player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        action(s.menu, "workstationFluid", "0");
        // With no destination, the action must leave both the 1000 mB and all 16 empty buckets in
        // place.
        h.assertTrue(s.host.fluidInput().getAmount() == 1000 && s.menu.getCarried().getCount() == 16,
                "no destination for filled bucket preserves fluid and all empty buckets");
        s.player.getInventory().clearContent();
        // After clearing, 1000 mB fills exactly one bucket. It goes to the inventory, and 15 empty
        // buckets stay carried, so 1 + 15 = 16 items are conserved.
        action(s.menu, "workstationFluid", "0");
        int filled = 0;
        for (ItemStack stack : s.player.getInventory().items) {
            if (stack.is(Items.WATER_BUCKET)) {
                filled += stack.getCount();
            }
        }
        h.assertTrue(s.host.fluidInput().isEmpty()
                        && s.menu.getCarried().is(Items.BUCKET)
                        && s.menu.getCarried().getCount() == 15
                        && filled == 1,
                "one filled bucket and fifteen empty buckets conserve the stack");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void outputFluidSlotDrainsButCannotBeFilled(GameTestHelper h) {
        FluidSession s = fluidSession(h);
        seedOutput(h, s);
        s.menu.setCarried(new ItemStack(Items.LAVA_BUCKET));
        // Slot "1" is the output tank; a lava bucket must neither insert nor replace the stored
        // water.
        action(s.menu, "workstationFluid", "1");
        h.assertTrue(s.host.fluidOutput().getAmount() == 1000
                        && s.host.fluidOutput().getFluid() == Fluids.WATER
                        && s.menu.getCarried().is(Items.LAVA_BUCKET),
                "output rejects reverse insertion");
        s.menu.setCarried(new ItemStack(Items.BUCKET));
        // An empty bucket takes the full 1000 mB, leaving the output tank empty.
        action(s.menu, "workstationFluid", "1");
        h.assertTrue(s.host.fluidOutput().isEmpty()
                        && s.menu.getCarried().is(Items.WATER_BUCKET),
                "output drains into a normal fluid container");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void staleFluidMenuAndInvalidSlotCannotMoveAnything(GameTestHelper h) {
        FluidSession s = fluidSession(h);
        s.menu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // -1 and 2 fall outside the two fluid slots 0 and 1, so both must be rejected.
        action(s.menu, "workstationFluid", "-1");
        action(s.menu, "workstationFluid", "2");
        s.player.containerMenu = s.player.inventoryMenu;
        // A valid slot sent through a menu that is no longer open must also move nothing.
        action(s.menu, "workstationFluid", "0");
        h.assertTrue(s.host.fluidInput().isEmpty()
                        && s.menu.getCarried().is(Items.WATER_BUCKET),
                "invalid and stale fluid actions preserve both tank and container");
        h.succeed();
    }
}
