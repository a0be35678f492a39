/*
 * Handles right-clicks on frame blocks of formed multiblocks by opening the menu of the machine
 * that owns the frame. The use method first filters out ineligible players and tool clicks. On the
 * client it only predicts success from visual shell state. On the server it tries the workstation
 * index first, then the laser or simulation frame indexes, and opens the matching AE2 menu. While
 * the menu opens, the host and clicked frame position sit in a thread-local, so code running
 * inside that call on the same thread can read the anchor through openingAnchor. validAnchor later
 * rechecks that the anchor still belongs to the same live host.
 */
package dev.miveza.multiblock;

import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;
import appeng.util.InteractionUtil;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserStructureIndex;
import dev.miveza.laser.ReceiverShellVisuals;
import dev.miveza.tool.CoilWrench;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationMenuAccess;
import dev.miveza.workstation.WorkstationMenuAnchors;
import dev.miveza.workstation.WorkstationStructureIndex;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Opens the owning machine's menu when a frame block of a formed structure is used. */
public final class FrameMenuAccess {
    /**
     * Pairs the host being opened with the frame position the player actually clicked.
     */
    private record Opening(BlockEntity host, BlockPos anchor) {}
    /**
     * Saved and restored around each open, so a nested open on the same thread does not wipe the
     * outer value.
     */
    private static final ThreadLocal<Opening> OPENING = new ThreadLocal<>();
    private FrameMenuAccess() {}

    /**
     * Returns the anchor only when the queried host is the very object currently being opened, and
     * null outside an open or for any other host.
     */
    @Nullable public static BlockPos openingAnchor(BlockEntity host) {
        Opening opening = OPENING.get();
        return opening != null && opening.host == host ? opening.anchor : null;
    }

    public static InteractionResult use(Level level, BlockPos pos, Player player) {
        // PASS leaves the click unclaimed for sneaking players, for players holding a wrench or
        // configuration tool in either hand, and for unloaded, out-of-reach or protected
        // positions.
        if (player.level() != level || !player.isAlive() || player.isSpectator() || player.isSecondaryUseActive()
                || configurationTool(player.getMainHandItem()) || configurationTool(player.getOffhandItem())
                || !level.hasChunkAt(pos) || !player.canInteractWithBlock(pos, 0.0D) || !level.mayInteract(player, pos)) return InteractionResult.PASS;
        // The client cannot see the ownership indexes, so it guesses from visuals: a hidden laser
        // frame, a formed simulation frame with known shell visuals, or a workstation anchor count
        // as claimable. SUCCESS lets the client treat the click as handled.
        if (level.isClientSide) {
            BlockState state = level.getBlockState(pos);
            boolean known = state.is(LaserContent.FRAME.get()) && ReceiverShellVisuals.hidden(level, pos)
                    || state.is(MultiblockContent.FRAME.get()) && state.getValue(SimulationPartBlock.FORMED)
                    && SimulationShellVisuals.lookup(level, pos) != null
                    || WorkstationMenuAnchors.owner(level, pos) != null;
            return known ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // Only a server player can be sent a menu.
        if (!(player instanceof ServerPlayer)) return InteractionResult.PASS;
        // Workstation ownership is checked before laser and simulation frames, and workstations
        // use their own menu path.
        HighEnergyWorkstationBlockEntity workstation = WorkstationStructureIndex.owner(level, pos);
        if (workstation != null) {
            WorkstationMenuAccess.open(workstation, pos, player);
            return InteractionResult.CONSUME;
        }
        BlockEntity host = owner(level, pos);
        if (host == null) return InteractionResult.PASS;
        Opening previous = OPENING.get();
        // The position is made immutable because the caller's BlockPos may be mutable and change
        // after this call.
        OPENING.set(new Opening(host, pos.immutable()));
        try {
            boolean opened = host instanceof LaserMachineBlockEntity
                    ? MenuOpener.open(LaserContent.MENU.get(), player, MenuLocators.forBlockEntity(host))
                    : MenuOpener.open(MultiblockContent.MENU.get(), player, MenuLocators.forBlockEntity(host));
            // CONSUME only when MenuOpener reports the menu actually opened; otherwise the click
            // stays unclaimed.
            return opened ? InteractionResult.CONSUME : InteractionResult.PASS;
        } finally {
            // Restores the outer value or clears the slot, so no stale anchor leaks to later calls
            // on this thread.
            if (previous == null) OPENING.remove(); else OPENING.set(previous);
        }
    }

    /**
     * True only on the server for a live player within 8 blocks of the anchor (64 is 8 squared),
     * when the host is still the block entity at its own loaded position. The UUID must also equal
     * the identity of a laser or simulation controller host, other host types skip that check, and
     * the anchor must still resolve back to this host.
     */
    public static boolean validAnchor(Player player, BlockEntity host, UUID identity, BlockPos anchor) {
        Level level = host.getLevel();
        if (level == null || level.isClientSide || player.level() != level || !player.isAlive() || player.isSpectator()
                || host.isRemoved() || !level.hasChunkAt(anchor) || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host || player.distanceToSqr(anchor.getCenter()) > 64.0D) return false;
        if (host instanceof LaserMachineBlockEntity laser && !laser.identity().equals(identity)
                || host instanceof SimulationControllerBlockEntity chamber && !chamber.identity().equals(identity)) return false;
        return owner(level, anchor) == host;
    }

    /**
     * Dispatches on the frame block type to the matching structure index; any other block has no
     * owner.
     */
    @Nullable private static BlockEntity owner(Level level, BlockPos pos) {
        if (level.getBlockState(pos).is(LaserContent.FRAME.get())) return LaserStructureIndex.frameOwner(level, pos);
        if (level.getBlockState(pos).is(MultiblockContent.FRAME.get())) return SimulationStructureIndex.frameOwner(level, pos);
        return null;
    }

    /**
     * An empty stack is never a tool. Wrenches are detected through AE2's wrench checks and
     * CoilWrench, while the Mekanism configurator and the AE2 memory card and network tool are
     * matched by registry id.
     */
    private static boolean configurationTool(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (InteractionUtil.canWrenchDisassemble(stack) || InteractionUtil.canWrenchRotate(stack)
                || CoilWrench.active(stack)) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id.getNamespace().equals("mekanism") && id.getPath().equals("configurator")
                || id.getNamespace().equals("ae2") && (id.getPath().equals("memory_card") || id.getPath().equals("network_tool"));
    }
}
