/*
 * Game tests for OutputConnector, the addon logic behind the overloaded wireless connector tool,
 * run against a real OutputInterfaceBlockEntity in a test level. Most tests place a wireless-mode
 * source with the helper below and a fake player holding a fresh tool. They then call use, cycle
 * and clear directly, in place of the network packets, and check two things: the
 * OutputSourceSelection stored on the held stack and the source's connection list. The cases cover
 * selection living alongside the upstream item's own selection and foreign custom data, slot
 * cycling, toggle and batch binding, rejected requests, unloaded and cross-dimension sources, and
 * the upstream packet path.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;
import com.moakiee.ae2lt.network.WirelessConnectorUsePacket;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.output.OutputContent;
import dev.miveza.output.OutputInterfaceBlockEntity;
import dev.miveza.output.tool.OutputConnector;
import dev.miveza.output.tool.OutputSourceSelection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name "empty" is used as given rather than prefixed with
 * the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class OutputConnectorGameTests {
    /**
     * Places the output block at relative (1,1,1) and switches it to WIRELESS mode. The
     * normal-mode test shows that binding is refused unless the mode is wireless.
     */
    private static OutputInterfaceBlockEntity source(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, OutputContent.BLOCK.get().defaultBlockState());
        OutputInterfaceBlockEntity source = (OutputInterfaceBlockEntity) h.getLevel().getBlockEntity(pos);
        source.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        return source;
    }

    private static ServerPlayer player(GameTestHelper h) {
        // A random UUID gives each call its own profile, so the fake player, with its held item
        // and shift state, is not shared between tests.
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), new com.mojang.authlib.GameProfile(
                java.util.UUID.randomUUID(), "output-tool"));
        BlockPos pos = h.absolutePos(new BlockPos(2, 1, 2));
        // Stands the player at the centre of a block next to the source and the usual east target,
        // unlike the far-off target used in the rejection test.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ModItems.OVERLOADED_WIRELESS_CONNECT_TOOL.toStack());
        return player;
    }

    /**
     * Passes the player's currently selected hotbar index as the held-slot argument. This is index
     * 0 on a fresh fake player. The stale-slot checks pass 1 to stand for a slot that no longer
     * matches.
     */
    private static boolean use(ServerPlayer player, BlockPos pos, Direction face, boolean batch) {
        return OutputConnector.use(player, InteractionHand.MAIN_HAND, player.getInventory().selected, pos, face, batch);
    }

    @GameTest(template = "empty")
    public static void selectionPreservesForeignDataAndOriginalSelectionClearsAddon(GameTestHelper h) {
        OutputInterfaceBlockEntity source = source(h);
        ServerPlayer player = player(h);
        ItemStack stack = player.getMainHandItem();
        // Foreign custom data is written before any selection, so each later step can check that
        // the key is left in place.
        CompoundTag foreign = new CompoundTag();
        foreign.putString("test:foreign", "keep");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(foreign));

        OverloadedWirelessConnectorItem.selectHost(stack, h.getLevel(), source.getBlockPos(), "interface");
        // The upstream host selection is set first, so this click shows that selecting the addon
        // source replaces it.
        h.assertTrue(use(player, source.getBlockPos(), Direction.UP, false), "tool selects new source");

        OutputSourceSelection selected = OutputSourceSelection.read(stack);
        h.assertTrue(selected != null && selected.sourceSlot() == 0 && selected.pos().equals(source.getBlockPos()),
                "selection starts at first slot");
        h.assertTrue(!OverloadedWirelessConnectorItem.hasSelection(stack),
                "addon source replaces upstream selection only");
        h.assertTrue(stack.get(DataComponents.CUSTOM_DATA).copyTag().getString("test:foreign").equals("keep"),
                "unrelated tool data survives select");

        // Selecting an upstream host (here the block east of the source) must drop the addon
        // selection. The two selections are exclusive in both directions.
        OverloadedWirelessConnectorItem.selectHost(stack, h.getLevel(), source.getBlockPos().east(), "interface");
        h.assertTrue(OutputSourceSelection.read(stack) == null && OverloadedWirelessConnectorItem.hasSelection(stack),
                "upstream source selection clears addon and keeps its own behavior");
        // Writes an addon selection at slot 35 while the upstream selection is still present, so
        // clear can be checked for removing only the addon part.
        new OutputSourceSelection(h.getLevel().dimension(), source.getBlockPos(), 35).write(stack);
        h.assertTrue(OutputConnector.clear(player, InteractionHand.MAIN_HAND), "air deselection removes addon source");
        h.assertTrue(OverloadedWirelessConnectorItem.hasSelection(stack) && stack.get(DataComponents.CUSTOM_DATA)
                .copyTag().getString("test:foreign").equals("keep"), "clear preserves upstream and unrelated data");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void emptySlotsCycleAndRepeatClickDisconnectsOnlySelectedLink(GameTestHelper h) {
        OutputInterfaceBlockEntity source = source(h);
        ServerPlayer player = player(h);
        h.assertTrue(use(player, source.getBlockPos(), Direction.UP, false), "select source");
        BlockPos target = source.getBlockPos().east();
        h.getLevel().setBlockAndUpdate(target, Blocks.CHEST.defaultBlockState());
        // Clicking the same target face with the same source slot toggles: the first click binds,
        // the second removes that link, and the third binds it again.
        h.assertTrue(use(player, target, Direction.WEST, false), "empty slot may bind");
        h.assertTrue(use(player, target, Direction.WEST, false) && source.getConnections().isEmpty(),
                "repeat removes the selected slot face");
        h.assertTrue(use(player, target, Direction.WEST, false) && source.getConnections().size() == 1,
                "third click binds again");

        // Shift is held for every cycle call in these tests. Cycling takes the held slot and a
        // step of plus or minus one.
        player.setShiftKeyDown(true);
        // The source slots run from 0 to 35, so a step of -1 from slot 0 wraps to 35, shown
        // one-based as slot36 in the message.
        h.assertTrue(OutputConnector.cycle(player, 0, -1)
                && OutputSourceSelection.read(player.getMainHandItem()).sourceSlot() == 35,
                "reverse wraps into empty slot36");
        // A link is keyed by source slot as well as target and face, so slot 35 on the same chest
        // face adds a second link instead of toggling the first.
        h.assertTrue(use(player, target, Direction.WEST, false) && source.getConnections().size() == 2,
                "same target face accepts distinct source slot");
        h.assertTrue(OutputConnector.cycle(player, 0, 1)
                && OutputSourceSelection.read(player.getMainHandItem()).sourceSlot() == 0,
                "forward wraps back to slot1");
        // Slot 0 on face UP is a new slot/face pair, which gives three links: (0,WEST), (35,WEST)
        // and (0,UP).
        h.assertTrue(use(player, target, Direction.UP, false) && source.getConnections().size() == 3,
                "same resource slot can bind additional face");

        // Clicking with slot 0 on WEST again removes only (0,WEST), leaving (35,WEST) and (0,UP),
        // as the next assertion checks.
        h.assertTrue(use(player, target, Direction.WEST, false) && source.getConnections().size() == 2,
                "disconnect leaves the other slot and other face present");
        h.assertTrue(source.getConnections().stream().anyMatch(link ->
                link.sourceSlot() == 35 && link.face() == Direction.WEST)
                && source.getConnections().stream().anyMatch(link ->
                link.sourceSlot() == 0 && link.face() == Direction.UP), "unrelated links retain their exact slot and face");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void batchAddsEachContiguousTargetOnce(GameTestHelper h) {
        OutputInterfaceBlockEntity source = source(h);
        ServerPlayer player = player(h);
        use(player, source.getBlockPos(), Direction.UP, false);
        BlockPos target = source.getBlockPos().east();
        // Places three chests in a line running south from the target, so batch mode has a
        // contiguous group of matching blocks to walk.
        for (int i = 0; i < 3; i++) {
            h.getLevel().setBlockAndUpdate(target.south(i), Blocks.CHEST.defaultBlockState());
        }
        h.assertTrue(use(player, target, Direction.UP, true) && source.getConnections().size() == 3,
                "ctrl adds connected matching machines");
        // A batch click does not toggle: it only adds missing links, so repeating it keeps the
        // count at three.
        h.assertTrue(use(player, target, Direction.UP, true) && source.getConnections().size() == 3,
                "repeating batch preserves all existing links");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void invalidPacketsAndNormalModeCannotMutateBindings(GameTestHelper h) {
        OutputInterfaceBlockEntity source = source(h);
        ServerPlayer player = player(h);
        ItemStack stack = player.getMainHandItem();
        h.assertTrue(use(player, source.getBlockPos(), Direction.UP, false), "select valid source");
        // Saves the selection so the two rejected cycle calls can be shown to leave it unchanged.
        OutputSourceSelection before = OutputSourceSelection.read(stack);

        player.setShiftKeyDown(true);
        // Held slot 1 does not match the selected index 0, and a step of 9 is not plus or minus
        // one, so both calls must return false.
        h.assertTrue(!OutputConnector.cycle(player, 1, 1) && !OutputConnector.cycle(player, 0, 9),
                "stale slot and invalid wheel packet rejected");
        h.assertTrue(OutputSourceSelection.read(stack).equals(before), "rejected cycle leaves source unchanged");

        BlockPos target = source.getBlockPos().east();
        h.getLevel().setBlockAndUpdate(target, Blocks.CHEST.defaultBlockState());
        h.assertTrue(!OutputConnector.use(player, InteractionHand.MAIN_HAND, 1, target, Direction.UP, false),
                "stale use slot rejected");
        // A target 1000 blocks east of the source must be refused.
        h.assertTrue(!use(player, source.getBlockPos().offset(1000, 0, 0), Direction.UP, false),
                "distant or unloaded target rejected");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.assertTrue(!use(player, target, Direction.UP, false), "missing held tool rejected");
        // The tool is put back so that the last check fails only because of NORMAL mode and not
        // because the hand is empty.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        source.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.NORMAL);
        h.assertTrue(!use(player, target, Direction.UP, false) && source.getConnections().isEmpty(),
                "nonwireless source cannot bind");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void unloadedSourceSelectionIsKeptWithoutLoadingChunks(GameTestHelper h) {
        ServerPlayer player = player(h);
        ItemStack stack = player.getMainHandItem();
        // A position near the world border is not loaded during the test, which the first
        // assertion confirms.
        BlockPos unloaded = new BlockPos(20_000_000, 80, 20_000_000);
        OutputSourceSelection selection = new OutputSourceSelection(h.getLevel().dimension(), unloaded, 11);
        selection.write(stack);
        player.setShiftKeyDown(true);

        h.assertTrue(!h.getLevel().isLoaded(unloaded), "source fixture is not loaded");
        // Cycling must refuse to change a selection whose source is unloaded, and must not load
        // its chunk to check the source.
        h.assertTrue(!OutputConnector.cycle(player, 0, 1), "unloaded source rejects mutation");
        h.assertTrue(selection.equals(OutputSourceSelection.read(stack))
                && !h.getLevel().isLoaded(unloaded), "selection remains and source chunk stays unloaded");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void crossDimensionSourceCanBindCurrentDimensionTarget(GameTestHelper h) {
        ServerLevel remote = h.getLevel().getServer().getLevel(Level.NETHER);
        h.assertTrue(remote != null, "test requires nether");
        BlockPos localPos = h.absolutePos(new BlockPos(1, 1, 1));
        // Uses the test's x/z with y fixed at 80 in the Nether. getChunkAt loads that chunk so the
        // block can be placed and read.
        BlockPos pos = new BlockPos(localPos.getX(), 80, localPos.getZ());
        remote.getChunkAt(pos);
        // The old Nether block state is saved and put back in finally, so the shared Nether is
        // restored even if an assertion throws.
        BlockState prior = remote.getBlockState(pos);
        try {
            remote.setBlockAndUpdate(pos, OutputContent.BLOCK.get().defaultBlockState());
            OutputInterfaceBlockEntity source = (OutputInterfaceBlockEntity) remote.getBlockEntity(pos);
            source.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
            ServerPlayer player = player(h);
            new OutputSourceSelection(remote.dimension(), pos, 0).write(player.getMainHandItem());
            BlockPos target = h.absolutePos(new BlockPos(2, 1, 1));
            h.getLevel().setBlockAndUpdate(target, Blocks.CHEST.defaultBlockState());
            h.assertTrue(use(player, target, Direction.WEST, false),
                    "authorized selected source accepts target in other dimension");
            // The single stored link records slot 0, the test level's dimension, the chest and
            // WEST. This shows the target's dimension is kept apart from the source's.
            h.assertTrue(source.getConnections().equals(java.util.List.of(
                    new dev.miveza.output.OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST))),
                    "binding stores destination dimension");
        } finally {
            remote.setBlockAndUpdate(pos, prior);
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void upstreamPacketCannotBypassAddonHeldSlotProtocol(GameTestHelper h) {
        OutputInterfaceBlockEntity source = source(h);
        ServerPlayer player = player(h);
        h.assertTrue(use(player, source.getBlockPos(), Direction.UP, false), "select addon source");
        BlockPos target = source.getBlockPos().east();
        h.getLevel().setBlockAndUpdate(target, Blocks.CHEST.defaultBlockState());

        WirelessConnectorUsePacket packet = new WirelessConnectorUsePacket(
                InteractionHand.MAIN_HAND, target, Direction.WEST, false);
        try {
            // handleOnServer is not reachable from here, so it is called through reflection. Any
            // reflective failure is wrapped so the test fails instead of passing silently.
            java.lang.reflect.Method method = packet.getClass().getDeclaredMethod("handleOnServer", ServerPlayer.class);
            method.setAccessible(true);
            method.invoke(packet, player);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        // The upstream packet carries no held-slot check, so it must not bind to the
        // addon-selected source.
        h.assertTrue(source.getConnections().isEmpty(),
                "only addon protocol with validated held slot may bind addon source");
        h.succeed();
    }
}
