/*
 * Menu for the workstation block entity: 18 read-only display slots mirror two 9-slot buffers
 * (inputs, then outputs), followed by the player inventory. Client-side helpers such as
 * requestItem, requestFluid, the toggles and autoBuild send named client actions. The server
 * handlers pass validAction before moving items between the carried stack and the buffers, moving
 * fluid between a carried container and the host tanks, or flipping host flags. On the server,
 * broadcastChanges copies host state into the @GuiSync fields, packing the slot counts into a
 * comma-separated string that quantity() parses on the client. Vanilla clicks, swaps, drags and AE
 * inventory actions on the display slots are refused.
 */
package dev.miveza.workstation;

import appeng.api.inventories.PlatformInventoryWrapper;
import appeng.api.stacks.GenericStack;
import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.AppEngSlot;

import com.moakiee.ae2lt.api.frequency.FrequencyBindingMenuHost;

import dev.miveza.ModContent;
import dev.miveza.construction.AutomaticConstruction;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.RangedWrapper;

public final class HighEnergyWorkstationMenu extends AEBaseMenu implements FrequencyBindingMenuHost {
    public static final int INPUTS = 9;
    public static final int DISPLAYS = 18;
    public static final long SLOT_CAPACITY = WorkstationBuffer.LIMIT;
    /**
     * Each count is a non-negative int of at most 10 digits, plus one comma, so 18 × 11 = 198
     * characters bounds a well-formed string; quantity() rejects anything longer.
     */
    private static final int QUANTITY_CSV_MAX = DISPLAYS * 11;

    /**
     * These start at defaults on the client and are overwritten on the server in broadcastChanges
     * before AE sends them.
     */
    @GuiSync(30) public boolean formed;
    @GuiSync(31) public long power;
    @GuiSync(32) public int progress;
    @GuiSync(33) public int parallel;
    @GuiSync(34) public String recipe = "";
    @GuiSync(35) public String quantities = "";
    @GuiSync(36) public int frequency = -1;
    @GuiSync(38) public boolean eject;
    @GuiSync(39) public boolean networkExport;
    @GuiSync(40) public String inputFluid = "";
    @GuiSync(41) public long inputFluidAmount;
    @GuiSync(42) public String outputFluid = "";
    @GuiSync(43) public long outputFluidAmount;
    /**
     * Holds the build result message serialized to JSON so the client can rebuild the component.
     */
    @GuiSync(44) public String buildFeedback = "";
    @GuiSync(45) public GenericStack inputFluidDisplay;
    @GuiSync(46) public GenericStack outputFluidDisplay;
    @GuiSync(47) public long laserThreshold = 1000000000L;
    @GuiSync(48) public int cycleTicks = 2;
    @GuiSync(49) public int parallelLimit = 1024;
    @GuiSync(50) public int slotCapacity = 1000000;
    @GuiSync(51) public int tankCapacity = 1024000000;

    private final HighEnergyWorkstationBlockEntity host;

    public static MenuType<HighEnergyWorkstationMenu> createType() {
        return MenuTypeBuilder
                .create(HighEnergyWorkstationMenu::new, HighEnergyWorkstationBlockEntity.class)
                .withMenuTitle(host -> Component.translatable("block.overload_sim.high_energy_workstation"))
                .buildUnregistered(ModContent.id("high_energy_workstation"));
    }

    /**
     * These are captured at opening; stillValid compares the identity to detect a replaced host. A
     * null anchor falls back to a plain distance check.
     */
    private final UUID hostIdentity;
    private final BlockPos frameAnchor;
    /**
     * Holds one-count prototype copies only for rendering; amounts are hidden on the slots and
     * read from quantities instead.
     */
    private final ItemStackHandler display = new ItemStackHandler(DISPLAYS);

    public HighEnergyWorkstationMenu(int id, Inventory inventory, HighEnergyWorkstationBlockEntity host) {
        super(WorkstationContent.MENU.get(), id, inventory, host);
        this.host = host;
        this.hostIdentity = host.identity();
        this.frameAnchor = WorkstationMenuAccess.openingAnchor(host);
        PlatformInventoryWrapper wrapper = new PlatformInventoryWrapper(display);
        // The bulk-slot checks below treat menu indices 0–17 as these slots, so they must be added
        // before any other slot; indices below INPUTS show inputs, the rest show outputs.
        for (int i = 0; i < DISPLAYS; i++) {
            AppEngSlot slot = new AppEngSlot(wrapper, i) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public ItemStack remove(int amount) { return ItemStack.EMPTY; }
            };
            slot.setNotDraggable();
            slot.setHideAmount(true);
            addSlot(slot, i < INPUTS ? SlotSemantics.MACHINE_INPUT : SlotSemantics.MACHINE_OUTPUT);
        }
        createPlayerInventorySlots(inventory);
        // The payload packs slot*3+mode, so 14 decodes to slot 4, mode 2; 0–53 is the valid range.
        registerClientAction("workstationItem", Integer.class, action -> {
            if (action == null || action < 0 || action >= DISPLAYS * 3 || !validAction()) return;
            transferBulk(action / 3, action % 3);
        });
        registerClientAction("workstationSide", Integer.class, side -> {});
        // Index 0 addresses the input tank and 1 the output tank.
        registerClientAction("workstationFluid", Integer.class, index -> {
            if (index == null || index < 0 || index > 1 || !validAction()) return;
            transferFluid(index);
        });
        registerClientAction("workstationEject", () -> {
            if (!validAction()) return;
            host.setEject(!host.eject());
            broadcastChanges();
        });
        registerClientAction("workstationNetwork", () -> {
            if (!validAction()) return;
            host.setNetworkExport(!host.networkExport());
            broadcastChanges();
        });
        registerClientAction("workstationBuild", () -> {
            if (!validAction() || !(getPlayer() instanceof ServerPlayer player)) return;
            AutomaticConstruction.Result result = host.build(player);
            buildFeedback = Component.Serializer.toJson(result.message(), player.registryAccess());
            player.displayClientMessage(result.message(), false);
            broadcastChanges();
        });
    }

    public HighEnergyWorkstationBlockEntity host() {
        return host;
    }

    public void requestItem(int slot, int mode) {
        if (slot >= 0 && slot < DISPLAYS && mode >= 0 && mode < 3) {
            sendClientAction("workstationItem", slot * 3 + mode);
        }
    }

    public void requestFluid(int slot) {
        sendClientAction("workstationFluid", slot);
    }

    public void toggleEject() {
        sendClientAction("workstationEject");
    }

    public void toggleNetworkExport() {
        sendClientAction("workstationNetwork");
    }

    public void autoBuild() {
        sendClientAction("workstationBuild");
    }

    /**
     * Returns 0 for a bad slot, an overlong string, a wrong field count or an unparsable field.
     * The -1 split limit keeps trailing empty fields, so the length test sees exactly 18 parts;
     * for "5,0,…" slot 0 yields 5.
     */
    public long quantity(int slot) {
        if (slot < 0 || slot >= DISPLAYS || quantities.length() > QUANTITY_CSV_MAX) return 0;
        String[] parts = quantities.split(",", -1);
        if (parts.length != DISPLAYS) return 0;
        try {
            return Math.clamp(Long.parseLong(parts[slot]), 0, Integer.MAX_VALUE);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Server-only gate for every client action: this player must still have this menu open and
     * pass stillValid.
     */
    private boolean validAction() {
        return isServerSide() && getPlayer().containerMenu == this && stillValid(getPlayer());
    }

    /**
     * The client only checks level and removal. The server also requires a living non-spectator,
     * an unchanged host identity, a loaded chunk and this same block entity at the position. It
     * then requires either 8 blocks of distance (64 squared) to the block centre or a valid frame
     * anchor.
     */
    @Override public boolean stillValid(Player player) {
        Level level = host.getLevel();
        if (level == null || host.isRemoved() || player.level() != level) return false;
        if (level.isClientSide) return true;
        if (!player.isAlive() || player.isSpectator() || !host.identity().equals(hostIdentity)
                || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host) return false;
        return frameAnchor == null
                ? player.distanceToSqr(host.getBlockPos().getCenter()) <= 64
                : WorkstationMenuAccess.validateFrameAnchor(host, frameAnchor, player);
    }

    /**
     * Display slots ignore all clicks. On the server, other slots proceed only for this menu's
     * player while validAction holds; on the client clicks always pass through.
     */
    @Override
    public void clicked(int slot, int button, ClickType action, Player player) {
        if (bulkSlot(slot)) return;
        if (!isServerSide() || player == getPlayer() && validAction()) {
            super.clicked(slot, button, action, player);
        }
    }

    /**
     * An empty destination list makes AE's generic quick move do nothing; quickMoveStack below
     * handles shift-clicks itself.
     */
    @Override protected List<Slot> getQuickMoveDestinationSlots(ItemStack stack, boolean fromPlayer) {
        return List.of();
    }

    private static boolean bulkSlot(int slot) {
        return slot >= 0 && slot < DISPLAYS;
    }

    private WorkstationBuffer buffer(int slot) {
        return slot < INPUTS ? host.inputs() : host.outputs();
    }

    /**
     * Maps menu index to buffer slot: 13 becomes output slot 4, 4 stays input slot 4.
     */
    private static int localSlot(int slot) {
        return slot % INPUTS;
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return !bulkSlot(slot.index) && super.canDragTo(slot);
    }

    @Override
    public void swapSlotContents(int first, int second) {
        if (bulkSlot(first) || bulkSlot(second)) return;
        if (!isServerSide() || validAction()) {
            super.swapSlotContents(first, second);
        }
    }

    @Override
    public void doAction(ServerPlayer player, InventoryAction action, int slot, long id) {
        if (bulkSlot(slot) || player != getPlayer() || !validAction()) return;
        super.doAction(player, action, slot, id);
    }

    /**
     * Only the input tank first tries emptying the carried container into it. If that fails, or
     * for the output tank, it tries filling the container from the tank. Results are stowed into
     * main inventory slots 0–35, and the player is passed as actor only in creative mode.
     * Overstacked carried stacks are refused.
     */
    private void transferFluid(int slot) {
        ItemStack carried = getCarried();
        if (carried.isEmpty() || carried.getCount() > carried.getMaxStackSize()) return;
        IFluidHandler container = host.manualFluidHandler(slot == 1);
        Player actor = getPlayer().getAbilities().instabuild ? getPlayer() : null;
        var stowed = new RangedWrapper(new InvWrapper(getPlayerInventory()), 0, 36);
        var result = slot == 0
                ? FluidUtil.tryEmptyContainerAndStow(carried, container, stowed, Integer.MAX_VALUE, actor, true)
                : FluidActionResult.FAILURE;
        if (!result.isSuccess()) {
            result = FluidUtil.tryFillContainerAndStow(carried, container, stowed, Integer.MAX_VALUE, actor, true);
        }
        if (result.isSuccess()) {
            setCarried(result.getResult());
            host.saveChanges();
            broadcastChanges();
        }
    }

    /**
     * Mode 2 moves the whole slot into the player inventory, mode 1 moves a single item, and mode
     * 0 moves as much as fits. With a non-empty carried stack, input slots take items and output
     * slots only give. For example, carrying 10 of a 64-stack item that matches the prototype,
     * mode 0 asks for 54.
     */
    private void transferBulk(int slot, int mode) {
        WorkstationBuffer buffer = buffer(slot);
        int local = localSlot(slot);
        if (mode == 2) {
            moveToPlayer(buffer, local);
        } else {
            ItemStack carried = getCarried();
            if (!carried.isEmpty() && carried.getCount() > carried.getMaxStackSize()) return;
            if (slot < INPUTS && !carried.isEmpty()) {
                long accepted = buffer.insert(local, carried,
                        mode == 1 ? 1 : carried.getCount(), false);
                if (accepted <= 0) return;
                // The int cast holds because accepted never exceeds the carried count passed as
                // the quantity.
                carried.shrink((int) accepted);
                setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
            } else {
                ItemStack prototype = buffer.prototype(local);
                if (prototype.isEmpty()
                        || !carried.isEmpty() && !ItemStack.isSameItemSameComponents(carried, prototype)) return;
                int space = prototype.getMaxStackSize() - carried.getCount();
                if (space <= 0) return;
                ItemStack removed = buffer.extract(local, mode == 1 ? 1 : space, false);
                if (removed.isEmpty()) return;
                if (carried.isEmpty()) setCarried(removed);
                else {
                    carried.grow(removed.getCount());
                    setCarried(carried);
                }
            }
        }
        // Every path that reaches here persists and resyncs; the early returns above change
        // nothing.
        host.saveChanges();
        broadcastChanges();
    }

    /**
     * Each round simulates extracting one max stack, lets the inventory absorb what it can, then
     * debits only the inserted amount, so nothing is lost if the inventory fills. For 200 of a
     * 64-stack item into an empty inventory the rounds move 64, 64, 64 and 8. The guard caps it at
     * 36 rounds.
     */
    private int moveToPlayer(WorkstationBuffer buffer, int slot) {
        int moved = 0;
        for (int guard = 0; guard < 36 && buffer.count(slot) > 0; guard++) {
            ItemStack probe = buffer.extract(slot, Integer.MAX_VALUE, true);
            if (probe.isEmpty()) break;
            int before = probe.getCount();
            insertOrdinaryInventory(probe);
            int inserted = before - probe.getCount();
            if (inserted <= 0) break;
            buffer.debit(slot, inserted);
            moved += inserted;
        }
        return moved;
    }

    /**
     * Shrinks the given stack in place so the caller can measure what was taken. The first pass
     * tops up matching stacks, the second fills empty slots, both limited to slots 0–35 and the
     * smaller of inventory and item stack limits.
     */
    private void insertOrdinaryInventory(ItemStack stack) {
        Inventory inventory = getPlayerInventory();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
                ItemStack current = inventory.getItem(i);
                if (pass == 0 && (current.isEmpty() || !ItemStack.isSameItemSameComponents(current, stack))
                        || pass == 1 && !current.isEmpty()) continue;
                int limit = Math.min(inventory.getMaxStackSize(), stack.getMaxStackSize());
                int transfer = Math.min(stack.getCount(), Math.max(0, limit - current.getCount()));
                if (transfer == 0) continue;
                if (current.isEmpty()) inventory.setItem(i, stack.copyWithCount(transfer));
                else current.grow(transfer);
                stack.shrink(transfer);
                inventory.setChanged();
            }
        }
    }

    /**
     * For a display slot the prototype is read before moving, because emptying the slot clears it.
     * For a player slot the stack is offered to input slots 0–8 in order, and the source shrinks
     * by the total accepted.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (player != getPlayer() || !validAction() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        if (bulkSlot(index)) {
            ItemStack prototype = buffer(index).prototype(localSlot(index));
            if (moveToPlayer(buffer(index), localSlot(index)) == 0) return ItemStack.EMPTY;
            host.saveChanges();
            broadcastChanges();
            return prototype;
        }
        var slot = slots.get(index);
        if (!isPlayerSideSlot(slot) || !slot.mayPickup(player) || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        int remaining = source.getCount();
        for (int i = 0; i < INPUTS && remaining > 0; i++) {
            // Each call returns at most remaining, which is an int, so the cast cannot truncate.
            remaining -= (int) host.inputs().insert(i, source, remaining, false);
        }
        int moved = original.getCount() - remaining;
        if (moved <= 0) return ItemStack.EMPTY;
        source.shrink(moved);
        slot.set(source.isEmpty() ? ItemStack.EMPTY : source);
        slot.setChanged();
        host.saveChanges();
        broadcastChanges();
        return original;
    }

    @Override public void broadcastChanges() {
        if (isServerSide()) {
            formed = host.formed();
            power = host.currentPower();
            progress = host.progress();
            parallel = host.lastParallel();
            recipe = host.lastRecipe();
            frequency = host.getFrequencyId();
            eject = host.eject();
            networkExport = host.networkExport();
            WorkstationSettings settings = WorkstationSettings.capture();
            laserThreshold = settings.laserThreshold();
            cycleTicks = settings.cycleTicks();
            parallelLimit = settings.maxParallel();
            slotCapacity = settings.slotCapacity();
            tankCapacity = settings.tankCapacity();
            // Sized to the maximum CSV length. Negative counts are clamped to 0 so every field
            // stays parseable by quantity().
            StringBuilder export = new StringBuilder(QUANTITY_CSV_MAX);
            for (int i = 0; i < DISPLAYS; i++) {
                if (i > 0) export.append(',');
                export.append(Math.max(0, buffer(i).count(localSlot(i))));
                display.setStackInSlot(i, buffer(i).prototype(localSlot(i)));
            }
            quantities = export.toString();
            FluidStack input = host.fluidInput();
            FluidStack output = host.fluidOutput();
            // Fluid names are cut to 160 characters to bound the synced strings.
            inputFluid = input.isEmpty() ? "" : bounded(input.getHoverName().getString());
            outputFluid = output.isEmpty() ? "" : bounded(output.getHoverName().getString());
            inputFluidAmount = input.getAmount();
            outputFluidAmount = output.getAmount();
            inputFluidDisplay = GenericStack.fromFluidStack(input);
            outputFluidDisplay = GenericStack.fromFluidStack(output);
        }
        // Runs on both sides so AE can send or apply the synced fields.
        super.broadcastChanges();
    }

    private static String bounded(String text) {
        return text.substring(0, Math.min(text.length(), 160));
    }
}
