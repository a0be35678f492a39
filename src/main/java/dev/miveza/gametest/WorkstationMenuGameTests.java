/*
 * Game tests that drive the high-energy workstation menu the way client packets would, and check
 * that bulk item storage and the output switches change only by what a legal move allows. Each
 * test builds a fresh session (machine block, fake player, open menu), seeds the host's input or
 * output stores directly, then sends encoded slot clicks or vanilla click calls. It asserts both
 * sides of every move: the stored count and the player's cursor or inventory. Later tests cover
 * malformed packets, a closed menu, a distant player and a replaced block, with the output
 * switches also checked on a live menu.
 */
package dev.miveza.gametest;

import appeng.helpers.InventoryAction;
import appeng.menu.SlotSemantics;

import com.mojang.authlib.GameProfile;

import dev.miveza.workstation.HighEnergyWorkstationBlock;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationMenu;
import dev.miveza.workstation.WorkstationContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class WorkstationMenuGameTests {

    /**
     * Bundles the machine's block entity, the fake player and the menu so each helper and
     * assertion can reach all three from one value.
     */
    private record Session(
        HighEnergyWorkstationBlockEntity host,
        ServerPlayer player,
        HighEnergyWorkstationMenu menu
    ) {}

    /**
     * Places a workstation controller at relative position (4, 2, 4) and builds a server-side menu
     * on it, so no client is needed.
     */
    private static Session session(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(4, 2, 4));
        h.getLevel().setBlockAndUpdate(
            pos,
            ((HighEnergyWorkstationBlock) WorkstationContent.CONTROLLER.get()).defaultBlockState()
        );
        var host = (HighEnergyWorkstationBlockEntity) h.getLevel().getBlockEntity(pos);
        // A random UUID gives each session its own fake player profile.
        var player = FakePlayerFactory.get(
            h.getLevel(), new GameProfile(UUID.randomUUID(), "workstation-menu")
        );
        // Starts from an empty inventory so the later item counts depend only on what the test
        // itself puts in.
        player.getInventory().clearContent();
        // Standing at the block's centre keeps the player within menu reach; one test later moves
        // the player away to check the reach rule.
        player.setPos(pos.getCenter());
        // The container id 11 only has to be a number; nothing in these tests reads it.
        var menu = new HighEnergyWorkstationMenu(11, player.getInventory(), host);
        // Makes this menu the player's open menu; one test later swaps in the inventory menu to
        // check that packets for a closed menu are ignored.
        player.containerMenu = menu;
        return new Session(host, player, menu);
    }

    /**
     * Packs a slot and a mode into one number, slot * 3 + mode, and sends it as the
     * "workstationItem" action. As used here, slots 0 to 8 are inputs, slot 9 is output 0, and
     * modes 0, 1 and 2 are left click, right click and shift click. For example, shift on slot 9
     * sends "29".
     */
    private static void click(Session s, int slot, int mode) {
        s.menu.receiveClientAction(
            "workstationItem", Integer.toString(slot * 3 + mode)
        );
    }

    /**
     * Sums the matching stacks over every slot the player's inventory reports, so items spread
     * across several slots are counted together.
     */
    private static int inventoryCount(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var stack = player.getInventory().getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    @GameTest(template = "laser_empty")
    public static void bulkCursorMovesExactLegalStacksWithoutCreatingResources(GameTestHelper h) {
        var s = session(h);
        // Leaves room for exactly ten more items below the one-million limit the assertion below
        // expects.
        s.host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 999_990L, false);

        // With 64 carried, only 10 fit, so the store reaches 1,000,000 and the cursor keeps 54.
        s.menu.setCarried(new ItemStack(Items.IRON_INGOT, 64));
        click(s, 0, 0);
        h.assertTrue(s.host.inputs().count(0) == 1_000_000 && s.menu.getCarried().getCount() == 54,
            "left insertion debits only ten accepted items at the million-item limit");

        s.menu.setCarried(ItemStack.EMPTY);
        // The cursor is empty here, so a right click takes out one item: the store goes from
        // 1,000,000 to 999,999.
        click(s, 0, 1);
        h.assertTrue(s.menu.getCarried().getCount() == 1 && s.host.inputs().count(0) == 999_999,
            "right extraction returns one ordinary item and debits one real item");

        // Putting that single item back returns the store to 1,000,000 and leaves the cursor
        // empty.
        click(s, 0, 0);
        h.assertTrue(s.menu.getCarried().isEmpty() && s.host.inputs().count(0) == 1_000_000,
            "input click with matching carried item inserts rather than duplicating it");

        // Ender pearls stack to 16, so one left click on output slot 9 can take at most 16 of the
        // million.
        s.host.outputs().insert(0, new ItemStack(Items.ENDER_PEARL), 1_000_000L, false);
        click(s, 9, 0);
        h.assertTrue(s.menu.getCarried().getCount() == 16 && s.host.outputs().count(0) == 999_984,
            "output extraction obeys the item's sixteen-item maximum stack size");
        // A second click with a full cursor of 16 pearls must change neither the cursor nor the
        // store.
        click(s, 9, 0);
        h.assertTrue(s.menu.getCarried().getCount() == 16 && s.host.outputs().count(0) == 999_984,
            "a full cursor cannot over-extract or insert into output storage");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void shiftInsertionAndExtractionPreserveItemsAtFullCapacity(GameTestHelper h) {
        var s = session(h);
        // Fills all nine inputs to 1,000,000, then frees three places in input 8, so a shift
        // insertion has room for exactly three items.
        for (int i = 0; i < 9; i++) {
            s.host.inputs().insert(i, new ItemStack(Items.IRON_INGOT), 1_000_000L, false);
        }
        s.host.inputs().debit(8, 3L);
        s.player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 64));

        // Looks up the menu index of the first hotbar slot, where inventory slot 0 holds the 64
        // ingots.
        int hotbar = s.menu.getSlots(SlotSemantics.PLAYER_HOTBAR).getFirst().index;
        // Shift-moving 64 ingots can place only 3 of them, so 61 must stay in the hotbar.
        s.menu.quickMoveStack(s.player, hotbar);
        h.assertTrue(s.host.inputs().count(8) == 1_000_000
                && s.player.getInventory().getItem(0).getCount() == 61,
            "shift insertion removes only the three items accepted across all nine inputs");

        s.player.getInventory().clearContent();
        // All 36 main slots are filled with stone, then slot 0 is set to 61 ingots, so the only
        // free room for ingots is 3 places in that stack.
        for (int i = 0; i < 36; i++) {
            s.player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        }
        s.player.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 61));
        s.host.outputs().insert(0, new ItemStack(Items.IRON_INGOT), 100L, false);

        // Shift extraction from 100 stored ingots can move only 3, giving 64 ingots in the
        // inventory and 97 in storage.
        click(s, 9, 2);
        h.assertTrue(inventoryCount(s.player, Items.IRON_INGOT) == 64
                && s.host.outputs().count(0) == 97,
            "shift extraction debits only three items when the ordinary inventory is otherwise full");
        // With no room left, a second shift click must leave 97 stored and put nothing on the
        // cursor.
        click(s, 9, 2);
        h.assertTrue(s.host.outputs().count(0) == 97 && s.menu.getCarried().isEmpty(),
            "repeated shift on a full inventory cannot consume or duplicate bulk items");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void displaySlotsRejectVanillaCopyDragSwapAndOutputInsertion(GameTestHelper h) {
        var s = session(h);
        s.host.inputs().insert(0, new ItemStack(Items.DIAMOND), 1_000_000L, false);
        s.host.outputs().insert(0, new ItemStack(Items.IRON_INGOT), 100L, false);
        // Syncs slot contents, so the assertion can compare the count-one item shown in the
        // vanilla slot with the exact quantity the menu reports.
        s.menu.broadcastChanges();
        h.assertTrue(
            s.menu.slots.getFirst().getItem().getCount() == 1
                && s.menu.quantity(0) == 1_000_000L,
            "vanilla item sync carries a count-one prototype; quantity sync carries exact million count");

        s.player.getInventory().setItem(0, new ItemStack(Items.STONE, 32));
        // Tries every vanilla click type and every AE2 inventory action on display slot 0, plus a
        // swap with menu slot 18, while the player holds 32 stone.
        for (var type : ClickType.values()) s.menu.clicked(0, 0, type, s.player);
        for (var action : InventoryAction.values()) s.menu.doAction(s.player, action, 0, 0L);
        s.menu.swapSlotContents(0, 18);
        h.assertTrue(!s.menu.canDragTo(s.menu.slots.getFirst())
                && s.menu.getCarried().isEmpty()
                && s.host.inputs().count(0) == 1_000_000
                && s.player.getInventory().getItem(0).getCount() == 32,
            "vanilla click families, swaps and drag eligibility cannot take a display prototype");

        // Seven carried diamonds on output slot 9, which holds iron, must stay on the cursor and
        // leave the stored 100 unchanged.
        s.menu.setCarried(new ItemStack(Items.DIAMOND, 7));
        click(s, 9, 0);
        h.assertTrue(s.menu.getCarried().getCount() == 7
                && s.host.outputs().count(0) == 100,
            "output slot never accepts the carried item or replaces the stored prototype");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void creativeShiftIntoAFullInventoryCannotDiscardBulkOutput(GameTestHelper h) {
        var s = session(h);
        // Creative mode is set before the inventory is filled with 36 stacks of stone, so a shift
        // extraction of diamonds has nowhere to go.
        s.player.setGameMode(GameType.CREATIVE);
        for (int i = 0; i < 36; i++) {
            s.player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        }
        s.host.outputs().insert(0, new ItemStack(Items.DIAMOND), 100L, false);
        // The assertion requires all 100 diamonds to stay stored and none to reach the inventory.
        click(s, 9, 2);
        h.assertTrue(s.host.outputs().count(0) == 100 && inventoryCount(s.player, Items.DIAMOND) == 0,
            "creative inventory overflow cannot silently discard and debit a bulk output offer");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void forgedActionsClosedMenuFarPlayerAndReplacedHostCannotMutate(GameTestHelper h) {
        var s = session(h);
        s.host.outputs().insert(0, new ItemStack(Items.DIAMOND), 100L, false);

        // Out-of-range and non-numeric slot indices.
        for (String invalid : new String[] {"-1", "54", Integer.toString(Integer.MAX_VALUE), "null"}) {
            // Each string is sent as a raw item action: a negative index, "54" (slot 18, mode 0),
            // the largest int, and text that is not a number.
            s.menu.receiveClientAction("workstationItem", invalid);
        }
        // Setting the player's open menu to the inventory menu turns the workstation menu into a
        // closed one for the packets that follow.
        s.player.containerMenu = s.player.inventoryMenu;
        click(s, 9, 0);
        s.menu.receiveClientAction("workstationEject", "null");
        h.assertTrue(s.host.outputs().count(0) == 100 && !s.host.eject() && s.menu.getCarried().isEmpty(),
            "malformed indices and closed-menu packets cannot move items or change configuration");

        // Even an open menu is rejected once the player walks out of menu range.
        s.player.containerMenu = s.menu;
        // 30 blocks along x puts the player out of menu reach while this menu is still the
        // player's open menu.
        s.player.setPos(s.host.getBlockPos().getCenter().add(30.0, 0.0, 0.0));
        click(s, 9, 0);
        s.menu.receiveClientAction("workstationEject", "null");
        s.menu.receiveClientAction("workstationNetwork", "null");
        h.assertTrue(s.host.outputs().count(0) == 100 && !s.host.eject() && !s.host.networkExport(),
            "a player outside menu reach cannot change item storage or either automatic output switch");

        // A replacement block at the same coordinates cannot inherit an existing machine session.
        s.player.setPos(s.host.getBlockPos().getCenter());
        // Placing air and then a new controller at the same position replaces the block entity,
        // while the session still holds the old host.
        h.getLevel().setBlockAndUpdate(s.host.getBlockPos(), Blocks.AIR.defaultBlockState());
        h.getLevel().setBlockAndUpdate(
            s.host.getBlockPos(),
            ((HighEnergyWorkstationBlock) WorkstationContent.CONTROLLER.get()).defaultBlockState()
        );
        click(s, 9, 0);
        // The old menu must not act on the replacement and must report itself invalid for the
        // player.
        h.assertTrue(s.host.outputs().count(0) == 100 && s.menu.getCarried().isEmpty() && !s.menu.stillValid(s.player),
            "replacing the block at the same coordinates cannot resurrect an old menu session");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void independentOutputSwitchesUseTheSameValidatedMenu(GameTestHelper h) {
        var s = session(h);
        // Each toggle packet ignores its "null" argument; the broadcast afterwards copies host
        // state into the menu's synced fields that the assertions read.
        s.menu.receiveClientAction("workstationEject", "null");
        s.menu.broadcastChanges();
        h.assertTrue(s.host.eject() && s.menu.eject && !s.host.networkExport() && !s.menu.networkExport,
            "adjacent switch does not enable network export");

        s.menu.receiveClientAction("workstationNetwork", "null");
        s.menu.broadcastChanges();
        h.assertTrue(s.host.eject() && s.host.networkExport() && s.menu.eject && s.menu.networkExport,
            "ejection and ME export toggles synchronize without changing the active menu");

        // Both side values are sent after both switches are on, and the assertion requires them to
        // stay on.
        s.menu.receiveClientAction("workstationSide", "6");
        s.menu.receiveClientAction("workstationSide", "2");
        h.assertTrue(s.host.eject() && s.host.networkExport(),
            "retired face packets cannot change either automatic output setting");
        h.succeed();
    }
}
