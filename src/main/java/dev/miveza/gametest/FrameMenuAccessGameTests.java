/*
 * Builds laser machines and simulation chambers in a test level and drives right-clicks on their
 * frame cells through a fake player, checking whether the owning controller's menu opens. The
 * laser and chamber helpers place a controller, fill its auto-construction plan around it and call
 * checkStructure. The click helper moves the player onto the cell and routes a main-hand use
 * through the server game mode, while several tests call useWithoutItem on a block state directly
 * to skip that path. The fake player stores each created menu in containerMenu, so every assertion
 * reads that field, and tests reset it to inventoryMenu before the next click. Tests that
 * hand-bind entries in the static structure indexes release or rebind them before finishing.
 */
package dev.miveza.gametest;

import appeng.core.definitions.AEItems;
import appeng.menu.AEBaseMenu;

import com.mojang.authlib.GameProfile;

import dev.miveza.laser.LaserAutoConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserMenu;
import dev.miveza.laser.LaserPartBlock;
import dev.miveza.laser.LaserStructure;
import dev.miveza.laser.LaserStructureGeometry;
import dev.miveza.laser.LaserStructureIndex;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.MultiblockSimulationMenu;
import dev.miveza.multiblock.SimulationAutoConstruction;
import dev.miveza.multiblock.SimulationControllerBlock;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationPartBlock;
import dev.miveza.multiblock.SimulationStructure;
import dev.miveza.multiblock.SimulationStructureIndex;

import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that frame cells open the owner UI for both multiblock families
 * (laser machines and simulation chambers). Stale or duplicate ownership,
 * unformed structures, remote or unloaded cells, shift clicks and wrenches
 * are the denied cases.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class FrameMenuAccessGameTests {
    /**
     * Builds and clears a full formation at the same controller position for every non-core kind
     * and every facing, so each iteration must remove all of its cells before the next one is
     * placed over them.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void allSevenLaserFrameClicksOpenTheirOwner(GameTestHelper h) {
        BlockPos controller = h.absolutePos(new BlockPos(12, 10, 12));
        ServerPlayer player = player(h);
        // CORE is skipped here, although the duplicate-claim test still builds a CORE laser as a
        // second claimant.
        for (LaserKind kind : LaserKind.values()) {
            if (kind == LaserKind.CORE) {
                continue;
            }
            for (Direction facing : Direction.values()) {
                // The laser helper asserts formation, so a kind and facing that fails to form
                // stops the test with that formation's status in the message.
                LaserMachineBlockEntity host = laser(h, controller, kind, facing);
                // Template keys are offsets from the controller, so adding them to the controller
                // gives world positions for the distance comparison.
                BlockPos frame = host.structureTemplate().entrySet().stream()
                        .filter(entry -> entry.getValue() == LaserStructureGeometry.Part.FRAME)
                        .map(entry -> controller.offset(entry.getKey()))
                        // Use the frame cell farthest from the controller.
                        .max(Comparator.comparingDouble(pos -> pos.distSqr(controller))).orElseThrow();
                click(h, player, frame);
                h.assertTrue(player.containerMenu instanceof LaserMenu,
                        kind + " frame click opens laser control menu in " + facing);
                // Compared by reference: the locator must return this exact block entity instance,
                // not just any laser controller.
                h.assertTrue(((AEBaseMenu) player.containerMenu).getLocator()
                                .locate(player, LaserMachineBlockEntity.class) == host,
                        "frame menu locator resolves the owning controller");
                // The player is still standing on the clicked frame, because click moved it there.
                h.assertTrue(player.containerMenu.stillValid(player),
                        "frame-opened menu remains valid near clicked frame");
                // Tear down this formation before the next iteration.
                player.containerMenu = player.inventoryMenu;
                // The plan is taken before teardown and includes the controller's own position
                // (the laser helper skips it when placing), so clearing every planned cell also
                // removes the controller block and the next iteration places a fresh one.
                Set<BlockPos> cells = LaserAutoConstruction.plan(host).cells().keySet();
                host.invalidateStructure();
                for (BlockPos cell : cells) {
                    h.getLevel().setBlockAndUpdate(cell, Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Each test creates its own fake player with a random UUID and discards it before
        // succeeding.
        player.discard();
        h.succeed();
    }

    /**
     * For size 7, chamber places the controller at min+(3,0,0), so from the corner centre
     * min+(6.5,6.5,6.5) to the controller centre min+(3.5,0.5,0.5) the offset is (3,6,6) and the
     * squared distance 81 is above 64.
     */
    @GameTest(template = "empty")
    public static void largestChamberFarCornerClickOpensAndStaysValid(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = chamber(h, min, 7);
        ServerPlayer player = player(h);
        BlockPos frame = min.offset(6, 6, 6);
        click(h, player, frame);
        h.assertTrue(player.distanceToSqr(host.getBlockPos().getCenter()) > 64.0,
                "far corner player is outside the old controller-only menu radius");
        h.assertTrue(player.containerMenu instanceof MultiblockSimulationMenu,
                "far chamber frame opens its control menu");
        AEBaseMenu menu = (AEBaseMenu) player.containerMenu;
        h.assertTrue(menu.getLocator().locate(player, SimulationControllerBlockEntity.class) == host,
                "chamber locator targets owner");
        h.assertTrue(menu.stillValid(player), "far frame-opened chamber menu stays valid");
        // Nine blocks along x from the clicked frame is beyond an 8-block radius around that
        // frame, so validity must now fail even though the structure is intact.
        player.setPos(frame.getCenter().add(9.0, 0.0, 0.0));
        h.assertTrue(!menu.stillValid(player), "walking away from clicked frame closes menu");
        // Moving the player back onto the frame leaves the shell change below as the only reason
        // for the next failure.
        player.setPos(frame.getCenter());
        // min is a corner cell of the shell; replacing it with air must invalidate the open menu
        // at once, without waiting for a controller tick.
        h.getLevel().setBlockAndUpdate(min.offset(0, 0, 0), Blocks.AIR.defaultBlockState());
        h.assertTrue(!menu.stillValid(player),
                "shell dismantling invalidates active frame session immediately");
        player.discard();
        h.succeed();
    }

    /**
     * Stone in the main hand would normally be placed by useItemOn, so the frame must take the
     * click before block placement happens.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void laserFrameOpensWithOrdinaryItemButPreservesShiftAndWrench(GameTestHelper h) {
        LaserMachineBlockEntity host = laser(h, h.absolutePos(new BlockPos(12, 10, 12)),
                LaserKind.CONSTRAINT, Direction.NORTH);
        BlockPos frame = firstFrame(host);
        ServerPlayer player = player(h);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
        click(h, player, frame);
        h.assertTrue(player.containerMenu instanceof LaserMenu,
                "holding a normal block still opens frame controls");
        // Resetting to inventoryMenu lets the equality assertions below detect any newly opened
        // menu.
        player.containerMenu = player.inventoryMenu;
        player.setShiftKeyDown(true);
        // The shift and wrench cases call useWithoutItem on the state directly, so the block must
        // read sneak state and the held item from the player itself.
        h.getLevel().getBlockState(frame).useWithoutItem(
                h.getLevel(), player, hit(frame));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "shift leaves normal item interaction available");
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, AEItems.CERTUS_QUARTZ_WRENCH.stack());
        h.getLevel().getBlockState(frame).useWithoutItem(
                h.getLevel(), player, hit(frame));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "AE wrench is not intercepted by frame menu");
        player.discard();
        h.succeed();
    }

    /**
     * With size 3 the controller sits at min+(1,0,0), and min is a corner cell of the shell used
     * as the clicked frame.
     */
    @GameTest(template = "empty")
    public static void chamberFrameOpensWithOrdinaryItemButPreservesShiftAndWrench(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        chamber(h, min, 3);
        BlockPos frame = min;
        ServerPlayer player = player(h);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND));
        click(h, player, frame);
        h.assertTrue(player.containerMenu instanceof MultiblockSimulationMenu,
                "ordinary held item opens chamber frame controls");
        player.containerMenu = player.inventoryMenu;
        player.setShiftKeyDown(true);
        h.getLevel().getBlockState(frame).useWithoutItem(
                h.getLevel(), player, hit(frame));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "shift skips chamber frame menu");
        player.setShiftKeyDown(false);
        player.setItemInHand(InteractionHand.MAIN_HAND, AEItems.CERTUS_QUARTZ_WRENCH.stack());
        h.getLevel().getBlockState(frame).useWithoutItem(
                h.getLevel(), player, hit(frame));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "wrench skips chamber frame menu");
        player.discard();
        h.succeed();
    }

    /**
     * Covers three denials in order: owner unformed, owner block removed, and a stale binding for
     * the removed owner while a new controller sits at the same position.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void laserFrameRejectsUnformedRemovedAndReplacedOwners(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(12, 10, 12));
        ServerPlayer player = player(h);
        LaserMachineBlockEntity host = laser(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        BlockPos frame = firstFrame(host);
        // An unformed owner must not open a menu from its untouched frame.
        host.invalidateStructure();
        click(h, player, frame);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "unchanged frame of unformed laser has no menu");
        // Re-forming first means the next denial comes only from removing the controller block.
        host.checkStructure();
        h.getLevel().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        click(h, player, frame);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "removed laser owner cannot open a stale frame");
        // A stale binding of the removed host must not reach a replacement controller.
        h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(LaserKind.CONSTRAINT).defaultBlockState());
        // The new block entity at the same position is a different instance from host, and
        // invalidating it keeps it from claiming the frame through its own formation.
        LaserMachineBlockEntity replacement = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
        replacement.invalidateStructure();
        // Rebinds the removed host object with a structure listing only the frame, recreating a
        // stale index entry that points at the controller position.
        LaserStructureIndex.bind(host, new LaserStructure(pos, List.of(frame), null));
        click(h, player, frame);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "stale identity cannot route frame click to replacement controller");
        // The index is static, so the hand-made entry is released before the test ends.
        LaserStructureIndex.release(host);
        player.discard();
        h.succeed();
    }

    /**
     * Mirrors the laser rejection test for chambers, using min as the frame cell throughout.
     */
    @GameTest(template = "empty")
    public static void chamberFrameRejectsUnformedRemovedAndReplacedOwners(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = chamber(h, min, 3);
        ServerPlayer player = player(h);
        // Captured before invalidation so the same structure can be rebound later for the removed
        // host.
        SimulationStructure oldStructure = host.structure();
        BlockPos controller = host.getBlockPos();
        host.invalidateStructure();
        click(h, player, min);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "unformed unchanged chamber frame has no menu");
        host.checkStructure();
        // The controller position comes from chamber's placement at min+(1,0,0), not from min.
        h.getLevel().setBlockAndUpdate(controller, Blocks.AIR.defaultBlockState());
        click(h, player, min);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "removed chamber controller cannot serve stale frames");
        h.getLevel().setBlockAndUpdate(controller,
                ((SimulationControllerBlock) MultiblockContent.CONTROLLER.get()).defaultBlockState());
        SimulationControllerBlockEntity replacement =
                (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(controller);
        replacement.invalidateStructure();
        // Recreates a stale entry for the removed host; the click must not resolve it to the
        // replacement at the same position.
        SimulationStructureIndex.bind(host, oldStructure);
        click(h, player, min);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "old chamber identity cannot open replacement controller");
        SimulationStructureIndex.release(host);
        player.discard();
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void frameClickRejectsDistanceAndFreshMissingShell(GameTestHelper h) {
        LaserMachineBlockEntity host = laser(h, h.absolutePos(new BlockPos(12, 10, 12)),
                LaserKind.CONSTRAINT, Direction.NORTH);
        BlockPos frame = firstFrame(host);
        ServerPlayer player = player(h);
        // Twenty blocks along x puts the player far beyond reach of the frame.
        player.setPos(frame.getCenter().add(20.0, 0.0, 0.0));
        // Calling the block directly skips the vanilla reach check, so the
        // block itself must reject a distant player.
        h.getLevel().getBlockState(frame).useWithoutItem(h.getLevel(), player, hit(frame));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "far-away direct use cannot bypass reach validation");
        // Picks a template cell marked AIR, which the formed shell requires to stay empty, and
        // fills it with stone.
        BlockPos missing = host.structureTemplate().entrySet().stream()
                .filter(entry -> entry.getValue() == LaserStructureGeometry.Part.AIR)
                .map(entry -> host.getBlockPos().offset(entry.getKey())).findFirst().orElseThrow();
        h.getLevel().setBlockAndUpdate(missing, Blocks.STONE.defaultBlockState());
        // click moves the player back onto the frame, so only a fresh shell check at click time
        // can deny this; no tick has run since the stone was placed.
        click(h, player, frame);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "fresh aperture validation rejects invalid shell before tick");
        player.discard();
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void duplicateLiveLaserClaimsCannotBeResolvedByBindOrder(GameTestHelper h) {
        LaserMachineBlockEntity host = laser(h, h.absolutePos(new BlockPos(12, 10, 12)),
                LaserKind.CONSTRAINT, Direction.NORTH);
        // The second laser sits 8 blocks along x from the first.
        LaserMachineBlockEntity other = laser(h, host.getBlockPos().offset(8, 0, 0),
                LaserKind.CORE, Direction.NORTH);
        BlockPos frame = firstFrame(host);
        ServerPlayer player = player(h);
        // other claims host's frame through a hand-made structure, then host binds its real
        // structure last, so the frame has two live claimants.
        LaserStructureIndex.bind(other, new LaserStructure(other.center(), List.of(frame), null));
        LaserStructureIndex.bind(host, host.structure());
        click(h, player, frame);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "two live claims reject access even when actual owner binds last");
        // Rebinding other with its own structure drops its claim on host's frame, leaving host as
        // the single owner.
        LaserStructureIndex.bind(other, other.structure());
        click(h, player, frame);
        h.assertTrue(player.containerMenu instanceof LaserMenu,
                "removing duplicate claim restores unique-owner access");
        player.discard();
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void duplicateLiveChamberClaimsCannotBeResolvedByBindOrder(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = chamber(h, min, 3);
        // The second size-3 chamber starts 8 blocks along x, so the two shells do not overlap.
        SimulationControllerBlockEntity other = chamber(h, min.offset(8, 0, 0), 3);
        SimulationStructure shape = other.structure();
        ServerPlayer player = player(h);
        // Claims the chamber rooted at min with size 3 for other, reusing other's member, glass
        // and interface lists, then host binds last so both claim min.
        SimulationStructureIndex.bind(other, new SimulationStructure(min, 3, shape.members(),
                shape.glass(), shape.networkInterface(), 0, 0, 0, 0, false, false));
        SimulationStructureIndex.bind(host, host.structure());
        click(h, player, min);
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "duplicate live chamber claim does not select last writer");
        SimulationStructureIndex.bind(other, other.structure());
        click(h, player, min);
        h.assertTrue(player.containerMenu instanceof MultiblockSimulationMenu,
                "unique chamber claim restores menu access");
        player.discard();
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void foreignWorldAndUnloadedFrameUseCannotOpenOrLoadChunks(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        chamber(h, min, 3);
        ServerPlayer player = player(h);
        // The nether is used only as a second level whose coordinates match none of the test
        // structure.
        ServerLevel otherLevel = h.getLevel().getServer().getLevel(Level.NETHER);
        h.assertTrue(otherLevel != null, "test server provides another dimension");
        // Ownership must be resolved in the level passed to the use call.
        h.getLevel().getBlockState(min).useWithoutItem(otherLevel, player, hit(min));
        h.assertTrue(player.containerMenu == player.inventoryMenu,
                "foreign level use cannot resolve same-coordinate ownership");
        // Direct use on a cell in an unloaded chunk must not load that chunk.
        BlockPos remote = new BlockPos(1_000_000, 100, 1_000_000);
        player.setPos(remote.getCenter());
        h.assertTrue(!h.getLevel().hasChunkAt(remote), "remote chunk starts unloaded");
        ((SimulationPartBlock) MultiblockContent.FRAME.get()).defaultBlockState()
                .useWithoutItem(h.getLevel(), player, hit(remote));
        ((LaserPartBlock) LaserContent.FRAME.get()).defaultBlockState()
                .useWithoutItem(h.getLevel(), player, hit(remote));
        h.assertTrue(!h.getLevel().hasChunkAt(remote)
                        && player.containerMenu == player.inventoryMenu,
                "both frame entry points reject unloaded cells without forcing a load");
        player.discard();
        h.succeed();
    }

    /**
     * Places the machine with the requested facing, then fills every planned cell except the
     * controller's own, so the block entity fetched here is not replaced.
     */
    private static LaserMachineBlockEntity laser(GameTestHelper h, BlockPos pos,
            LaserKind kind, Direction facing) {
        h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(kind).defaultBlockState()
                .setValue(LaserMachineBlock.FACING, facing));
        LaserMachineBlockEntity host = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
        LaserAutoConstruction.plan(host).cells().forEach((p, state) -> {
            if (!p.equals(pos)) h.getLevel().setBlockAndUpdate(p, state);
        });
        // Forms the structure immediately instead of waiting for a tick, so tests can click right
        // away.
        host.checkStructure();
        h.assertTrue(host.formed(), "laser fixture forms: " + kind + " " + facing + " "
                + host.status());
        return host;
    }

    /**
     * Returns the first FRAME entry in the template's iteration order as a world position; it
     * fails with an exception if the template has no frame.
     */
    private static BlockPos firstFrame(LaserMachineBlockEntity host) {
        return host.structureTemplate().entrySet().stream()
                .filter(entry -> entry.getValue() == LaserStructureGeometry.Part.FRAME)
                .map(entry -> host.getBlockPos().offset(entry.getKey())).findFirst().orElseThrow();
    }

    /**
     * The controller goes at min+((size-1)/2,0,0): +1 for size 3 and +3 for size 7, the middle of
     * the bottom edge along x, facing north.
     */
    private static SimulationControllerBlockEntity chamber(GameTestHelper h,
            BlockPos min, int size) {
        BlockPos pos = min.offset((size - 1) / 2, 0, 0);
        h.getLevel().setBlockAndUpdate(pos,
                ((SimulationControllerBlock) MultiblockContent.CONTROLLER.get()).defaultBlockState()
                        .setValue(SimulationControllerBlock.FACING, Direction.NORTH));
        SimulationControllerBlockEntity host =
                (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(pos);
        // Every planned cell except the controller's is placed, then checkStructure forms the
        // chamber; a null structure fails the test with the controller's error.
        SimulationAutoConstruction.plan(host, size).cells().forEach((p, s) -> {
            if (!p.equals(pos)) h.getLevel().setBlockAndUpdate(p, s);
        });
        host.checkStructure();
        h.assertTrue(host.structure() != null, "chamber fixture forms: " + host.error());
        return host;
    }

    private static BlockHitResult hit(BlockPos pos) {
        // Targets the cell centre on the top face with inside set to false.
        return new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
    }

    /**
     * Standing on the cell centre keeps the player within reach, and useItemOn goes through the
     * game mode's handling of the held item and sneaking before the block is used.
     */
    private static void click(GameTestHelper h, ServerPlayer player, BlockPos pos) {
        player.setPos(pos.getCenter());
        player.gameMode.useItemOn(player, h.getLevel(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, hit(pos));
    }

    /**
     * Creates a fresh fake player with a random UUID in survival mode and an empty inventory, so
     * the main hand holds nothing unless a test sets it.
     */
    private static ServerPlayer player(GameTestHelper h) {
        FakePlayer player = new FakePlayer(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "frame-menu")) {
            @Override
            public OptionalInt openMenu(MenuProvider provider,
                    Consumer<RegistryFriendlyByteBuf> writer) {
                // A null provider opens nothing and leaves containerMenu unchanged.
                if (provider == null) return OptionalInt.empty();
                // The menu is built locally with container id 1 and stored straight into
                // containerMenu; the extra-data writer is never called.
                containerMenu = provider.createMenu(1, getInventory(), this);
                return OptionalInt.of(1);
            }
        };
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        return player;
    }
}
