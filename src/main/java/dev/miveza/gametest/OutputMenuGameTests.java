/*
 * Game tests that drive an OutputMenu against a freshly placed output interface block and a fake
 * player. They check that forged, overflowing or out-of-page client actions, actions from closed
 * or distant menus, and target deletions without the connect tool leave the host's configuration
 * and connections unchanged. They also check that clicks on the proxy slot withdraw exact amounts
 * from a mounted test storage and never insert. Each test builds its state through fixture() and
 * then acts only through menu calls. Network tests first wait until tick 80 for the grid, powered
 * by a creative energy cell, and only then attach Storage with mount().
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.helpers.InventoryAction;

import com.moakiee.ae2lt.registry.ModItems;
import com.mojang.authlib.GameProfile;

import dev.miveza.output.OutputConnection;
import dev.miveza.output.OutputContent;
import dev.miveza.output.OutputInterfaceBlockEntity;
import dev.miveza.output.OutputMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name "empty" is used as written rather than prefixed
 * with the class name, and all tests are grouped under the "overload_sim" namespace.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class OutputMenuGameTests {
    /**
     * Bundles the placed block entity, the player who has the menu open and the server-side menu,
     * so that each test can reach all three.
     */
    private record Fixture(
            OutputInterfaceBlockEntity host,
            ServerPlayer player,
            OutputMenu menu) {}

    /**
     * Places the output block at relative (1,1,1) and casts its block entity, which throws if the
     * block does not create an OutputInterfaceBlockEntity. The random UUID gives each call its own
     * fake player. Standing at the block's centre keeps the player within reach, and setting
     * containerMenu makes the menu count as open; the closed- and distant-menu test shows that
     * actions are ignored without either. broadcastChanges pushes the initial synced state before
     * any test acts.
     */
    private static Fixture fixture(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, OutputContent.BLOCK.get().defaultBlockState());
        OutputInterfaceBlockEntity host =
                (OutputInterfaceBlockEntity) h.getLevel().getBlockEntity(pos);
        FakePlayer player =
                FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "output-menu"));
        player.setPos(pos.getCenter());
        // Container id 1 is arbitrary; only this server-side instance is exercised.
        OutputMenu menu = new OutputMenu(1, player.getInventory(), host);
        player.containerMenu = menu;
        menu.broadcastChanges();
        return new Fixture(host, player, menu);
    }

    /**
     * On page 0, slot 18 is treated as hidden, so setFilter(18) must be ignored while slot 0 takes
     * the iron with amount 5. Amounts arrive as a JSON string in "slot:amount" form.
     */
    @GameTest(template = "empty")
    public static void hiddenConfigurationSlotsAndForgedAmountsCannotMutateTheOtherPage(
            GameTestHelper h) {
        Fixture f = fixture(h);
        var config = f.host().getOutputLogic().getConfig();

        f.menu().setFilter(0, new ItemStack(Items.IRON_INGOT, 5));
        f.menu().setFilter(18, new ItemStack(Items.GOLD_INGOT));
        h.assertTrue(config.getAmount(0) == 5L && config.getKey(18) == null,
                "hidden page config action rejected");
        f.menu().receiveClientAction("outputAmount", "\"18:12\"");
        // 9223372036854775808 is Long.MAX_VALUE + 1, so parsing must reject it rather than wrap
        // around, and slot 0 keeps 5.
        f.menu().receiveClientAction("outputAmount", "\"0:9223372036854775808\"");
        h.assertTrue(config.getAmount(0) == 5L && config.getKey(18) == null,
                "hidden and overflowing amount actions rejected");

        // After switching to page 1, slot 18 becomes editable, and an amount above the int range
        // (10^12) must be stored exactly as a long. The page is also recorded on the host.
        f.menu().receiveClientAction("outputPage", "1");
        f.menu().setFilter(18, new ItemStack(Items.GOLD_INGOT));
        f.menu().receiveClientAction("outputAmount", "\"18:1000000000000\"");
        h.assertTrue(config.getAmount(18) == 1_000_000_000_000L
                        && f.host().getLastViewedPage() == 1,
                "second page accepts exact long amount and persists view");
        // Page 2 is out of range. The menu stays on page 1, where slot 35 is visible and slot 0 is
        // not.
        f.menu().receiveClientAction("outputPage", "2");
        h.assertTrue(f.menu().currentPage == 1
                        && !f.menu().getAllConfigSlots().get(0).isActive()
                        && f.menu().getAllConfigSlots().get(35).isActive(),
                "forged page leaves stable visibility intact");
        h.succeed();
    }

    /**
     * The slot is seeded directly through config so that the expected values (iron, 4) are known
     * before the rejected actions.
     */
    @GameTest(template = "empty")
    public static void closedOrDistantMenusCannotChangeModeAmountOrTargets(GameTestHelper h) {
        Fixture f = fixture(h);
        var config = f.host().getOutputLogic().getConfig();
        config.setStack(0, new GenericStack(AEItemKey.of(Items.IRON_INGOT), 4L));

        // Pointing the player at the inventory menu makes this OutputMenu a closed menu. The mode
        // toggle, the amount edit and the targets toggle must all do nothing.
        f.player().containerMenu = f.player().inventoryMenu;
        f.menu().receiveClientAction("outputMode", "null");
        f.menu().receiveClientAction("outputAmount", "\"0:99\"");
        f.menu().receiveClientAction("outputTargets", "null");
        h.assertTrue(f.host().getInterfaceMode() == OutputInterfaceBlockEntity.InterfaceMode.NORMAL
                        && config.getAmount(0) == 4L && !f.menu().targetsView,
                "closed menu actions are inert");

        f.player().containerMenu = f.menu();
        // Nine blocks east puts the player out of reach while the menu is still open. Both the
        // mode toggle and the filter edit must be refused.
        f.player().setPos(f.host().getBlockPos().getCenter().add(9, 0, 0));
        f.menu().receiveClientAction("outputMode", "null");
        f.menu().setFilter(0, new ItemStack(Items.GOLD_INGOT));
        h.assertTrue(f.host().getInterfaceMode() == OutputInterfaceBlockEntity.InterfaceMode.NORMAL
                        && config.getKey(0).equals(AEItemKey.of(Items.IRON_INGOT)),
                "distant menu cannot alter modes or config");
        h.succeed();
    }

    /**
     * Tries negative and past-the-end indexes through swap, quick-move and click. The test passes
     * only if nothing throws, config slot 0 still holds iron and the 7 gold in hotbar slot 0 are
     * untouched.
     */
    @GameTest(template = "empty")
    public static void forgedSwapAndTransferIndexesAreIgnoredWithoutChangingInventories(
            GameTestHelper h) {
        Fixture f = fixture(h);
        f.menu().setFilter(0, new ItemStack(Items.IRON_INGOT));
        f.player().getInventory().setItem(0, new ItemStack(Items.GOLD_INGOT, 7));
        f.menu().swapSlotContents(-1, 0);
        f.menu().swapSlotContents(0, f.menu().slots.size());
        f.menu().quickMoveStack(f.player(), -1);
        f.menu().quickMoveStack(f.player(), f.menu().slots.size());
        f.menu().clicked(f.menu().slots.size(), 0, ClickType.PICKUP, f.player());
        f.menu().clicked(-100, 0, ClickType.PICKUP, f.player());
        h.assertTrue(f.host().getConfiguredKey(0).equals(AEItemKey.of(Items.IRON_INGOT))
                        && f.player().getInventory().getItem(0).getCount() == 7,
                "invalid indexes neither crash nor change inventories");
        h.succeed();
    }

    /**
     * The connect tool is placed in the off hand first, so every rejection here comes from stale,
     * forged or unselected input, not from a missing tool.
     */
    @GameTest(template = "empty")
    public static void targetRemovalUsesExactVisibleRowAndClearStaysWithinSelectedSourceSlot(
            GameTestHelper h) {
        Fixture f = fixture(h);
        BlockPos position = f.host().getBlockPos().east();
        f.player().setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                ModItems.OVERLOADED_WIRELESS_CONNECT_TOOL
                        .toStack());
        h.getLevel().setBlockAndUpdate(position, Blocks.CHEST.defaultBlockState());
        // Source slot 0 gets two endpoints (UP and DOWN faces of the same chest) and slot 1 gets
        // one, so a removal that picks the wrong row or slot would show in the remaining list.
        OutputConnection first = new OutputConnection(
                0, h.getLevel().dimension(), position, Direction.UP);
        OutputConnection second = new OutputConnection(
                0, h.getLevel().dimension(), position, Direction.DOWN);
        OutputConnection other = new OutputConnection(
                1, h.getLevel().dimension(), position, Direction.UP);
        f.host().addConnection(first);
        f.host().addConnection(second);
        f.host().addConnection(other);

        f.menu().toggleTargetsView();
        // The token for the first row is captured, then that connection is removed behind the
        // menu's back. The stale token must not resolve to the row that has now moved up, which is
        // the second connection.
        String stale = f.menu().getTargetRows().getFirst().token();
        f.host().removeConnection(first);
        f.menu().removeTarget(stale);
        h.assertTrue(f.host().getConnections().contains(second),
                "delayed deletion cannot remove next visible row");

        f.menu().removeTarget("forged");
        // Slot 0 is still selected, so a clear aimed at slot 1 is refused. Together with the
        // forged token this leaves two connections.
        f.menu().clearTargets(1);
        h.assertTrue(f.host().getConnections().size() == 2,
                "forged token and unselected clear rejected");
        // The first visible row of slot 0 is now the DOWN endpoint. Removing it leaves only slot
        // 1's endpoint.
        f.menu().removeTarget(f.menu().getTargetRows().getFirst().token());
        h.assertTrue(f.host().getConnections().equals(List.of(other)),
                "visible row removes only exact selected-slot endpoint");
        f.menu().selectTargetSlot(1);
        f.menu().clearTargets(1);
        h.assertTrue(f.host().getConnections().isEmpty(),
                "selected source slot clear removes remaining endpoint");
        h.succeed();
    }

    /**
     * Same three-connection layout as above, but here the tool is added and removed to show that
     * deletion depends on holding the connector in either hand.
     */
    @GameTest(template = "empty")
    public static void targetDeletionRequiresHeldToolAndAcceptsOffhandConnector(
            GameTestHelper h) {
        Fixture f = fixture(h);
        BlockPos position = f.host().getBlockPos().east();
        h.getLevel().setBlockAndUpdate(position, Blocks.CHEST.defaultBlockState());
        OutputConnection first = new OutputConnection(
                0, h.getLevel().dimension(), position, Direction.UP);
        OutputConnection second = new OutputConnection(
                0, h.getLevel().dimension(), position, Direction.DOWN);
        OutputConnection other = new OutputConnection(
                1, h.getLevel().dimension(), position, Direction.UP);
        f.host().addConnection(first);
        f.host().addConnection(second);
        f.host().addConnection(other);
        f.menu().toggleTargetsView();

        f.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        f.player().setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // With both hands empty, neither row removal nor a clear of slot 0 may change the list,
        // which must stay in insertion order.
        f.menu().removeTarget(f.menu().getTargetRows().getFirst().token());
        f.menu().clearTargets(0);
        h.assertTrue(f.host().getConnections().equals(List.of(first, second, other)),
                "deletion and clear without held connector cannot mutate bindings");
        // targetToolHeld is only refreshed on a broadcast, so the flag is checked after syncing.
        f.menu().broadcastChanges();
        h.assertTrue(!f.menu().targetToolHeld,
                "server synchronization disables deletion controls without tool");

        f.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(Items.GOLD_INGOT));
        f.menu().removeTarget(f.menu().getTargetRows().getFirst().token());
        f.menu().clearTargets(0);
        h.assertTrue(f.host().getConnections().equals(List.of(first, second, other)),
                "unrelated held item cannot authorize target deletion");
        f.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        f.player().setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND,
                ModItems.OVERLOADED_WIRELESS_CONNECT_TOOL
                        .toStack());

        // With the tool in the off hand, the first row (the UP endpoint of slot 0) is removed. The
        // assertion that follows shows targetToolHeld true without an explicit broadcast in
        // between.
        f.menu().removeTarget(f.menu().getTargetRows().getFirst().token());
        h.assertTrue(f.host().getConnections().equals(List.of(second, other)),
                "offhand tool permits exact visible row deletion");
        h.assertTrue(f.menu().targetToolHeld,
                "server synchronization enables deletion controls with offhand tool");
        f.menu().clearTargets(0);
        h.assertTrue(f.host().getConnections().equals(List.of(other)),
                "offhand tool permits selected-slot clear without touching other source slot");

        f.player().setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.EMPTY);
        f.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                ModItems.OVERLOADED_WIRELESS_CONNECT_TOOL
                        .toStack());
        // Selecting slot 1 first is required: clearTargets only acts on the selected source slot.
        f.menu().selectTargetSlot(1);
        f.menu().clearTargets(1);
        h.assertTrue(f.host().getConnections().isEmpty(),
                "mainhand connector also permits selected-slot clear");
        h.succeed();
    }

    /**
     * The 120-tick timeout leaves room for the tick-80 callback. Config slot 0 asks for 128 iron,
     * and the creative energy cell to the west powers the host's grid node.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void proxyPickupAndShiftMoveDrawRealNetworkItemsWithoutDeposit(GameTestHelper h) {
        Fixture f = fixture(h);
        var key = AEItemKey.of(Items.IRON_INGOT);
        f.host().getOutputLogic().getConfig().setStack(0, new GenericStack(key, 128));
        h.getLevel().setBlockAndUpdate(f.host().getBlockPos().west(),
                AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        h.runAtTickTime(80L, () -> {
            h.assertTrue(f.host().getMainNode().isActive(), "output network fixture active");
            Storage storage = new Storage(key, 1000L);
            mount(f, storage);
            f.menu().broadcastChanges();

            // Menu slot 36 is the proxy for config slot 0. A right-click pickup takes half of a
            // full 64 stack: 32 go to the cursor and storage falls from 1000 to 968.
            f.menu().clicked(36, 1, ClickType.PICKUP, f.player());
            h.assertTrue(f.menu().getCarried().getCount() == 32 && storage.amount == 968L,
                    "half pickup debits exact native AE stack");
            // Shift-click moves a full 64 stack into hotbar slot 0, so 968 - 64 = 904.
            f.menu().clicked(36, 0, ClickType.QUICK_MOVE, f.player());
            h.assertTrue(f.player().getInventory().getItem(0).is(Items.IRON_INGOT)
                            && f.player().getInventory().getItem(0).getCount() == 64
                            && storage.amount == 904L,
                    "shift transfer draws actual network stack");
            // Clicking with unrelated gold on the cursor, then sending EMPTY_ITEM, must neither
            // insert nor consume the cursor. The amount stays 904, inserts stays 0 and the 7 gold
            // remain.
            f.menu().setCarried(new ItemStack(Items.GOLD_INGOT, 7));
            f.menu().clicked(36, 0, ClickType.PICKUP, f.player());
            f.menu().doAction(f.player(), InventoryAction.EMPTY_ITEM, 36, 0L);
            h.assertTrue(storage.amount == 904L && storage.inserts == 0
                            && f.menu().getCarried().getCount() == 7,
                    "unrelated cursor and AE emptying routes never deposit");
            h.succeed();
        });
    }

    /**
     * Config asks for 2000 units of water. The store holds 10,000 units, so the amounts can be
     * checked exactly.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void genericFluidProxyFillsNativeContainerButNeverEmptiesIt(GameTestHelper h) {
        Fixture f = fixture(h);
        var key = AEFluidKey.of(Fluids.WATER);
        f.host().getOutputLogic().getConfig().setStack(0, new GenericStack(key, 2000L));
        h.getLevel().setBlockAndUpdate(f.host().getBlockPos().west(),
                AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        h.runAtTickTime(80L, () -> {
            Storage storage = new Storage(key, 10_000L);
            mount(f, storage);
            f.menu().setCarried(new ItemStack(Items.BUCKET));
            // Filling an empty bucket draws one bucket's worth, 1000 units: 10,000 - 1000 = 9000,
            // and the cursor becomes a water bucket.
            f.menu().doAction(f.player(), InventoryAction.FILL_ITEM, 36, 0L);
            h.assertTrue(f.menu().getCarried().is(Items.WATER_BUCKET)
                            && storage.amount == 9000L,
                    "native AE fluid strategy debits exact bucket quantity");
            // Emptying the water bucket back through the proxy must be refused. The bucket stays
            // full, the amount stays 9000 and no insert is attempted.
            f.menu().doAction(f.player(), InventoryAction.EMPTY_ITEM, 36, 0L);
            h.assertTrue(f.menu().getCarried().is(Items.WATER_BUCKET)
                            && storage.amount == 9000L && storage.inserts == 0,
                    "filled container has no reverse insertion route");
            h.succeed();
        });
    }

    /**
     * Config holds an undamaged pickaxe, but the network only has a pickaxe with damage 100. The
     * fuzzy card in upgrade slot 0 lets the proxy match that variant.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void fuzzyProxyClicksWithdrawTheDisplayedVariantWithItsActualComponents(
            GameTestHelper h) {
        Fixture f = fixture(h);
        var pristine = AEItemKey.of(Items.DIAMOND_PICKAXE);
        ItemStack damagedStack = new ItemStack(Items.DIAMOND_PICKAXE);
        damagedStack.setDamageValue(100);
        var damaged = AEItemKey.of(damagedStack);
        f.host().getOutputLogic().getConfig().setStack(0, new GenericStack(pristine, 3L));
        f.host().getUpgrades().setItemDirect(0, AEItems.FUZZY_CARD.stack());
        h.getLevel().setBlockAndUpdate(f.host().getBlockPos().west(),
                AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        h.runAtTickTime(80L, () -> {
            Storage storage = new Storage(damaged, 8L);
            mount(f, storage);
            f.menu().broadcastChanges();
            // With no exact match in the network, the proxy's displayed stack must be the damaged
            // key, not the configured one.
            GenericStack visible = f.host().getOutputLogic().getStorage().getStack(0);
            h.assertTrue(visible != null && visible.what().equals(damaged),
                    "proxy displays actual damaged variant when exact configured key is absent");

            // Each withdrawal removes one pickaxe with its damage intact: pickup 8→7, then
            // shift-move 7→6.
            f.menu().clicked(36, 0, ClickType.PICKUP, f.player());
            h.assertTrue(f.menu().getCarried().is(Items.DIAMOND_PICKAXE)
                            && f.menu().getCarried().getDamageValue() == 100
                            && storage.amount == 7L,
                    "manual pickup returns displayed variant and debits its exact network key");
            f.menu().clicked(36, 0, ClickType.QUICK_MOVE, f.player());
            h.assertTrue(f.player().getInventory().getItem(0).is(Items.DIAMOND_PICKAXE)
                            && f.player().getInventory().getItem(0).getDamageValue() == 100
                            && storage.amount == 6L,
                    "shift transfer also returns displayed variant with exact components");

            // The carried pickaxe is parked in hotbar slot 1 so the cursor is empty. The AE pickup
            // action can then draw another damaged pickaxe: 6→5.
            f.player().getInventory().setItem(1, f.menu().getCarried());
            f.menu().setCarried(ItemStack.EMPTY);
            f.menu().doAction(f.player(), InventoryAction.PICKUP_OR_SET_DOWN, 36, 0L);
            h.assertTrue(f.menu().getCarried().getDamageValue() == 100
                            && storage.amount == 5L,
                    "AE pickup action resolves the same real displayed key");
            // Manual withdrawals must not rewrite the configured template, which stays the
            // undamaged key.
            h.assertTrue(f.host().getConfiguredKey(0).equals(pristine),
                    "manual fuzzy withdrawal preserves precise configured automatic-export template");
            h.succeed();
        });
    }

    /**
     * Registers the test store as a global provider on the host's grid at priority 0. This needs
     * an active grid, which is why each test calls it inside the tick-80 callback.
     */
    private static void mount(Fixture fixture, Storage storage) {
        fixture.host().getMainNode().getGrid().getStorageService()
                .addGlobalStorageProvider(mounts -> mounts.mount(storage, 0));
    }

    /**
     * In-memory storage holding one key. It reports that key's amount, serves extractions of that
     * key only, and counts insert attempts while accepting nothing.
     */
    private static final class Storage implements MEStorage {
        private final AEKey key;
        private long amount;
        /**
         * Number of insert calls, whether simulated or real. Tests expect 0 to prove that the menu
         * never tries to deposit.
         */
        private int inserts;

        Storage(AEKey key, long amount) {
            this.key = key;
            this.amount = amount;
        }

        @Override
        public Component getDescription() {
            return Component.literal("output menu test store");
        }

        /**
         * Reports exactly one entry, which is what the proxy slot reads as the available stack.
         */
        @Override
        public void getAvailableStacks(KeyCounter out) {
            out.add(key, amount);
        }

        /**
         * Other keys yield 0, which is why the fuzzy test depends on the proxy resolving the exact
         * damaged key. The result is limited to what is stored, and only MODULATE debits; a
         * simulated extraction leaves the amount unchanged.
         */
        @Override
        public long extract(AEKey what, long requested, Actionable action,
                            IActionSource source) {
            if (!key.equals(what)) {
                return 0;
            }
            long drawn = Math.min(amount, requested);
            if (action == Actionable.MODULATE) {
                amount -= drawn;
            }
            return drawn;
        }

        /**
         * Every call is counted and refused by returning 0, so any insert route through the menu
         * shows up in the count without changing the stored amount.
         */
        @Override
        public long insert(AEKey what, long requested, Actionable action,
                           IActionSource source) {
            inserts++;
            return 0;
        }
    }
}
