/*
 * Exposes configured keys from the grid's ME storage as a read-only, extract-only 36-slot
 * inventory. The config inventory holds, per slot, the key to expose and an amount cap. The
 * storage proxy keeps no contents of its own: each read simulates an extraction from the network
 * up to that cap, and each real extraction pulls from the network and charges power. With the
 * fuzzy card, fuzzy variants of a configured key can stand in for it. With the crafting card,
 * tickCrafting requests jobs for missing amounts. The networkOperation flag stops re-entrant
 * network calls, and suppressUnlimitedCancel keeps config writes from clearing the owner's
 * unlimited flags.
 */
package dev.miveza.output;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.config.Settings;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyTypes;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.UpgradeInventories;
import appeng.api.util.IConfigManager;
import appeng.core.definitions.AEItems;
import appeng.helpers.MultiCraftingTracker;
import appeng.helpers.externalstorage.GenericStackInv;
import appeng.util.ConfigInventory;
import appeng.util.ConfigManager;
import appeng.util.ConfigMenuInventory;

import com.google.common.collect.ImmutableSet;
import com.moakiee.ae2lt.logic.energy.PowerCostUtil;

import java.util.LinkedHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class OutputInterfaceLogic implements ICraftingRequester {
    private final OutputInterfaceBlockEntity owner;
    private final ConfigInventory config;
    private final GenericStackInv storage;
    private final IUpgradeInventory upgrades;
    private final ConfigManager configManager;
    private final MultiCraftingTracker crafting;
    /**
     * Set for the duration of any network read, extract or insert; each network entry point
     * returns nothing while it is set, so a call that reaches this logic again through the network
     * cannot recurse.
     */
    private boolean networkOperation;
    /**
     * While true, OutputConfig.setStack leaves the owner's unlimited flag alone; otherwise every
     * accepted config write clears it for that slot.
     */
    private boolean suppressUnlimitedCancel;

    public OutputInterfaceLogic(OutputInterfaceBlockEntity owner) {
        this.owner = owner;
        this.config = new OutputConfig();
        this.storage = new OutputProxy();
        // Registered capacities are applied first and then raised to Long.MAX_VALUE for every key
        // type, so neither configured amounts nor reported stacks are clipped.
        config.useRegisteredCapacities();
        storage.useRegisteredCapacities();
        for (var type : AEKeyTypes.getAll()) {
            config.setCapacity(type, Long.MAX_VALUE);
            storage.setCapacity(type, Long.MAX_VALUE);
        }
        this.upgrades = UpgradeInventories.forMachine(OutputContent.ITEM.get(), 4, owner::configurationChanged);
        this.configManager = new ConfigManager(owner::configurationChanged);
        this.configManager.registerSetting(Settings.FUZZY_MODE, FuzzyMode.IGNORE_ALL);
        // Tracks crafting jobs with one slot per config slot, and tickCrafting uses the config
        // slot index as the tracker slot.
        this.crafting = new MultiCraftingTracker(this, 36);
        owner.getMainNode().addService(ICraftingRequester.class, this);
    }

    public ConfigInventory getConfig() { return config; }
    public GenericStackInv getStorage() { return storage; }
    public IUpgradeInventory getUpgrades() { return upgrades; }
    public IConfigManager getConfigManager() { return configManager; }

    /**
     * getStack on the proxy recomputes each slot from the network and stores it in the stacks
     * array, so calling it for every slot refreshes the cached view; the returned values are not
     * needed.
     */
    public void refreshStorage() { for (int i = 0; i < storage.size(); i++) storage.getStack(i); }
    public void setConfigStackSuppressed(int slot, @Nullable GenericStack stack) {
        suppressUnlimitedCancel = true;
        try { config.setStack(slot, stack); } finally { suppressUnlimitedCancel = false; }
    }

    /**
     * Returns 0 for an out-of-range or empty slot and Long.MAX_VALUE for an unlimited slot;
     * otherwise the configured amount, floored at 0, e.g. 64 configured gives a cap of 64.
     */
    public long capForSlot(int slot) {
        if (slot < 0 || slot >= config.size() || config.getKey(slot) == null) return 0L;
        return owner.isUnlimited(slot) ? Long.MAX_VALUE : Math.max(0L, config.getAmount(slot));
    }

    /**
     * Null on either side never matches; otherwise exact equality, or, with a fuzzy card installed
     * and a key that supports fuzzy range search, fuzzyEquals under the current FUZZY_MODE.
     */
    private boolean matches(int slot, AEKey key) {
        AEKey configured = config.getKey(slot);
        return configured != null && key != null && (configured.equals(key)
                || upgrades.isInstalled(AEItems.FUZZY_CARD)
                && configured.supportsFuzzyRangeSearch()
                && configured.fuzzyEquals(key, configManager.getSetting(Settings.FUZZY_MODE)));
    }

    /**
     * Null when there is no grid or the node is inactive, so callers report 0 instead of touching
     * storage.
     */
    private @Nullable MEStorage network() {
        var grid = owner.getMainNode().getGrid();
        return grid == null || !owner.getMainNode().isActive()
                ? null
                : grid.getStorageService().getInventory();
    }

    /**
     * Reads the grid's cached inventory without checking whether the node is active, and returns
     * an empty counter when there is no grid or a network operation is already running.
     */
    private KeyCounter networkCandidates() {
        var grid = owner.getMainNode().getGrid();
        if (grid == null || networkOperation) return new KeyCounter();
        networkOperation = true;
        try {
            return grid.getStorageService().getCachedInventory();
        } finally {
            networkOperation = false;
        }
    }
    public long extractConfigured(int slot, AEKey key, long amount, Actionable mode) {
        return extractConfigured(slot, key, amount, mode, IActionSource.ofMachine(owner));
    }

    /**
     * The request is clipped to the slot cap, and the key must match the slot exactly or fuzzily.
     * For example, asking for 100 from a slot capped at 64 extracts at most 64, and power is
     * charged.
     */
    public long extractConfigured(int slot, AEKey key, long amount, Actionable mode, IActionSource source) {
        if (slot < 0 || slot >= config.size() || !matches(slot, key)) return 0L;
        return extractNetwork(key, Math.min(amount, capForSlot(slot)), mode, source, true);
    }

    /**
     * When pay is false no power is checked or consumed; the display paths use this for their
     * simulated reads.
     */
    long extractNetwork(AEKey key, long amount, Actionable mode, IActionSource source, boolean pay) {
        var network = network();
        return network == null ? 0L : extractFromNetwork(owner.getMainNode().getGrid(), network, key, amount, mode, source, pay);
    }

    long extractFromNetwork(IGrid grid, MEStorage network, AEKey key, long amount, Actionable mode,
                            IActionSource source, boolean pay) {
        if (networkOperation || key == null || amount <= 0L || network == null) return 0L;
        networkOperation = true;
        try {
            // When paying, the amount is first reduced through PowerCostUtil.maxAffordable, so the
            // extraction is sized to what the grid can pay for.
            long spend = pay ? PowerCostUtil.maxAffordable(grid, key, amount) : amount;
            long done = OutputTransferLedger.bounded(network.extract(key, spend, mode, source), spend);
            // Power is consumed only on MODULATE and only for the amount actually extracted, so
            // simulations and empty results cost nothing.
            if (pay && mode == Actionable.MODULATE && done > 0L) {
                PowerCostUtil.consume(grid, key, done);
            }
            return done;
        } finally {
            networkOperation = false;
        }
    }

    long refundNetwork(AEKey key, long amount) {
        var network = network();
        return network == null ? 0L : refundIntoNetwork(network, key, amount);
    }

    /**
     * Inserts back into the network as this machine with MODULATE and returns the inserted amount,
     * or 0 while another network operation is running.
     */
    long refundIntoNetwork(MEStorage network, AEKey key, long amount) {
        if (networkOperation || key == null || amount <= 0L || network == null) return 0L;
        networkOperation = true;
        try {
            return OutputTransferLedger.bounded(
                    network.insert(key, amount, Actionable.MODULATE, IActionSource.ofMachine(owner)),
                    amount);
        } finally {
            networkOperation = false;
        }
    }

    /**
     * Runs only with a crafting card, a grid and an active node. For each configured key that is
     * not an energy key, the amount the network lacks is computed and passed to the tracker.
     */
    public void tickCrafting() {
        if (!upgrades.isInstalled(AEItems.CRAFTING_CARD) || owner.getMainNode().getGrid() == null || !owner.getMainNode().isActive()) return;
        var grid = owner.getMainNode().getGrid();
        for (int slot = 0; slot < config.size(); slot++) {
            AEKey key = config.getKey(slot);
            if (key == null || owner.isEnergyKey(key)) continue;
            // An unlimited slot aims for 1024 bytes' worth of the key rather than Long.MAX_VALUE.
            // A slot capped at 64 whose key the network holds 40 of yields a missing amount of 24.
            long desired = owner.isUnlimited(slot) ? 1024L * key.getAmountPerByte() : capForSlot(slot);
            long available = grid.getStorageService().getCachedInventory().get(key);
            long missing = Math.max(0L, desired - available);
            if (missing > 0L) {
                crafting.handleCrafting(slot, key, missing, owner.getLevel(), grid.getCraftingService(), IActionSource.ofMachine(owner));
            }
        }
    }

    @Override public IGridNode getActionableNode() { return owner.getActionableNode(); }
    @Override public ImmutableSet<ICraftingLink> getRequestedJobs() { return crafting.getRequestedJobs(); }
    /**
     * Only links this tracker requested are accepted. Crafted results go into the network, not
     * into local slots, and 0 is returned when the node is inactive or during a network operation.
     */
    @Override public long insertCraftedItems(ICraftingLink link, AEKey key, long amount, Actionable mode) {
        if (!getRequestedJobs().contains(link) || networkOperation) return 0L;
        var network = network();
        if (network == null) return 0L;
        networkOperation = true;
        try { return network.insert(key, amount, mode, IActionSource.ofMachine(owner)); }
        finally { networkOperation = false; }
    }
    @Override public void jobStateChange(ICraftingLink link) { crafting.jobStateChange(link); owner.changed(); }

    /**
     * save and load use the same tag keys in the same order: config and fuzzy setting, then
     * upgrades under OutputUpgrades, then crafting jobs.
     */
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        saveConfiguration(tag, registries);
        upgrades.writeToNBT(tag, "OutputUpgrades", registries);
        crafting.writeToNBT(tag);
    }
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        loadConfiguration(tag, registries);
        upgrades.readFromNBT(tag, "OutputUpgrades", registries);
        crafting.readFromNBT(tag);
    }

    public void saveConfiguration(CompoundTag tag, HolderLookup.Provider registries) {
        config.writeToChildTag(tag, "OutputConfig", registries);
        configManager.writeToNBT(tag, registries);
    }

    public void loadConfiguration(CompoundTag tag, HolderLookup.Provider registries) {
        // Suppression keeps loaded stacks from clearing the owner's unlimited flags, and slots
        // that load with an energy key are emptied afterwards.
        suppressUnlimitedCancel = true;
        try {
            config.readFromChildTag(tag, "OutputConfig", registries);
            for (int slot = 0; slot < config.size(); ++slot) {
                if (owner.isEnergyKey(config.getKey(slot))) config.setStack(slot, null);
            }
        } finally {
            suppressUnlimitedCancel = false;
        }
        // Read after the finally block, so settings load whether or not any config slot was
        // cleared.
        configManager.readFromNBT(tag, registries);
    }

    /**
     * A config inventory of 36 CONFIG_STACKS slots over every key type, with no per-key maximum.
     */
    private final class OutputConfig extends ConfigInventory {
        OutputConfig() { super(appeng.api.stacks.AEKeyTypes.getAll(), null, GenericStackInv.Mode.CONFIG_STACKS,
                36, owner::configurationChanged, false); }
        @Override public long getMaxAmount(AEKey key) { return Long.MAX_VALUE; }
        @Override public void setStack(int slot, @Nullable GenericStack stack) {
            if (slot < 0 || slot >= size()) return;
            // Negative amounts, unsupported key types and energy keys are ignored without error; a
            // null stack, which clears the slot, always passes this check.
            if (stack != null && (stack.amount() < 0L || !isSupportedType(stack.what()) || owner.isEnergyKey(stack.what()))) return;
            super.setStack(slot, stack);
            if (!suppressUnlimitedCancel) owner.setUnlimited(slot, false);
        }
    }

    /**
     * Backs the storage view: inserts are always refused, and contents are computed from the
     * network per slot.
     */
    private final class OutputProxy extends GenericStackInv {
        OutputProxy() { super(appeng.api.stacks.AEKeyTypes.getAll(), null, GenericStackInv.Mode.STORAGE, 36); }
        @Override public boolean canInsert() { return false; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean isAllowedIn(int slot, AEKey what) { return false; }
        @Override public long getMaxAmount(AEKey key) { return Long.MAX_VALUE; }
        @Override public long insert(int slot, AEKey what, long amount, Actionable mode) { return 0L; }
        @Override public long insert(AEKey what, long amount, Actionable mode, IActionSource source) { return 0L; }

        @Override
        public @Nullable GenericStack getStack(int slot) {
            // The client has no network access, so it returns the synced stacks array as stored.
            if (owner.getLevel() != null && owner.getLevel().isClientSide) return super.getStack(slot);
            AEKey key = config.getKey(slot);
            // Simulated with pay false, so showing a slot never costs power.
            long amount = key == null ? 0L : extractNetwork(
                    key, capForSlot(slot), Actionable.SIMULATE,
                    IActionSource.ofMachine(owner), false);
            // The fuzzy fallback runs only when the exact key yields nothing. The first candidate,
            // in findFuzzy order, with a positive simulated amount replaces the key in the
            // displayed stack.
            if (amount <= 0L && key != null && upgrades.isInstalled(AEItems.FUZZY_CARD)
                    && key.supportsFuzzyRangeSearch() && !networkOperation) {
                for (var entry : networkCandidates().findFuzzy(key, configManager.getSetting(Settings.FUZZY_MODE))) {
                    long simulated = extractNetwork(
                            entry.getKey(), capForSlot(slot), Actionable.SIMULATE,
                            IActionSource.ofMachine(owner), false);
                    if (simulated > 0L) {
                        key = entry.getKey();
                        amount = simulated;
                        break;
                    }
                }
            }
            // The computed stack is stored in the stacks array so the next read of that array,
            // such as the client sync, sees it.
            stacks[slot] = amount > 0L ? new GenericStack(key, amount) : null;
            return stacks[slot];
        }
        /**
         * Both accessors go through getStack, so each call queries the network again.
         */
        @Override public @Nullable AEKey getKey(int slot) { var stack = getStack(slot); return stack == null ? null : stack.what(); }
        @Override public long getAmount(int slot) { var stack = getStack(slot); return stack == null ? 0L : stack.amount(); }

        @Override public long extract(int slot, AEKey what, long amount, Actionable mode) { return extractConfigured(slot, what, amount, mode); }
        /**
         * Extracts through the network against the combined cap of every slot matching the key.
         */
        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (networkOperation) return 0L;
            long limit = 0L;
            for (int slot = 0; slot < size(); slot++) if (matches(slot, what)) {
                long cap = capForSlot(slot);
                // The cap sum saturates at Long.MAX_VALUE: two matching slots capped at 64 and 32
                // allow 96, and any unlimited slot allows everything.
                limit = limit > Long.MAX_VALUE - cap ? Long.MAX_VALUE : limit + cap;
            }
            return extractNetwork(what, Math.min(amount, limit), mode, source, true);
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            // Report nothing while a network operation is already running, to avoid re-entrant reads.
            if (networkOperation) return;
            // Aggregate duplicate configured keys first, so several slots holding
            // the same key don't report the same network stack several times.
            var caps = new LinkedHashMap<AEKey, Long>();
            for (int slot = 0; slot < size(); slot++) {
                var key = config.getKey(slot);
                if (key == null) continue;
                caps.merge(key, capForSlot(slot), (left, right) ->
                        left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right);
            }
            // Collects each configured key plus its fuzzy variants from the cached inventory; a
            // variant reached from several keys gets their caps summed, with the same saturation.
            var variants = new LinkedHashMap<AEKey, Long>();
            var cached = networkCandidates();
            for (var entry : caps.entrySet()) {
                var key = entry.getKey();
                long cap = entry.getValue();
                variants.merge(key, cap, (left, right) ->
                        left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right);
                if (upgrades.isInstalled(AEItems.FUZZY_CARD) && key.supportsFuzzyRangeSearch()) {
                    for (var fuzzy : cached.findFuzzy(key, configManager.getSetting(Settings.FUZZY_MODE))) {
                        if (!fuzzy.getKey().equals(key)) {
                            variants.merge(fuzzy.getKey(), cap, (left, right) ->
                                    left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right);
                        }
                    }
                }
            }
            // Each variant is simulated without charging power, and only keys with a positive
            // amount are reported.
            variants.forEach((key, cap) -> {
                long available = extractNetwork(key, cap, Actionable.SIMULATE,
                        IActionSource.ofMachine(owner), false);
                if (available > 0L) out.add(key, available);
            });
        }

        @Override
        public ConfigMenuInventory createMenuWrapper() {
            // The menu wrapper refuses inserts and turns item pulls from a slot into network
            // extractions for that slot.
            return new ConfigMenuInventory(this) {
                @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
                @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
                @Override public void setItemDirect(int slot, ItemStack stack) {
                    // Only the client applies direct writes, which arrive as sync data; the server
                    // ignores them.
                    if (owner.getLevel() != null && owner.getLevel().isClientSide) super.setItemDirect(slot, stack);
                }
                @Override
                public ItemStack extractItem(int slot, int amount, boolean simulate) {
                    // Uses the displayed key, which may be a fuzzy variant; extractConfigured
                    // still requires it to match the slot, and a non-simulated pull charges power.
                    var visible = OutputProxy.this.getStack(slot);
                    var key = visible == null ? null : visible.what();
                    if (key instanceof AEItemKey item) {
                        return item.toStack((int) extractConfigured(
                                slot, key, amount, simulate ? Actionable.SIMULATE : Actionable.MODULATE));
                    }
                    return ItemStack.EMPTY;
                }
            };
        }
    }
}
