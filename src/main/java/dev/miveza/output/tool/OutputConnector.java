/*
 * Serves the server side of the wireless connector item for output interfaces: use either selects
 * a wireless output interface as the tool's source or binds clicked blocks to the selected source
 * slot, cycle moves the selected slot, and clear drops the selection. The selection lives on the
 * item stack, so each handler re-reads it, re-resolves the source block and rechecks permissions
 * before acting. Blocks that the item's own hosts cover are left to it, and feedback goes to the
 * action bar.
 */
package dev.miveza.output.tool;

import appeng.api.stacks.AEKey;

import com.moakiee.ae2lt.api.patternprovider.WirelessPatternProviderHost;
import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadedPowerSupplyBlockEntity;
import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;
import com.moakiee.ae2lt.logic.WirelessConnectorTargetHelper;

import dev.miveza.output.OutputConnection;
import dev.miveza.output.OutputInterfaceBlockEntity;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class OutputConnector {
    private OutputConnector() {
    }

    public static boolean isTool(ItemStack stack) {
        return stack.getItem() instanceof OverloadedWirelessConnectorItem;
    }

    /**
     * The block types the connector item already serves itself; use and handles leave them alone.
     */
    public static boolean originalHost(BlockEntity entity) {
        return entity instanceof WirelessPatternProviderHost
                || entity instanceof OverloadedInterfaceBlockEntity
                || entity instanceof OverloadedPowerSupplyBlockEntity;
    }

    /// Unloaded positions are never handled here.
    public static boolean handles(Level level, ItemStack stack, BlockPos pos) {
        // Takes the click for an output interface, and otherwise only when the tool holds a
        // selection and the block is not one of those hosts.
        if (!isTool(stack) || !level.isLoaded(pos)) {
            return false;
        }
        BlockEntity target = level.getBlockEntity(pos);
        if (target instanceof OutputInterfaceBlockEntity) {
            return true;
        }
        return !originalHost(target) && OutputSourceSelection.read(stack) != null;
    }

    /// Clicking an output interface selects it as source; clicking another block binds (or unbinds)
    /// it to the selected source slot.
    public static boolean use(ServerPlayer player, InteractionHand hand, int heldSlot, BlockPos pos, Direction face,
                              boolean batch) {
        // Rejects stale requests: the player must be alive, not spectating, have no container
        // open, and the reported hotbar slot (0 to 8) must be the one selected now.
        if (!player.isAlive() || player.isSpectator() || player.containerMenu != player.inventoryMenu
                || heldSlot < 0 || heldSlot > 8 || heldSlot != player.getInventory().selected) {
            return false;
        }
        ItemStack stack = player.getItemInHand(hand);
        ServerLevel level = player.serverLevel();
        // The tool must still be held and the position loaded, within reach plus a 1.0 margin, and
        // usable by the player.
        if (!isTool(stack) || !level.isLoaded(pos)
                || !player.canInteractWithBlock(pos, 1.0) || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, face, stack)) {
            return false;
        }
        BlockEntity target = level.getBlockEntity(pos);
        if (target instanceof OutputInterfaceBlockEntity source) {
            if (source.getInterfaceMode() != OutputInterfaceBlockEntity.InterfaceMode.WIRELESS) {
                hint(player, "need_wireless");
                return false;
            }
            if (!allowedSource(source, player)) {
                hint(player, "denied");
                return false;
            }
            // Selecting a source replaces any selection the item had and starts at slot 0;
            // messages show slots one-based.
            OverloadedWirelessConnectorItem.clearSelection(stack);
            new OutputSourceSelection(level.dimension(), pos, 0).write(stack);
            changed(player);
            player.displayClientMessage(Component.translatable("message.overload_sim.output_tool.selected",
                    1, keyName(source, 0), pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GREEN), true);
            return true;
        }
        if (originalHost(target)) {
            return false;
        }
        OutputSourceSelection selection = OutputSourceSelection.read(stack);
        if (selection == null) {
            return false;
        }
        // resolve may clear a lost selection and has already told the player why it failed.
        OutputInterfaceBlockEntity source = resolve(player, stack, selection);
        if (source == null) {
            return false;
        }
        if (!allowedSource(source, player)) {
            hint(player, "denied");
            return false;
        }
        OutputConnection clicked = new OutputConnection(selection.sourceSlot(), level.dimension(), pos, face);
        // A plain click on an existing binding toggles it off; batch clicks never unbind.
        if (!batch && source.removeConnection(clicked)) {
            player.displayClientMessage(Component.translatable("message.overload_sim.output_tool.unbound",
                    selection.sourceSlot() + 1, keyName(source, selection.sourceSlot()),
                    Component.translatable("gui.overload_sim.output.direction." + face.getName()))
                    .withStyle(ChatFormatting.GREEN), true);
            return true;
        }
        ArrayList<OutputConnection> requested = new ArrayList<>();
        int skipped = 0;
        // Candidates that are unloaded, are one of the item's own hosts, are another output
        // interface, or that the player may not use each count as skipped.
        for (BlockPos candidate : WirelessConnectorTargetHelper.collectTargets(level, pos, batch, 1024)) {
            if (!level.isLoaded(candidate) || originalHost(level.getBlockEntity(candidate))
                    || level.getBlockEntity(candidate) instanceof OutputInterfaceBlockEntity) {
                skipped++;
                continue;
            }
            if (!level.mayInteract(player, candidate) || !player.mayUseItemAt(candidate, face, stack)) {
                skipped++;
                continue;
            }
            requested.add(new OutputConnection(selection.sourceSlot(), level.dimension(), candidate, face));
        }
        // The plan yields connections to add plus counts reported as existing, full and rejected;
        // the filter requires the source to allow the connection and find its target valid.
        OutputToolRules.AddPlan<OutputConnection> plan = OutputToolRules.planAdd(source.getConnections(), requested,
                1024,
                connection -> source.isConnectionAllowed(connection) && source.isTargetValid(level, connection));
        int added = 0;
        for (OutputConnection connection : plan.add()) {
            // addConnection can still refuse, which adds to the skipped count.
            if (source.addConnection(connection)) {
                added++;
            } else {
                skipped++;
            }
        }
        skipped += plan.full() + plan.rejected();
        player.displayClientMessage(Component.translatable("message.overload_sim.output_tool.bound",
                selection.sourceSlot() + 1, keyName(source, selection.sourceSlot()), added, plan.existing(), skipped,
                Component.translatable("gui.overload_sim.output.direction." + face.getName()))
                .withStyle(added > 0 || plan.existing() > 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        // Succeeds when anything was added or was already bound, matching the green message
        // colour.
        return added > 0 || plan.existing() > 0;
    }

    public static boolean cycle(ServerPlayer player, int heldSlot, int steps) {
        // The player's state, the reported slot, the current selection and the step count are all
        // checked by OutputToolRules.canCycle.
        if (!OutputToolRules.canCycle(player.isAlive(), player.isSpectator(), player.isShiftKeyDown(),
                player.containerMenu == player.inventoryMenu, heldSlot, player.getInventory().selected, steps)) {
            return false;
        }
        ItemStack stack = player.getMainHandItem();
        if (!isTool(stack)) {
            return false;
        }
        OutputSourceSelection selection = OutputSourceSelection.read(stack);
        if (selection == null) {
            return false;
        }
        OutputInterfaceBlockEntity source = resolve(player, stack, selection);
        if (source == null || !allowedSource(source, player)) {
            return false;
        }
        // Only the slot changes; dimension and position are kept.
        int slot = OutputToolRules.cycle(selection.sourceSlot(), steps);
        new OutputSourceSelection(selection.dimension(), selection.pos(), slot).write(stack);
        changed(player);
        player.displayClientMessage(Component.translatable("message.overload_sim.output_tool.slot",
                slot + 1, keyName(source, slot)).withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    /// Drops the selected source from the tool.
    public static boolean clear(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The inventory is marked changed and the hint shown only when OutputSourceSelection.clear
        // reports true.
        if (!player.isAlive() || player.isSpectator() || !isTool(stack) || !OutputSourceSelection.clear(stack)) {
            return false;
        }
        changed(player);
        hint(player, "deselected");
        return true;
    }

    /**
     * Checked against the source's own level and position, so a player who may not interact there
     * cannot bind from it; a source with no level is refused.
     */
    private static boolean allowedSource(OutputInterfaceBlockEntity source, ServerPlayer player) {
        return source.getLevel() != null && source.getLevel().mayInteract(player, source.getBlockPos());
    }

    private static OutputInterfaceBlockEntity resolve(ServerPlayer player, ItemStack stack,
                                                      OutputSourceSelection selection) {
        // An unloaded or missing dimension keeps the selection for later, while a loaded position
        // without an output interface clears it.
        ServerLevel level = player.getServer().getLevel(selection.dimension());
        if (level == null || !level.isLoaded(selection.pos())) {
            hint(player, "source_unloaded");
            return null;
        }
        if (level.getBlockEntity(selection.pos()) instanceof OutputInterfaceBlockEntity source) {
            // A source switched out of wireless mode keeps the selection but cannot be used.
            if (source.getInterfaceMode() != OutputInterfaceBlockEntity.InterfaceMode.WIRELESS) {
                hint(player, "need_wireless");
                return null;
            }
            return source;
        }
        OutputSourceSelection.clear(stack);
        changed(player);
        hint(player, "source_lost");
        return null;
    }

    private static Component keyName(OutputInterfaceBlockEntity source, int slot) {
        AEKey key = source.getConfiguredKey(slot);
        // A slot with no configured key shows the empty-slot label.
        return key == null ? Component.translatable("gui.overload_sim.output.empty") : key.getDisplayName();
    }

    private static void changed(ServerPlayer player) {
        // Marks the inventory changed and broadcasts, so the edited tool stack reaches the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    private static void hint(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable("message.overload_sim.output_tool." + key), true);
    }
}
