/*
 * Places the blocks of a multiblock plan on the server in three phases. First it checks every cell
 * and counts one item per missing block. Then, unless the player is in creative mode, it simulates
 * drawing those items from the player's main inventory and offhand, and after that from an AE2
 * grid the host is connected to. Last, inside a try block, it extracts the items for real and sets
 * the blocks, re-checking the host and plan as it goes. If anything fails once this phase has
 * begun, the finally block restores placed blocks from snapshots in reverse order and returns
 * taken items to the player or the network.
 */
package dev.miveza.construction;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import dev.miveza.laser.LaserLightManager;
import dev.miveza.laser.LaserStructureIndex;
import dev.miveza.multiblock.SimulationStructureIndex;
import dev.miveza.workstation.WorkstationStructureIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** Materialises a precomputed multiblock plan only after the authoritative server recomputes it. */
public final class AutomaticConstruction {
    /**
     * Upper bound on cells per plan, enforced by Plan's constructor, which caps how many positions
     * one build call scans and places.
     */
    private static final int MAX_CELLS = 1024;

    private AutomaticConstruction() {}

    /**
     * Cells map a world position to the state wanted there; available is polled again before and
     * during placement, so outside state can cancel a plan between checking and building.
     */
    public record Plan(Map<BlockPos, BlockState> cells, BooleanSupplier available) {
        public Plan {
            Objects.requireNonNull(available);
            if (cells.isEmpty() || cells.size() > MAX_CELLS) {
                throw new IllegalArgumentException("invalid construction size");
            }
            // Copies into a LinkedHashMap so iteration follows the supplied map's order, storing
            // immutable positions so mutable keys cannot shift afterwards; a null state throws
            // here.
            LinkedHashMap<BlockPos, BlockState> normalised = new LinkedHashMap<>();
            cells.forEach((position, state) -> normalised.put(position.immutable(),
                    Objects.requireNonNull(state)));
            cells = Collections.unmodifiableMap(normalised);
        }
    }

    public record Result(boolean successful, int placed, String reason, List<ItemStack> missing) {
        public Result {
            // Copies each stack so later changes to the caller's stacks do not alter the result.
            missing = missing.stream().map(ItemStack::copy).toList();
        }

        public Component message() {
            // For the materials reason, each missing stack is joined as name ×count, and the text
            // built so far decides whether a separator is needed, e.g. two stacks give "Stone ×3,
            // Glass ×1".
            if (reason.equals("materials")) {
                MutableComponent material = Component.empty();
                for (ItemStack stack : missing) {
                    if (!material.getString().isEmpty()) {
                        material.append(Component.literal(", "));
                    }
                    material.append(stack.getHoverName()).append(Component.literal(" ×" + stack.getCount()));
                }
                return Component.translatable("message.overload_sim.construction.materials", material);
            }
            // Every other reason passes the placed count as its only argument, e.g. 0 for a
            // failure and 12 for a success that set twelve blocks.
            return Component.translatable("message.overload_sim.construction." + reason, placed);
        }
    }

    /**
     * A planned draw from one inventory slot; original is a copy of the whole slot taken during
     * simulation, so the commit phase can spot changes and a refund can rebuild the same item.
     */
    private record Pocket(int slot, ItemStack original, int amount) {}

    /**
     * A planned or committed extraction of amount units of one exact AE2 key.
     */
    private record Network(AEItemKey key, int amount) {}

    private static Result failure(String reason) {
        return new Result(false, 0, reason, List.of());
    }

    /**
     * Either places every missing block of the plan and uses up its items, or returns a failure
     * after the finally block has undone what it could; network items are used only when requester
     * is the grid the host's own node is on.
     */
    public static Result build(ServerPlayer player, BlockEntity host, Plan plan, IGrid requester) {
        if (!valid(player, host)) return failure("host_invalid");
        if (!available(host, plan)) return failure("owned");

        ServerLevel level = player.serverLevel();
        // placements keeps only the cells that differ from the plan; required counts one item per
        // placement, keyed by the block's item, e.g. four missing frames give FRAME→4.
        LinkedHashMap<BlockPos, BlockState> placements = new LinkedHashMap<>();
        LinkedHashMap<Item, Integer> required = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> cell : plan.cells().entrySet()) {
            BlockPos position = cell.getKey();
            BlockState desired = cell.getValue();
            if (!level.hasChunkAt(position)) return failure("unloaded");
            if (level.isOutsideBuildHeight(position) || !level.getWorldBorder().isWithinBounds(position)) {
                return failure("bounds");
            }
            BlockState current = level.getBlockState(position);
            // Cells that already match are skipped, so a partly built structure costs only its
            // missing blocks.
            if (matches(current, desired)) continue;
            // A cell that should be air but is not cannot be cleared by this code, so it blocks;
            // so do solid blocks, fluids and block entities.
            if (desired.isAir() || !replaceable(host, position)) return failure("blocked");
            Item item = desired.getBlock().asItem();
            // Blocks with no item form cannot be paid for.
            if (item == Items.AIR) return failure("unavailable");
            if (!level.mayInteract(player, position)
                    || !player.mayUseItemAt(position, Direction.UP, new ItemStack(item))) {
                return failure("protected");
            }
            placements.put(position, desired);
            required.merge(item, 1, Integer::sum);
        }
        // Nothing to place counts as success with zero blocks placed.
        if (placements.isEmpty()) return new Result(true, 0, "already_formed", List.of());

        ArrayList<Pocket> pockets = new ArrayList<>();
        ArrayList<Network> drawn = new ArrayList<>();
        MEStorage storage = null;
        // Network storage is used only when the host's own active node sits on the requester grid,
        // so items are never drawn from an unrelated network.
        if (requester != null && host instanceof IActionHost actionHost
                && actionHost.getActionableNode() != null && actionHost.getActionableNode().isActive()
                && actionHost.getActionableNode().getGrid() == requester) {
            storage = requester.getStorageService().getInventory();
        }
        // Extractions are credited to the player, and also to the host machine when it is an
        // action host.
        IActionSource source = host instanceof IActionHost actionHost
                ? IActionSource.ofPlayer(player, actionHost)
                : IActionSource.ofPlayer(player);
        // Creative players build for free: pockets and drawn stay empty, so nothing is extracted
        // or refunded.
        if (!player.isCreative()) {
            ArrayList<ItemStack> missing = new ArrayList<>();
            KeyCounter available = storage == null ? null : storage.getAvailableStacks();
            for (Map.Entry<Item, Integer> request : required.entrySet()) {
                int remaining = request.getValue();
                // Main inventory slots and the offhand slot only.
                for (int slot = 0; slot < 41 && remaining > 0; slot++) {
                    if (slot >= 36 && slot != 40) continue;
                    ItemStack candidate = player.getInventory().getItem(slot);
                    if (!candidate.is(request.getKey())) continue;
                    // Takes as much as the slot holds, up to the remainder; each slot is visited
                    // once per item.
                    int amount = Math.min(remaining, candidate.getCount());
                    pockets.add(new Pocket(slot, candidate.copy(), amount));
                    remaining -= amount;
                }
                // Whatever the pockets cannot cover is simulated from the network: first the
                // item's plain key, then any other stored key for the same item, in the order the
                // counter yields them.
                if (storage != null && remaining > 0) {
                    AEItemKey exact = AEItemKey.of(request.getKey());
                    // Simulation only; the clamp keeps the reported amount between 0 and remaining
                    // before it is used as an int.
                    int extracted = (int) Math.clamp(
                            storage.extract(exact, remaining, Actionable.SIMULATE, source), 0, remaining);
                    if (extracted > 0) {
                        drawn.add(new Network(exact, extracted));
                        remaining -= extracted;
                    }
                    if (remaining > 0) {
                        for (AEKey key : available.keySet()) {
                            if (key instanceof AEItemKey item && !item.equals(exact)
                                    && item.getItem() == request.getKey()) {
                                extracted = (int) Math.clamp(storage.extract(item, remaining, Actionable.SIMULATE,
                                        source), 0, remaining);
                                if (extracted > 0) {
                                    drawn.add(new Network(item, extracted));
                                    remaining -= extracted;
                                }
                                if (remaining == 0) break;
                            }
                        }
                    }
                }
                // Any shortfall neither source covers is reported, and if anything is missing, no
                // items are taken at all.
                if (remaining > 0) missing.add(new ItemStack(request.getKey(), remaining));
            }
            if (!missing.isEmpty()) return new Result(false, 0, "materials", missing);
        }

        // These lists record only what has really been taken or changed, so the finally block
        // undoes exactly that.
        ArrayList<Pocket> committedPockets = new ArrayList<>();
        ArrayList<Network> committedNetwork = new ArrayList<>();
        ArrayList<BlockSnapshot> snapshots = new ArrayList<>();
        boolean success = false;
        try {
            // Network extraction is committed first; a short extraction means storage changed
            // since the simulation, and the partial amount is still recorded so it is put back.
            for (Network request : drawn) {
                int extracted = (int) Math.clamp(storage.extract(request.key(), request.amount(),
                        Actionable.MODULATE, source), 0, request.amount());
                if (extracted > 0) committedNetwork.add(new Network(request.key(), extracted));
                if (extracted != request.amount()) return failure("source_changed");
            }
            if (!valid(player, host) || !available(host, plan)) return failure("owned");
            // Every slot is checked before any is shrunk, so a changed slot aborts with no partial
            // inventory change.
            for (Pocket request : pockets) {
                ItemStack stack = player.getInventory().getItem(request.slot());
                if (!ItemStack.matches(stack, request.original())) return failure("source_changed");
            }
            for (Pocket request : pockets) {
                // Shrinks the live stack in place, and records the pocket straight after so a
                // later failure refunds it.
                player.getInventory().getItem(request.slot()).shrink(request.amount());
                committedPockets.add(request);
            }
            // Check over the whole plan before any block is set: cells still to be placed must be
            // free and open to the player, and cells counted as already built must still match.
            for (Map.Entry<BlockPos, BlockState> cell : plan.cells().entrySet()) {
                if (!level.hasChunkAt(cell.getKey())) return failure("unloaded");
                BlockState current = level.getBlockState(cell.getKey());
                if (placements.containsKey(cell.getKey())) {
                    if (!replaceable(host, cell.getKey()) || !level.mayInteract(player, cell.getKey())) {
                        return failure("blocked");
                    }
                } else if (!matches(current, cell.getValue())) {
                    return failure("blocked");
                }
            }
            for (Map.Entry<BlockPos, BlockState> cell : placements.entrySet()) {
                // Checked before each placement, because each setBlock and place event can change
                // the world or the structure indexes.
                if (!valid(player, host) || !available(host, plan)) return failure("owned");
                BlockPos position = cell.getKey();
                BlockState desired = cell.getValue();
                if (!level.hasChunkAt(position) || !replaceable(host, position)) return failure("blocked");
                if (!level.mayInteract(player, position) || !player.mayUseItemAt(position, Direction.UP,
                        new ItemStack(desired.getBlock()))) return failure("protected");
                // The snapshot is recorded before setBlock, so a rollback also covers a cell whose
                // placement or event failed.
                BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, position, 2);
                snapshots.add(snapshot);
                // Flag 2 sends the change to clients without neighbour updates, which are only
                // sent once the whole plan succeeds; onBlockPlace returns true when the place
                // event was cancelled.
                if (!level.setBlock(position, desired, 2)
                        || EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
                    return failure("protected");
                }
                // Confirms the block stayed, since a place event handler may have replaced it.
                if (!matches(level.getBlockState(position), desired)) {
                    return failure("blocked");
                }
            }
            if (!valid(player, host) || !available(host, plan)) return failure("owned");
            // Final check of every cell, including those that were already built, after all
            // placements.
            for (Map.Entry<BlockPos, BlockState> cell : plan.cells().entrySet()) {
                if (!level.hasChunkAt(cell.getKey())
                        || !matches(level.getBlockState(cell.getKey()), cell.getValue())) {
                    return failure("blocked");
                }
            }
            // Set before neighbour updates, so the finally block keeps the build even if an update
            // throws.
            success = true;
            for (Map.Entry<BlockPos, BlockState> cell : placements.entrySet()) {
                level.updateNeighborsAt(cell.getKey(), cell.getValue().getBlock());
            }
            player.getInventory().setChanged();
            host.setChanged();
            return new Result(true, placements.size(), "success", List.of());
        } finally {
            if (!success) {
                // Restores in reverse order of placement with the same flag 2, so each position
                // ends in the state captured before this call touched it.
                for (int index = snapshots.size() - 1; index >= 0; index--) {
                    snapshots.get(index).restore(2);
                }
                for (Pocket request : committedPockets) {
                    // Refunds a stack rebuilt from the recorded original with the amount taken.
                    refund(player, request.original().copyWithCount(request.amount()));
                }
                for (Network request : committedNetwork) {
                    // Network items are put back into storage; any part the storage refuses goes
                    // to the player instead.
                    int inserted = (int) Math.clamp(storage.insert(request.key(), request.amount(),
                            Actionable.MODULATE, source), 0, request.amount());
                    if (inserted < request.amount()) {
                        refund(player, request.key().toStack(request.amount() - inserted));
                    }
                }
                for (BlockSnapshot snapshot : snapshots) {
                    // Neighbour updates for restored cells skip positions whose chunk is no longer
                    // loaded.
                    if (level.hasChunkAt(snapshot.getPos())) {
                        level.updateNeighborsAt(snapshot.getPos(), snapshot.getState().getBlock());
                    }
                }
                player.getInventory().setChanged();
            }
        }
    }

    /**
     * The player must be alive, not a spectator and allowed to build; the host must still be in
     * place in the same level, within 8 blocks of its centre (64 squared), with its chunk loaded,
     * and be the very block entity now at its position.
     */
    private static boolean valid(ServerPlayer player, BlockEntity host) {
        return player.isAlive() && !player.isSpectator() && player.getAbilities().mayBuild
                && !host.isRemoved() && host.getLevel() == player.level()
                && player.distanceToSqr(host.getBlockPos().getCenter()) <= 64.0D
                && player.serverLevel().hasChunkAt(host.getBlockPos())
                && player.level().getBlockEntity(host.getBlockPos()) == host;
    }

    /**
     * Air cells accept whatever LaserLightManager.isBeamAir allows; other cells compare only the
     * block, so state properties such as facing are ignored.
     */
    private static boolean matches(BlockState actual, BlockState desired) {
        return desired.isAir() ? LaserLightManager.isBeamAir(actual) : actual.is(desired.getBlock());
    }

    /**
     * False when the plan's own supplier says no, or when any plan cell belongs to a different
     * laser, simulation or workstation structure in those indexes.
     */
    private static boolean available(BlockEntity host, Plan plan) {
        if (!plan.available().getAsBoolean()) return false;
        for (BlockPos position : plan.cells().keySet()) {
            if (LaserStructureIndex.occupiedByOther(host.getLevel(), position, host)
                    || SimulationStructureIndex.occupiedByOther(host.getLevel(), position, host)
                    || WorkstationStructureIndex.occupiedByOther(host.getLevel(), position, host)) return false;
        }
        return true;
    }

    /**
     * A position can be built into only if it is air or replaceable, holds no fluid and has no
     * block entity, so waterlogged or fluid cells are refused.
     */
    private static boolean replaceable(BlockEntity host, BlockPos position) {
        Level level = host.getLevel();
        BlockState state = level.getBlockState(position);
        if (!(state.isAir() || state.canBeReplaced()) || !state.getFluidState().isEmpty()) return false;
        return level.getBlockEntity(position) == null;
    }

    /**
     * Splits the stack into portions of at most its max stack size; the inventory takes what fits
     * from each portion and the rest is dropped, e.g. 100 items with a stack size of 64 go as 64
     * then 36.
     */
    private static void refund(ServerPlayer player, ItemStack stack) {
        while (!stack.isEmpty()) {
            ItemStack portion = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
            player.getInventory().add(portion);
            if (!portion.isEmpty()) player.drop(portion, false);
        }
    }
}
