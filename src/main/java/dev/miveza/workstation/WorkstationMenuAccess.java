/*
 * Opens the workstation menu for a player from the controller or from a frame or port of its
 * structure, after checking that the player is close enough and that the clicked block belongs to
 * this host. During the open call the clicked position is held per thread so menu code can read it
 * through openingAnchor.
 */
package dev.miveza.workstation;

import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import dev.miveza.laser.LaserContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Thread-scopes AE2 menu creation to the controller, frame or optical port
 * the menu was opened from.
 */
public final class WorkstationMenuAccess {
    private static final ThreadLocal<BlockPos> ANCHOR = new ThreadLocal<>();

    private WorkstationMenuAccess() {
    }

    /**
     * Outside an open call, and on threads that never set the anchor, this falls back to the
     * controller's own position.
     */
    public static BlockPos openingAnchor(HighEnergyWorkstationBlockEntity host) {
        BlockPos anchor = ANCHOR.get();
        return anchor == null ? host.getBlockPos() : anchor;
    }

    public static boolean validateFrameAnchor(
            HighEnergyWorkstationBlockEntity host, BlockPos anchor, Player player) {
        Level level = host.getLevel();
        // The 64.0 limit is a squared distance, so the player must be within 8 blocks of the
        // anchor's centre.
        if (level == null || host.isRemoved() || player.level() != level
                || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host
                || !level.hasChunkAt(anchor) || player.distanceToSqr(anchor.getCenter()) > 64.0) {
            return false;
        }
        if (anchor.equals(host.getBlockPos())) {
            return level.getBlockState(anchor).is(WorkstationContent.CONTROLLER.get());
        }
        // A frame or port only counts when it belongs to this host's structure.
        BlockState state = level.getBlockState(anchor);
        return (state.is(LaserContent.FRAME.get()) || state.is(LaserContent.PORT.get()))
                && WorkstationStructureIndex.owner(level, anchor) == host;
    }

    public static void open(HighEnergyWorkstationBlockEntity host, BlockPos anchor, Player player) {
        // The structure is rechecked first, so the ownership test below sees the current
        // formation.
        host.checkStructure();
        if (!validateFrameAnchor(host, anchor, player)) {
            return;
        }
        // The anchor is cleared in finally, so a later open on this thread cannot inherit a stale
        // position even if MenuOpener throws.
        ANCHOR.set(anchor.immutable());
        try {
            MenuOpener.open(WorkstationContent.MENU.get(), player,
                    MenuLocators.forBlockEntity(host));
        } finally {
            ANCHOR.remove();
        }
    }
}
