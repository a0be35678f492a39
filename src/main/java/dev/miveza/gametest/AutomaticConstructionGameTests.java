/*
 * Game tests for AutomaticConstruction.build that check the Result it returns, the blocks in the
 * world and the fake player's inventory after each build against a laser machine host at relative
 * (8,4,8). Every test takes its player from player() and its cells from plan(), which puts frames
 * in a row north of the host. Tests without AE build a core host and pass a null grid. The AE
 * tests place an emitter with a creative energy cell beside it, wait until tick 80, and mount a
 * Storage fixture as a global provider before they build with the grid. Storage can deliver less
 * than asked on a real extraction or refuse refunds, so item conservation can be checked.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.core.definitions.AEBlocks;

import com.mojang.authlib.GameProfile;

import dev.miveza.construction.AutomaticConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class AutomaticConstructionGameTests {
    /**
     * Builds a north-facing core machine through LaserMachineGameTests.build; the AE tests use
     * networkHost instead.
     */
    private static LaserMachineBlockEntity host(GameTestHelper h) {
        return LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8,4,8)), LaserKind.CORE, Direction.NORTH);
    }
    /**
     * Places an emitter block directly and casts whatever block entity appears there, so the
     * emitter block must create a LaserMachineBlockEntity.
     */
    private static LaserMachineBlockEntity networkHost(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8,4,8));
        h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(LaserKind.EMITTER).defaultBlockState());
        return (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
    }
    /**
     * A random UUID gives each call its own profile for FakePlayerFactory. Survival mode, an empty
     * inventory and a position at the host's centre are the baseline that tests change one at a
     * time.
     */
    private static ServerPlayer player(GameTestHelper h, LaserMachineBlockEntity host) {
        FakePlayer p = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "construction-test"));
        p.setGameMode(GameType.SURVIVAL);
        p.getInventory().clearContent();
        p.setPos(host.getBlockPos().getCenter());
        return p;
    }
    /**
     * Insertion order is kept: the host's own cell with its current state comes first, then frames
     * at north(1)..north(count). For count 3 that is 4 cells. The supplier always answers true
     * here; the ownership test passes one that answers false.
     */
    private static AutomaticConstruction.Plan plan(LaserMachineBlockEntity host, int count) {
        LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>();
        cells.put(host.getBlockPos(), host.getBlockState());
        for (int i = 1; i <= count; i++) cells.put(host.getBlockPos().north(i), LaserContent.FRAME.get().defaultBlockState());
        return new AutomaticConstruction.Plan(cells, () -> true);
    }

    @GameTest(template = "laser_empty")
    public static void buildsOnlyMissingPartsAndRepeatedClicksAreFree(GameTestHelper h) {
        // One frame is pre-placed at north(1), so a 3-frame plan is missing 2. With 4 in slot 0
        // that leaves 4 - 2 = 2, and the second build must place 0 and charge nothing.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host);
        p.getInventory().setItem(0, new ItemStack(LaserContent.FRAME.get(), 4));
        h.getLevel().setBlockAndUpdate(host.getBlockPos().north(), LaserContent.FRAME.get().defaultBlockState());
        AutomaticConstruction.Result result = AutomaticConstruction.build(p, host, plan(host, 3), null);
        h.assertTrue(result.successful() && result.placed() == 2 && p.getInventory().getItem(0).getCount() == 2, "only two absent frames are placed and paid");
        AutomaticConstruction.Result again = AutomaticConstruction.build(p, host, plan(host, 3), null);
        h.assertTrue(again.successful() && again.placed() == 0 && p.getInventory().getItem(0).getCount() == 2, "repeat build is an exact no-op");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void materialShortageDoesNotStartOrDebit(GameTestHelper h) {
        // A plan of 2 frames with 1 in hand is short by 2 - 1 = 1, which is the count the first
        // missing stack must report.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host);
        p.getInventory().setItem(0, new ItemStack(LaserContent.FRAME.get(), 1));
        AutomaticConstruction.Result result = AutomaticConstruction.build(p, host, plan(host, 2), null);
        h.assertTrue(!result.successful() && result.reason().equals("materials") && result.missing().getFirst().getCount() == 1, "exact missing count is reported");
        h.assertTrue(p.getInventory().getItem(0).getCount() == 1 && h.getLevel().getBlockState(host.getBlockPos().north()).isAir(), "shortage does not consume or partially build");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void obstacleAndFluidAreNeverReplaced(GameTestHelper h) {
        // Stone and then water sit in the same target at north(2), and the frame count is checked
        // after the water attempt. This shows that neither a failed stone attempt nor a failed
        // water attempt consumed anything.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host);
        p.getInventory().setItem(0, new ItemStack(LaserContent.FRAME.get(), 2));
        BlockPos target = host.getBlockPos().north(2);
        h.getLevel().setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
        h.assertTrue(!AutomaticConstruction.build(p, host, plan(host, 2), null).successful()
                && h.getLevel().getBlockState(target).is(Blocks.STONE), "solid obstruction retained");
        h.getLevel().setBlockAndUpdate(target, Blocks.WATER.defaultBlockState());
        h.assertTrue(!AutomaticConstruction.build(p, host, plan(host, 2), null).successful()
                && h.getLevel().getBlockState(target).is(Blocks.WATER) && p.getInventory().getItem(0).getCount() == 2, "fluid retained without debit");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void canceledSecondPlacementRestoresAllPartsAndNamedItems(GameTestHelper h) {
        // The custom name puts a data component on the stack. ItemStack.matches at the end
        // compares components as well as count, so a refund of plain frames would fail.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host);
        ItemStack named = new ItemStack(LaserContent.FRAME.get(), 2);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("reserve"));
        p.getInventory().setItem(0, named.copy());
        // A one-element array lets the lambda change the counter.
        int[] calls = {0};
        // Only place events caused by this player are counted, and the second one is cancelled.
        // After the first frame is placed, the build must undo it and refund.
        Consumer<BlockEvent.EntityPlaceEvent> cancel = e -> {
            if (e.getEntity() == p && ++calls[0] == 2) e.setCanceled(true);
        };
        // The listener is added to the global bus, so the finally block must unregister it or it
        // would cancel placements in later tests.
        NeoForge.EVENT_BUS.addListener(cancel);
        try {
            AutomaticConstruction.Result result = AutomaticConstruction.build(p, host, plan(host, 2), null);
            h.assertTrue(!result.successful() && calls[0] == 2, "normal placement protection events are honored");
            h.assertTrue(h.getLevel().getBlockState(host.getBlockPos().north()).isAir()
                    && h.getLevel().getBlockState(host.getBlockPos().north(2)).isAir(), "all earlier placements restored");
            h.assertTrue(ItemStack.matches(p.getInventory().getItem(0), named), "exact renamed material and count refunded");
        } finally { NeoForge.EVENT_BUS.unregister(cancel); }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void reservedAirAndForeignOwnershipArePrechecked(GameTestHelper h) {
        // The copied map adds a cell that should hold air at south(2). Putting dirt there must
        // fail the precheck even though every frame cell is free.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host);
        p.getInventory().setItem(0, new ItemStack(LaserContent.FRAME.get(), 2));
        LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>(plan(host, 2).cells());
        cells.put(host.getBlockPos().south(2), Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(host.getBlockPos().south(2), Blocks.DIRT.defaultBlockState());
        h.assertTrue(!AutomaticConstruction.build(p, host, new AutomaticConstruction.Plan(cells, () -> true), null).successful(), "reserved interior cannot contain dirt");
        // A Plan whose supplier answers false must be refused, and the two frames must still be in
        // slot 0.
        h.assertTrue(!AutomaticConstruction.build(p, host, new AutomaticConstruction.Plan(plan(host, 2).cells(), () -> false), null).successful()
                && p.getInventory().getItem(0).getCount() == 2, "foreign ownership rejected before debit");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void staleHostAndRemoteOrSpectatorPlayerCannotBuild(GameTestHelper h) {
        // Each denied case restores the previous change before the next one, so exactly one
        // condition fails at a time: 20 blocks east, then spectator mode, then the host block
        // replaced by air while the stale block entity reference is still passed.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host);
        p.getInventory().setItem(0, new ItemStack(LaserContent.FRAME.get(), 2));
        p.setPos(host.getBlockPos().getCenter().add(20,0,0));
        h.assertTrue(!AutomaticConstruction.build(p, host, plan(host, 2), null).successful(), "remote request denied");
        p.setPos(host.getBlockPos().getCenter());
        p.setGameMode(GameType.SPECTATOR);
        h.assertTrue(!AutomaticConstruction.build(p, host, plan(host, 2), null).successful(), "spectator denied");
        p.setGameMode(GameType.SURVIVAL);
        h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
        h.assertTrue(!AutomaticConstruction.build(p, host, plan(host, 2), null).successful() && p.getInventory().getItem(0).getCount() == 2, "removed host denied");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void creativeBuildDoesNotWithdrawMaterials(GameTestHelper h) {
        // player() cleared the inventory, so the build succeeds only if creative mode skips
        // material checks, and the inventory stays empty.
        LaserMachineBlockEntity host = host(h);
        ServerPlayer p = player(h, host); p.setGameMode(GameType.CREATIVE);
        h.assertTrue(AutomaticConstruction.build(p, host, plan(host, 2), null).successful() && p.getInventory().isEmpty(), "creative build needs no materials");
        h.succeed();
    }

    /**
     * Places an AE2 creative energy cell against the host's west face. The AE tests then wait for
     * the node's grid to come up.
     */
    private static void connect(GameTestHelper h, LaserMachineBlockEntity host) {
        h.getLevel().setBlockAndUpdate(host.getBlockPos().west(), AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
    }
    /**
     * In-memory ME storage that knows only the frame key. count is the single source of truth that
     * the tests assert on after a build.
     */
    private static final class Storage implements MEStorage {
        long count; boolean shortDraw; boolean rejectRefund;
        final AEItemKey key = AEItemKey.of(LaserContent.FRAME.get());
        Storage(long count){this.count=count;}
        @Override public Component getDescription() { return Component.literal("construction fixture"); }
        @Override public void getAvailableStacks(KeyCounter out) { out.add(key, count); }
        @Override public long extract(AEKey what, long amount, Actionable action, IActionSource source) {
            // Other keys yield 0. A simulated extraction reports min(count, amount). A real
            // (MODULATE) extraction with shortDraw set draws at most 1, so with count 3 and a
            // request of 3 the simulation promises 3 but only 1 is taken, leaving count 2.
            if (!key.equals(what)) return 0; long draw = Math.min(count, action == Actionable.MODULATE && shortDraw ? 1 : amount);
            // Only a real extraction changes count; a simulation leaves it as it is.
            if (action == Actionable.MODULATE) count -= draw; return draw;
        }
        @Override public long insert(AEKey what, long amount, Actionable action, IActionSource source) {
            // With rejectRefund set, or for another key, nothing is accepted. Otherwise a real
            // insert adds the full amount with no capacity limit.
            if (!key.equals(what) || rejectRefund) return 0; if (action == Actionable.MODULATE) count += amount; return amount;
        }
    }
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void activeAeSuppliesOnlyBackpackShortfall(GameTestHelper h) {
        // Slot 0 holds 1 frame and the plan needs 3, so 2 must come from AE.
        LaserMachineBlockEntity host = networkHost(h); ServerPlayer p = player(h, host); connect(h, host); p.getInventory().setItem(0, new ItemStack(LaserContent.FRAME.get(),1));
        // Tick 80 gives the grid time to form and the node time to become active; the 120-tick
        // timeout leaves room after that.
        h.runAtTickTime(80L, () -> {
            IGrid grid = host.getMainNode().getGrid(); h.assertTrue(grid != null && host.getMainNode().isActive(), "fixture AE network active");
            // The fixture is mounted at priority 0 as a global storage provider, making its 9
            // frames visible to the grid's storage service.
            Storage storage = new Storage(9); grid.getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(storage, 0));
            AutomaticConstruction.Result result = AutomaticConstruction.build(p, host, plan(host, 3), grid);
            // 9 - 2 = 7 remaining shows that AE supplied only the shortfall and the backpack's
            // frame was used first.
            h.assertTrue(result.successful() && storage.count == 7 && p.getInventory().getItem(0).isEmpty(), "backpack one and AE two, not AE three"); h.succeed();
        });
    }
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void aeShortExtractionRefundsAndDoesNotPlace(GameTestHelper h) {
        LaserMachineBlockEntity host = networkHost(h); ServerPlayer p = player(h, host); connect(h, host);
        // The backpack is empty and shortDraw is set, so a 3-frame request is simulated as 3 but
        // delivers 1. The build must fail, give that 1 back, leaving count 3, and place nothing at
        // north(1).
        h.runAtTickTime(80L, () -> { IGrid grid = host.getMainNode().getGrid(); Storage storage = new Storage(3); storage.shortDraw = true;
            grid.getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(storage, 0)); AutomaticConstruction.Result result = AutomaticConstruction.build(p, host, plan(host, 3), grid);
            h.assertTrue(!result.successful() && storage.count == 3 && h.getLevel().getBlockState(host.getBlockPos().north()).isAir(), "short modulated draw fully refunded with no partial build"); h.succeed(); });
    }
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void rejectedAeRefundWithFullInventoryDropsExactRemainder(GameTestHelper h) {
        LaserMachineBlockEntity host = networkHost(h); ServerPlayer p = player(h, host); connect(h, host);
        // Filling all 36 main inventory slots with full dirt stacks leaves no room to refund
        // frames into the backpack.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        h.runAtTickTime(80L, () -> { IGrid grid = host.getMainNode().getGrid(); Storage storage = new Storage(3);
            // Refunds into storage are refused as well, so the 1 frame drawn must end up as a
            // dropped item.
            storage.shortDraw = true; storage.rejectRefund = true; grid.getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(storage, 0));
            AutomaticConstruction.Result result = AutomaticConstruction.build(p, host, plan(host, 3), grid);
            // Adds up the frame counts of item entities within 3 blocks of the player's bounding
            // box and ignores other items.
            int drops = h.getLevel().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(3)).stream().mapToInt(e -> e.getItem().is(LaserContent.FRAME.get().asItem()) ? e.getItem().getCount() : 0).sum();
            // Storage keeps 3 - 1 = 2, so exactly 1 dropped frame brings the total back to the
            // original 3.
            h.assertTrue(!result.successful() && storage.count + drops == 3 && drops == 1, "refund conserves the item even when AE and backpack reject it"); h.succeed(); });
    }
}
