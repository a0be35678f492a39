/*
 * Runs the screen for the output interface block. It builds 36 filter slots and, after them, 36
 * read-only proxy slots that show stored contents, split across two pages, plus the upgrade slots
 * and the player inventory. Each button method has two sides: on the client it only sends a named
 * client action, and on the server it passes validAction and then changes the host. Every server
 * change ends in broadcastChanges, which copies host state into the @GuiSync fields and rebuilds
 * the current page of targets before syncing. Clicks on proxy slots never reach vanilla handling;
 * they go to extractItems, which draws from the host's output logic instead.
 */
package dev.miveza.output;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.config.Settings;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.util.IConfigManager;
import appeng.core.definitions.AEItems;
import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.AppEngSlot;
import appeng.menu.slot.FakeSlot;
import appeng.util.ConfigInventory;
import appeng.util.ConfigMenuInventory;

import com.google.gson.Gson;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingMenuHost;
import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;

import dev.miveza.ModContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class OutputMenu extends AEBaseMenu
        implements FrequencyBindingMenuHost {
    /**
     * Constructor reference that MenuTypeBuilder uses to open this menu for an
     * OutputInterfaceBlockEntity host.
     */
    private static final MenuTypeBuilder.MenuFactory<OutputMenu, OutputInterfaceBlockEntity> FACTORY =
            OutputMenu::new;

    /**
     * Built without registering, under the mod id path "overload_output_interface", with a fixed
     * translated title.
     */
    public static final MenuType<OutputMenu> TYPE =
            MenuTypeBuilder.create(FACTORY, OutputInterfaceBlockEntity.class)
                    .withMenuTitle(host -> Component.translatable("block.overload_sim.overload_output_interface"))
                    .buildUnregistered(ModContent.id("overload_output_interface"));

    /**
     * Connections shown per target page; getTargetRows also drops any decoded list longer than
     * this.
     */
    public static final int TARGET_ROWS = 5;

    private static final Gson JSON = new Gson();

    /**
     * Either 0 or 1; with OutputMenuRules.visibleSlot it picks which half of the 36 slot pairs is
     * active.
     */
    @GuiSync(20) public int currentPage;
    /**
     * This field and the next two hold ordinals of the host's enums, rewritten on each server
     * broadcast.
     */
    @GuiSync(21) public int interfaceMode;
    @GuiSync(22) public int exportMode;
    @GuiSync(23) public int ioSpeedMode;
    /**
     * -1 means no energy output direction; otherwise it holds a Direction 3D data value from 0 to
     * 5.
     */
    @GuiSync(24) public int energyDirOrdinal = -1;
    /**
     * Bit n is set when slot n is unlimited; all 36 slots fit in one long.
     */
    @GuiSync(25) public long unlimitedBits;
    /**
     * Stays -1 until the first server broadcast copies the host's frequency id.
     */
    @GuiSync(26) public int frequency = -1;
    @GuiSync(27) public FuzzyMode fuzzyMode = FuzzyMode.IGNORE_ALL;
    /**
     * When true, applyPageVisibility turns off every filter and proxy slot and the target list is
     * shown instead.
     */
    @GuiSync(28) public boolean targetsView;
    /**
     * Filter slot whose connections are listed; selectTargetSlot resets targetPage only when this
     * value changes.
     */
    @GuiSync(29) public int selectedTargetSlot;
    /**
     * Clamped by refreshTargets whenever the connection count shrinks.
     */
    @GuiSync(30) public int targetPage;
    @GuiSync(31) public int targetCount;
    // The visible page of targets travels as JSON; clients receive an opaque token per row, and malformed or
    // oversized JSON is discarded when decoded.
    @GuiSync(32) public String targetRows = "[]";
    // Whether a fuzzy card is installed is synced from the server.
    @GuiSync(33) public boolean fuzzyInstalled;
    /**
     * Whether either hand holds an OverloadedWirelessConnectorItem; removeTarget and clearTargets
     * check this again on the server.
     */
    @GuiSync(34) public boolean targetToolHeld;

    /**
     * One row of the target list; face is a Direction 3D data value and token is issued by the
     * snapshot for that row.
     */
    public record TargetRow(String token, String dimension, int x, int y, int z, int face) {
    }

    private final OutputInterfaceBlockEntity host;
    private final List<Slot> configSlots = new ArrayList<>();
    private final List<Slot> storageSlots = new ArrayList<>();
    // Maps the opaque row tokens sent to the client back to the connections on the current page.
    private final OutputTargetSnapshot<OutputConnection> snapshot = new OutputTargetSnapshot<>();
    /**
     * decodedRows remembers which targetRows string was last decoded. It starts empty, so the
     * first call always decodes "[]".
     */
    private String decodedRows = "";
    private List<TargetRow> cachedRows = List.of();

    /**
     * Slot order matters: the filter slots take menu indices 0 to 35 and the proxies 36 to 71, and
     * configurationSlot and proxySlot depend on that.
     */
    public OutputMenu(int id, Inventory inventory, OutputInterfaceBlockEntity host) {
        super(TYPE, id, inventory, host);
        this.host = host;
        ConfigMenuInventory config =
                host.getOutputLogic().getConfig().createMenuWrapper();
        ConfigMenuInventory storage =
                host.getOutputLogic().getStorage().createMenuWrapper();
        // Nine slots per semantic group: slot / 9 picks the group, so slot 20 goes to group 2.
        for (int slot = 0; slot < 36; slot++) {
            configSlots.add(addSlot(new FakeSlot(config, slot), OutputSlotSemantics.CONFIG[slot / 9]));
        }
        for (int slot = 0; slot < 36; slot++) {
            // Proxy slots only display storage: placing, picking up and removing all refuse, so
            // their contents change only through extractItems.
            var proxy = new AppEngSlot(storage, slot) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }

                @Override
                public ItemStack remove(int amount) {
                    return ItemStack.EMPTY;
                }
            };
            // Kept out of drag spreading, which canDragTo also enforces.
            proxy.setNotDraggable();
            storageSlots.add(addSlot(proxy, OutputSlotSemantics.STORAGE[slot / 9]));
        }
        setupUpgrades(host.getUpgrades());
        createPlayerInventorySlots(inventory);
        // The saved page is clamped so a stored value outside 0 to 1 cannot select a page with no
        // slots.
        currentPage = Math.clamp(host.getLastViewedPage(), 0, 1);

        // The server dispatches each registered action to the same public method, which then takes
        // its server branch.
        registerClientAction("outputPage", Integer.class, this::setPage);
        registerClientAction("outputMode", this::cycleInterfaceMode);
        registerClientAction("outputExport", this::cycleExportMode);
        registerClientAction("outputSpeed", this::cycleIOSpeed);
        registerClientAction("outputDirection", this::cycleEnergyDirection);
        registerClientAction("outputFuzzy", this::cycleFuzzyMode);
        registerClientAction("outputUnlimited", Integer.class, this::toggleUnlimited);
        registerClientAction("outputAmount", String.class, this::receiveAmount);
        registerClientAction("outputTargets", this::toggleTargetsView);
        registerClientAction("outputTargetSlot", Integer.class, this::selectTargetSlot);
        registerClientAction("outputTargetPage", Integer.class, this::setTargetPage);
        registerClientAction("outputRemoveTarget", String.class, this::removeTarget);
        registerClientAction("outputClearTargets", Integer.class, this::clearTargets);
        // Applied once here so the slot activity matches currentPage before the first sync.
        applyPageVisibility();
    }

    public OutputInterfaceBlockEntity host() {
        return host;
    }

    public IUpgradeInventory getUpgrades() {
        return host.getUpgrades();
    }

    /**
     * Returns immutable copies, so callers cannot change the menu's own lists.
     */
    public List<Slot> getAllConfigSlots() {
        return List.copyOf(configSlots);
    }

    public List<Slot> getAllStorageSlots() {
        return List.copyOf(storageSlots);
    }

    /**
     * The bounds check comes before the shift because Java masks long shift counts to six bits.
     * For example, slot 3 tests bit 8 (1L << 3).
     */
    public boolean isSlotUnlimited(int absoluteSlot) {
        return absoluteSlot >= 0 && absoluteSlot < 36
                && (unlimitedBits & (1L << absoluteSlot)) != 0L;
    }

    public int targetPages() {
        // Ceiling division with a minimum of one: 11 targets give (11 + 4) / 5 = 3 pages, and 0
        // targets give 1.
        return Math.max(1, (targetCount + TARGET_ROWS - 1) / TARGET_ROWS);
    }

    /**
     * Server-only gate: the acting player must still have this menu open and pass the server
     * branch of stillValid.
     */
    private boolean validAction() {
        return isServerSide() && getPlayer().containerMenu == this && stillValid(getPlayer());
    }

    private boolean holdsTargetTool() {
        return getPlayer().getMainHandItem().getItem() instanceof OverloadedWirelessConnectorItem
                || getPlayer().getOffhandItem().getItem() instanceof OverloadedWirelessConnectorItem;
    }

    @Override
    public boolean stillValid(Player player) {
        Level level = host.getLevel();
        // On the client only the level and removal are checked; the detailed checks below run on
        // the server.
        if (level == null || host.isRemoved() || player.level() != level) return false;
        if (level.isClientSide) return true;
        // Client-action callbacks also check ownership, liveness and distance here.
        return player == getPlayer() && player.isAlive() && !player.isSpectator()
                && level.hasChunkAt(host.getBlockPos())
                && level.getBlockEntity(host.getBlockPos()) == host
                && player.distanceToSqr(host.getBlockPos().getCenter()) <= 8.0 * 8.0
                && super.stillValid(player);
    }

    /**
     * A filter slot and its proxy always share visibility. This runs on both sides so client slots
     * follow the synced page and view flags.
     */
    public void applyPageVisibility() {
        for (int slot = 0; slot < 36; slot++) {
            boolean visible = !targetsView && OutputMenuRules.visibleSlot(slot, currentPage);
            ((AppEngSlot) configSlots.get(slot)).setActive(visible);
            ((AppEngSlot) storageSlots.get(slot)).setActive(visible);
        }
    }

    // ---------------- button actions (client only sends; server validates and mutates) ----------------

    public void setPage(Integer page) {
        // The range check runs before the client branch, so out-of-range pages are never sent and
        // the server checks them again on receipt.
        if (page == null || page < 0 || page > 1) return;
        if (isClientSide()) {
            sendClientAction("outputPage", page);
            return;
        }
        if (!validAction()) return;
        currentPage = page;
        // Saved on the host so the next menu opened on this block starts on the same page.
        host.setLastViewedPage(page);
        applyPageVisibility();
        broadcastChanges();
    }

    public void cycleInterfaceMode() {
        if (isClientSide()) {
            sendClientAction("outputMode");
            return;
        }
        if (!validAction()) return;
        var modes = OutputInterfaceBlockEntity.InterfaceMode.values();
        // Cycles to the next enum constant and wraps to the first after the last; the next two
        // methods work the same way.
        host.setInterfaceMode(modes[(host.getInterfaceMode().ordinal() + 1) % modes.length]);
        broadcastChanges();
    }

    public void cycleExportMode() {
        if (isClientSide()) {
            sendClientAction("outputExport");
            return;
        }
        if (!validAction()) return;
        var modes = OutputInterfaceBlockEntity.ExportMode.values();
        host.setExportMode(modes[(host.getExportMode().ordinal() + 1) % modes.length]);
        broadcastChanges();
    }

    public void cycleIOSpeed() {
        if (isClientSide()) {
            sendClientAction("outputSpeed");
            return;
        }
        if (!validAction()) return;
        var modes = OutputInterfaceBlockEntity.IOSpeedMode.values();
        host.setIOSpeedMode(modes[(host.getIOSpeedMode().ordinal() + 1) % modes.length]);
        broadcastChanges();
    }

    public void cycleEnergyDirection() {
        if (isClientSide()) {
            sendClientAction("outputDirection");
            return;
        }
        if (!validAction()) return;
        Direction direction = host.getEnergyOutputDirection();
        // Cycles through none and the six directions: null becomes 0, and 5 becomes 6, which maps
        // back to null.
        int next = direction == null ? 0 : direction.get3DDataValue() + 1;
        host.setEnergyOutputDirection(next >= 6 ? null : Direction.from3DDataValue(next));
        broadcastChanges();
    }

    public void cycleFuzzyMode() {
        if (isClientSide()) {
            sendClientAction("outputFuzzy");
            return;
        }
        // Fuzzy mode only cycles while a fuzzy card is installed; otherwise the action does
        // nothing.
        if (!validAction() || !host.getUpgrades().isInstalled(AEItems.FUZZY_CARD)) return;
        IConfigManager manager = host.getOutputLogic().getConfigManager();
        var modes = FuzzyMode.values();
        manager.putSetting(Settings.FUZZY_MODE,
                modes[(((FuzzyMode) manager.getSetting(Settings.FUZZY_MODE)).ordinal() + 1) % modes.length]);
        broadcastChanges();
    }

    public void toggleUnlimited(Integer absoluteSlot) {
        // The client checks against its synced currentPage; the server repeats the check against
        // its own page.
        if (absoluteSlot == null || !OutputMenuRules.visibleSlot(absoluteSlot, currentPage)) return;
        if (isClientSide()) {
            sendClientAction("outputUnlimited", absoluteSlot);
            return;
        }
        // Unlimited can only be toggled on a slot with a configured key, and not while the targets
        // view is open.
        if (!validAction() || targetsView || host.getConfiguredKey(absoluteSlot) == null) return;
        host.setUnlimited(absoluteSlot, !host.isUnlimited(absoluteSlot));
        broadcastChanges();
    }

    // Slot and amount are sent together as "slot:amount".
    public void setAmount(int absoluteSlot, String raw) {
        sendClientAction("outputAmount", absoluteSlot + ":" + raw);
    }

    private void receiveAmount(String payload) {
        // Payloads longer than 23 characters are dropped before splitting.
        if (!validAction() || payload == null || payload.length() > 23 || targetsView) return;
        // The -1 limit keeps trailing empty fields, so "12:" gives two fields with an empty amount
        // instead of one field.
        String[] fields = payload.split(":", -1);
        if (fields.length != 2) return;
        try {
            int slot = Integer.parseInt(fields[0]);
            if (!OutputMenuRules.visibleSlot(slot, currentPage)) return;
            ConfigInventory config = host.getOutputLogic().getConfig();
            AEKey key = config.getKey(slot);
            if (key == null) return;
            // parseAmount is given the key's maximum amount; any result below 1 is treated as
            // rejected, and the stored amount stays unchanged.
            long amount = OutputMenuRules.parseAmount(fields[1], config.getMaxAmount(key));
            if (amount < 1) return;
            config.setStack(slot, new GenericStack(key, amount));
            broadcastChanges();
        } catch (NumberFormatException ignored) {
        }
    }

    public void toggleTargetsView() {
        if (isClientSide()) {
            sendClientAction("outputTargets");
            return;
        }
        if (!validAction()) return;
        targetsView = !targetsView;
        applyPageVisibility();
        broadcastChanges();
    }

    public void selectTargetSlot(Integer absoluteSlot) {
        if (absoluteSlot == null || absoluteSlot < 0 || absoluteSlot >= 36) return;
        if (isClientSide()) {
            sendClientAction("outputTargetSlot", absoluteSlot);
            return;
        }
        if (!validAction()) return;
        // Picking the already-selected slot keeps the current page; picking another starts its
        // list at page 0.
        if (selectedTargetSlot != absoluteSlot) {
            selectedTargetSlot = absoluteSlot;
            targetPage = 0;
        }
        broadcastChanges();
    }

    public void setTargetPage(Integer page) {
        // The client checks against targetPages() from the synced targetCount; refreshTargets
        // clamps the value again on the server.
        if (page == null || page < 0 || page >= targetPages()) return;
        if (isClientSide()) {
            sendClientAction("outputTargetPage", page);
            return;
        }
        if (!validAction() || !targetsView) return;
        targetPage = page;
        broadcastChanges();
    }

    public void removeTarget(String token) {
        if (isClientSide()) {
            sendClientAction("outputRemoveTarget", token);
            return;
        }
        // A token must be exactly 36 characters long before lookup.
        if (!validAction() || !holdsTargetTool() || !targetsView
                || token == null || token.length() != 36) return;
        // Refreshing first rebuilds the snapshot from the current connections, so a token from an
        // older page resolves to null instead of a different connection.
        refreshTargets();
        var connection = snapshot.resolve(selectedTargetSlot, token);
        // The source slot is compared again, so only a connection of the selected slot can be
        // removed.
        if (connection != null && connection.sourceSlot() == selectedTargetSlot) {
            host.removeConnection(connection);
        }
        broadcastChanges();
    }

    public void clearTargets(Integer visibleSlot) {
        // The argument must equal the selected slot; each side compares it with its own
        // selectedTargetSlot.
        if (visibleSlot == null || visibleSlot != selectedTargetSlot) return;
        if (isClientSide()) {
            sendClientAction("outputClearTargets", visibleSlot);
            return;
        }
        if (!validAction() || !holdsTargetTool() || !targetsView) return;
        host.clearConnections(visibleSlot);
        broadcastChanges();
    }

    /**
     * Filters the host's connections by the selected slot, clamps the page, and encodes one page
     * of rows for the client.
     */
    private void refreshTargets() {
        List<OutputConnection> selected = host.getConnections().stream()
                .filter(connection -> connection.sourceSlot() == selectedTargetSlot)
                .toList();
        targetCount = selected.size();
        // If the count falls from 11 to 4 while page 2 is shown, targetPages() becomes 1 and the
        // page is clamped to 0.
        targetPage = Math.clamp(targetPage, 0, targetPages() - 1);
        int start = targetPage * TARGET_ROWS;
        // Outside the targets view the page is empty, so the snapshot holds no tokens and
        // targetRows becomes "[]".
        var page = targetsView ? selected.subList(start, Math.min(start + TARGET_ROWS, selected.size()))
                : List.<OutputConnection>of();
        // The snapshot must be refreshed before token(row) is read, so each row's token belongs to
        // this page's connection.
        snapshot.refresh(selectedTargetSlot, page);
        var rows = new ArrayList<TargetRow>(page.size());
        for (int row = 0; row < page.size(); row++) {
            var connection = page.get(row);
            var pos = connection.pos();
            rows.add(new TargetRow(snapshot.token(row), connection.dimension().location().toString(),
                    pos.getX(), pos.getY(), pos.getZ(), connection.face().get3DDataValue()));
        }
        targetRows = JSON.toJson(rows);
    }

    public List<TargetRow> getTargetRows() {
        // Decodes only when the synced string has changed; otherwise the cached list is returned.
        if (!decodedRows.equals(targetRows)) {
            decodedRows = targetRows;
            cachedRows = List.of();
            // This field is an untrusted network payload; never let a malformed packet interrupt synchronization.
            if (targetRows.length() <= 4096) {
                try {
                    TargetRow[] rows = JSON.fromJson(targetRows, TargetRow[].class);
                    if (rows != null && rows.length <= TARGET_ROWS) cachedRows = List.of(rows);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return cachedRows;
    }

    // ---------------- AE2 client-to-server slot/proxy callbacks ----------------

    private boolean configurationSlot(int slot) {
        // Menu indices 0 to 35 are the filter slots added first in the constructor.
        return slot >= 0 && slot < 36;
    }

    private boolean proxySlot(int slot) {
        // Menu indices 36 to 71 are the storage proxies.
        return slot >= 36 && slot < 36 * 2;
    }

    /**
     * Uses slot % 36, so proxy 36 + n shares the visibility of filter slot n.
     */
    private boolean visiblePair(int slot) {
        return !targetsView && OutputMenuRules.visibleSlot(slot % 36, currentPage);
    }

    @Override
    public void clicked(int slotId, int button, ClickType action, Player player) {
        // Out-of-range ids are dropped, except -1 and -999, vanilla's id for a click outside the
        // window.
        if (slotId >= slots.size() || slotId < -1 && slotId != -999) return;
        // On the server, only the menu's owner can click, and only while validAction holds.
        if (isServerSide() && (player != getPlayer() || !validAction())) return;
        // Hidden slots ignore clicks on both client and server.
        if ((configurationSlot(slotId) || proxySlot(slotId)) && !visiblePair(slotId)) return;
        if (proxySlot(slotId)) {
            // Extraction runs only on the server. slotId - 36 turns the menu index into the
            // storage slot index.
            if (isServerSide()) extractItems(slotId - 36, button, action, player);
            // The proxy slot is a real container slot. Letting vanilla/AE2 mutate or place it creates duplicates.
            return;
        }
        super.clicked(slotId, button, action, player);
    }

    @Override
    public void setFilter(int slot, ItemStack stack) {
        // Filters can only be set on visible filter slots, and on the server only while the menu
        // is still valid.
        if (!configurationSlot(slot) || !visiblePair(slot) || isServerSide() && !validAction()) return;
        super.setFilter(slot, stack);
    }

    @Override
    public void doAction(ServerPlayer player, InventoryAction action, int slot, long id) {
        if (player != getPlayer() || !validAction()) return;
        if ((configurationSlot(slot) || proxySlot(slot)) && !visiblePair(slot)) return;
        if (proxySlot(slot)) {
            int sourceSlot = slot - 36;
            // A proxy with an empty or zero-amount stack has no key, so nothing happens.
            AEKey key = proxyKey(sourceSlot);
            if (key == null) return;
            switch (action) {
                // Filling a held container draws through extractConfigured for this slot and key,
                // as the player.
                case FILL_ITEM, FILL_ENTIRE_ITEM -> handleFillingHeldItem(
                        (requested, mode) -> host.getOutputLogic().extractConfigured(
                                sourceSlot, key, requested, mode, IActionSource.ofPlayer(player)),
                        key, action == InventoryAction.FILL_ENTIRE_ITEM);
                // A left click works like a vanilla pickup, a right click like a split, and a
                // shift-click like a quick move.
                case PICKUP_OR_SET_DOWN -> extractItems(sourceSlot, 0, ClickType.PICKUP, player);
                case SPLIT_OR_PLACE_SINGLE -> extractItems(sourceSlot, 1, ClickType.PICKUP, player);
                case SHIFT_CLICK -> extractItems(sourceSlot, 0, ClickType.QUICK_MOVE, player);
                case PICKUP_SINGLE -> extractItems(sourceSlot, 0, ClickType.THROW, player);
                default -> {
                }
            }
            return;
        }
        super.doAction(player, action, slot, id);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Proxies never take drags; filter slots take them only while visible.
        return !proxySlot(slot.index) && (!configurationSlot(slot.index) || visiblePair(slot.index))
                && super.canDragTo(slot);
    }

    @Override
    public void swapSlotContents(int slotA, int slotB) {
        // Swaps only between two slots of the same kind; proxies and hidden filter slots never
        // swap.
        if (slotA < 0 || slotB < 0 || slotA >= slots.size() || slotB >= slots.size()
                || configurationSlot(slotA) != configurationSlot(slotB) || proxySlot(slotA) || proxySlot(slotB)
                || configurationSlot(slotA) && !visiblePair(slotA)
                || configurationSlot(slotB) && !visiblePair(slotB)) return;
        if (isServerSide() && !validAction()) return;
        super.swapSlotContents(slotA, slotB);
    }

    @Override
    protected List<Slot> getQuickMoveDestinationSlots(ItemStack stack, boolean playerSide) {
        // Shift-clicking from the player side sends items only to the upgrade slots.
        return playerSide ? getSlots(SlotSemantics.UPGRADE) : super.getQuickMoveDestinationSlots(stack, false);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Rejects bad indices, a different player or an invalid menu before any quick move.
        if (slot < 0 || slot >= slots.size() || !validAction() || player != getPlayer()) return ItemStack.EMPTY;
        if (proxySlot(slot)) {
            // Quick-moving a proxy draws items into the player inventory and always returns empty,
            // so vanilla's quick-move loop ends.
            if (visiblePair(slot)) extractItems(slot - 36, 0, ClickType.QUICK_MOVE, player);
            return ItemStack.EMPTY;
        }
        if (configurationSlot(slot) && !visiblePair(slot)) return ItemStack.EMPTY;
        return super.quickMoveStack(player, slot);
    }

    private AEKey proxyKey(int sourceSlot) {
        GenericStack storedAmount =
                host.getOutputLogic().getStorage().getStack(sourceSlot);
        // A null stack or an amount of zero or less counts as empty.
        return storedAmount == null || storedAmount.amount() <= 0 ? null : storedAmount.what();
    }

    /**
     * Only item keys can be extracted here. A simulated extract first finds how many are
     * available, up to one stack.
     */
    private void extractItems(int sourceSlot, int button, ClickType action, Player player) {
        AEKey key = proxyKey(sourceSlot);
        if (!(key instanceof AEItemKey item)) return;
        OutputInterfaceLogic logic = host.getOutputLogic();
        IActionSource source = IActionSource.ofPlayer(player);
        long available = logic.extractConfigured(
                sourceSlot, key, item.getMaxStackSize(), Actionable.SIMULATE, source);
        if (action == ClickType.PICKUP) {
            ItemStack carriedStack = getCarried();
            // extractionLimit takes the cursor state, whether it holds the same item, the stack
            // size, what is available and whether this is a right click, and returns how many may
            // move onto the cursor.
            long allowed = OutputMenuRules.extractionLimit(
                    carriedStack.isEmpty(),
                    item.equals(AEItemKey.of(carriedStack)),
                    carriedStack.getCount(),
                    item.getMaxStackSize(),
                    available,
                    button == 1);
            // The real extract may return less than allowed; only the amount actually returned is
            // added to the cursor.
            long saved = logic.extractConfigured(sourceSlot, key, allowed, Actionable.MODULATE, source);
            if (saved > 0) {
                if (carriedStack.isEmpty()) setCarried(item.toStack((int) saved));
                else {
                    carriedStack.grow((int) saved);
                    setCarried(carriedStack);
                }
            }
        } else if (action == ClickType.QUICK_MOVE) {
            // Extraction is capped at free inventory space, so insertOrdinaryInventory rarely
            // needs to drop a remainder.
            int space = inventorySpace(item.toStack());
            long allowed = Math.min(available, space);
            long saved = logic.extractConfigured(sourceSlot, key, allowed, Actionable.MODULATE, source);
            if (saved > 0) insertOrdinaryInventory(item.toStack((int) saved));
        } else if (action == ClickType.THROW) {
            // Button 1 throws up to a full stack; any other button throws one item.
            long allowed = Math.min(available, button == 1 ? item.getMaxStackSize() : 1);
            long saved = logic.extractConfigured(sourceSlot, key, allowed, Actionable.MODULATE, source);
            if (saved > 0) player.drop(item.toStack((int) saved), true);
        } else if (action == ClickType.SWAP && button >= 0 && button < 9
                && player.getInventory().getItem(button).isEmpty()) {
            long saved = logic.extractConfigured(sourceSlot, key, available, Actionable.MODULATE, source);
            if (saved > 0) player.getInventory().setItem(button, item.toStack((int) saved));
        }
        // Broadcast after every path, so the proxy counts update even when nothing moved.
        broadcastChanges();
    }

    /**
     * Counts free room in the 36 main inventory slots. With a stack size of 64, two slots holding
     * 60 of the item and one empty slot give 4 + 4 + 64 = 72.
     */
    private int inventorySpace(ItemStack prototype) {
        int space = 0;
        Inventory inventory = getPlayerInventory();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, prototype)) {
                space += Math.max(0, Math.min(
                        inventory.getMaxStackSize(), prototype.getMaxStackSize()) - stack.getCount());
            }
        }
        return space;
    }

    private void insertOrdinaryInventory(ItemStack incoming) {
        Inventory inventory = getPlayerInventory();
        // The first pass tops up matching stacks and the second fills empty slots. Each slot takes
        // at most the smaller of the inventory limit and the item's stack size, minus what it
        // already holds.
        for (int pass = 0; pass < 2 && !incoming.isEmpty(); pass++) {
            for (int slot = 0; slot < 36 && !incoming.isEmpty(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (pass == 0 && (stack.isEmpty()
                        || !ItemStack.isSameItemSameComponents(stack, incoming))) continue;
                if (pass == 1 && !stack.isEmpty()) continue;
                int capacity = Math.max(0, Math.min(inventory.getMaxStackSize(),
                        incoming.getMaxStackSize()) - stack.getCount());
                int moved = Math.min(capacity, incoming.getCount());
                if (moved == 0) continue;
                // An empty slot gets a new copy with the moved count; a matching stack is grown in
                // place.
                if (stack.isEmpty()) inventory.setItem(slot, incoming.copyWithCount(moved));
                else stack.grow(moved);
                incoming.shrink(moved);
                inventory.setChanged();
            }
        }
        // Whatever does not fit is dropped at the player.
        if (!incoming.isEmpty()) getPlayer().drop(incoming, false);
    }

    @Override
    public void broadcastChanges() {
        // Host state is copied into the synced fields on the server only; the client keeps the
        // values it receives.
        if (isServerSide()) {
            interfaceMode = host.getInterfaceMode().ordinal();
            exportMode = host.getExportMode().ordinal();
            ioSpeedMode = host.getIOSpeedMode().ordinal();
            frequency = host.getFrequencyId();
            Direction energyDirection = host.getEnergyOutputDirection();
            energyDirOrdinal = energyDirection == null ? -1 : energyDirection.get3DDataValue();
            fuzzyMode = host.getOutputLogic().getConfigManager().getSetting(Settings.FUZZY_MODE);
            fuzzyInstalled = host.getUpgrades().isInstalled(AEItems.FUZZY_CARD);
            targetToolHeld = holdsTargetTool();
            long bits = 0;
            // Packs the host's unlimited flags into one long, one bit per slot.
            for (int slot = 0; slot < 36; slot++) {
                if (host.isUnlimited(slot)) bits |= 1L << slot;
            }
            unlimitedBits = bits;
            // Storage and target rows are refreshed before super.broadcastChanges, so the values
            // sent include this tick's changes.
            host.getOutputLogic().refreshStorage();
            refreshTargets();
        }
        // Runs on both sides so slot activity follows the latest page and view values.
        applyPageVisibility();
        super.broadcastChanges();
    }
}
