/*
 * Block entity for one machine of a multiblock laser system: a receiver, a deflector, a core or
 * another kind. The kind is read from its block and decides which capacities, sides, grid exposure
 * and structure template apply. On the server, each tick refreshes the frequency binding,
 * revalidates the surrounding template and refreshes the AE grid bridge. Only once the structure
 * is formed does it charge, convert fuel and export (receivers), step the beam network and expire
 * the beam. Cores turn incoming beam power into particles through acceptCore, and receivers store
 * particles through acceptParticles, exploding on overflow or when broken while charged.
 * Persistent state lives in a nested "LaserMachine" tag written by saveMachine and read by
 * loadMachine, while clients get a separate ordered byte stream that fills the visual-only fields.
 */
package dev.miveza.laser;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.security.IActionHost;
import appeng.api.orientation.BlockOrientation;
import appeng.api.util.AECableType;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;

import dev.miveza.api.LaserEvents;
import dev.miveza.compat.AppliedFluxRefunds;
import dev.miveza.compat.FrequencyBindingLifecycle;
import dev.miveza.config.MachineSettings;
import dev.miveza.core.CoreCollapseCycle;
import dev.miveza.core.LaserMath;
import dev.miveza.core.LongEnergyBuffer;
import dev.miveza.core.ParticleBuffer;
import dev.miveza.workstation.WorkstationStructureIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class LaserMachineBlockEntity extends AENetworkedBlockEntity implements IActionHost, FrequencyBindingHost {
    /**
     * Default receiver FE capacity, used by loadMachine when a tag carries no saved capacity;
     * HARD_FE_CAPACITY is twice this and caps every energy buffer.
     */
    public static final long RECEIVER_FE_CAPACITY = 1_024_000_000_000_000_000L;
    public static final long HARD_FE_CAPACITY = RECEIVER_FE_CAPACITY * 2L;
    /**
     * Upper bound for any particle buffer capacity, whether configured, loaded from a tag or
     * received from the server.
     */
    public static final long HARD_PARTICLE_CAPACITY = 2_000_000_000L;
    /**
     * Fallback energy capacity for non-receiver machines when a loaded tag has no EnergyCapacity
     * entry.
     */
    public static final long MACHINE_FE_CAPACITY = 1_000_000_000L;
    /**
     * Fallback particle capacity when a loaded tag has no ParticleCapacity entry.
     */
    public static final long PARTICLE_CAPACITY = 125_000L;
    /**
     * The three values sideMode returns and setSideMode accepts; any other mode is ignored by
     * setSideMode.
     */
    public static final int SIDE_OFF = 0;
    public static final int SIDE_INPUT = 1;
    public static final int SIDE_OUTPUT = 2;

    /**
     * Bits 2 to 5 of a six-bit side mask, which are the get3DDataValue indices of the four
     * horizontal directions, so vertical sides are excluded for older deflector shapes.
     */
    private static final int HORIZONTAL_MASK = 0b111100;
    /**
     * Registry key of the block that may replace exactly one frame block on the upstream half of a
     * structure.
     */
    private static final ResourceLocation OVERLOADED_INTERFACE =
            ResourceLocation.parse("ae2lt:overloaded_interface");

    /**
     * Random per instance until loadMachine replaces it with a saved identity.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * Server-side result of the last successful template check; null whenever the machine is not
     * formed.
     */
    private LaserStructure structure;
    /**
     * One member position per chunk the structure spans, so loaded() can test chunk presence
     * without checking every member.
     */
    private List<BlockPos> structureChunkSamples = List.of();
    /**
     * Starts true so the first checkStructure call after placement or load actually validates.
     */
    private boolean structureDirty = true;
    /**
     * Remembers an earlier formation across an "unloaded" failure and is saved as HadStructure, so
     * a later break still counts as breaking a formed machine.
     */
    private boolean wasFormed;
    private boolean visualFormed;
    private boolean visualNetworkActive;
    /**
     * One-way latch: once set, the machine stops receiving FE, paying costs or accepting beams and
     * particles.
     */
    private boolean explosionTriggered;
    /**
     * Receiver-only flag: while set, template failures report "receiver_rebuild_required" and
     * never trigger the charged-break explosion.
     */
    private boolean receiverRebuildPending;
    private boolean receiverPedestalLayout = true;
    private boolean deflectorLegacyLayout;
    private int deflectorShapeVersion = 2;
    /**
     * Deflector side bits configured as inputs; kept disjoint from outputMask by every setter and
     * loader.
     */
    private int opticalInputMask;
    /**
     * Private key identifying this entity to ReceiverShellVisuals when publishing and removing
     * shell visuals.
     */
    private final Object receiverVisualToken = new Object();
    private BlockPos visualCenter;
    private Direction visualFacing;
    /**
     * Extreme lightning drawn from the grid for a failed payment that the grid would not take
     * back; tick retries returning it.
     */
    private long refundExtreme;
    private long networkFeCredit;
    /**
     * Key under which AppliedFluxRefunds holds FE refunds for this machine; it is written to the
     * dismantled item and adopted again on placement.
     */
    private UUID networkFeRefundIdentity = UUID.randomUUID();
    private final LongEnergyBuffer energy;
    private final LaserGridBridge bridge = new LaserGridBridge(this);
    private final FrequencyBindingAccess frequency =
            FrequencyApi.createBinding(this);
    private final LaserLightManager lights = new LaserLightManager(this);
    /**
     * Binding handed out for cores: every call is a no-op except save and load, which delegate to
     * the real binding so frequency data in the tag is kept unchanged.
     */
    private final FrequencyBindingAccess coreBinding = new FrequencyBindingAccess() {
        @Override public int getFrequencyId() { return -1; }
        @Override public void setFrequency(int ignored) {}
        @Override public void clearFrequency() {}
        @Override public boolean isConnected() { return false; }
        @Override public void serverTick() {}
        @Override public void onReady() {}
        @Override public void setRemoved() {}
        @Override public void clearRemoved() {}
        @Override public void onMainNodeStateChanged(IGridNodeListener.State reason) {}
        @Override public void save(CompoundTag tag) { frequency.save(tag); }
        @Override public void load(CompoundTag tag) { frequency.load(tag); }
        @Override public int getGridUsedChannels() { return 0; }
        @Override public int getGridMaxChannels() { return 0; }
    };
    /**
     * Set during chunk unload so the following setRemoved does not tear down the frequency
     * binding; reset by onLoad and clearRemoved.
     */
    private boolean frequencyUnloading;

    /**
     * Fractional AE conversion leftovers in [0, 1); fraction() forces any other loaded value to
     * zero.
     */
    double aeInputFraction;
    double aeOutputFraction;
    boolean enabled = true;
    /**
     * Raw stored boost; boost() snaps it to the configured range and step on the server.
     */
    long boost = 100_000L;
    long extremeLightning;
    long coreRemainder;
    /**
     * Game tick after which the beam counts as inactive; zero means no beam.
     */
    long activeUntil;
    long lastPower;
    private final CoreCollapseCycle collapse = new CoreCollapseCycle();
    /**
     * Six-bit side mask indexed by get3DDataValue; deflectors start with no outputs.
     */
    int outputMask = 0b111111;
    int fuelRemaining;
    int particleRemaining;
    long fuelProcessingCredit;
    boolean conversionInProgress;
    String activeFuel = "";
    String status = "no_structure";
    Direction particleDirection = Direction.SOUTH;
    List<LaserSegment> segments = new ArrayList<>();
    final ParticleBuffer particles =
            new ParticleBuffer(MachineSettings.longValue(MachineSettings.RECEIVER_PARTICLE_CAPACITY), HARD_PARTICLE_CAPACITY);

    /**
     * Core threshold received from the server, so the client can show it without reading server
     * configuration.
     */
    private long visualCoreThreshold = 1_000_000_000L;

    /**
     * Four fuel slots that only a receiver accepts, and only for stacks ParticleFuelData
     * recognises; extraction always yields nothing, and getStackInSlot hands out copies, so
     * outside callers cannot drain or mutate the fuel.
     */
    private final ItemStackHandler fuelInput = new ItemStackHandler(4) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return kind() == LaserKind.RECEIVER && ParticleFuelData.match(stack).isPresent();
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return super.getStackInSlot(slot).copy();
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Persists every slot change so inserted fuel is saved.
            saveChanges();
        }
    };

    /**
     * Insert-only view for automation: reads and inserts go to fuelInput, and extraction returns
     * an empty stack.
     */
    private final IItemHandler automation = new IItemHandler() {
        @Override public int getSlots() { return fuelInput.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return fuelInput.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return fuelInput.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return fuelInput.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return fuelInput.isItemValid(slot, stack); }
    };

    /**
     * Forge energy view of the long buffer: non-receiver, non-core machines accept FE, and formed
     * receivers give it out.
     */
    private final IEnergyStorage feCapability = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            if (amount <= 0 || !canReceive()) return 0;
            int received = (int) energy.insert(amount, simulate);
            // Only a real, non-zero transfer marks the entity for saving; simulations leave it
            // untouched.
            if (received > 0 && !simulate) saveChanges();
            return received;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            if (amount <= 0 || !canExtract()) return 0;
            // While an AE output fraction is pending, one FE is held back; with 10 FE stored and a
            // fraction of 0.3, at most 9 can be extracted.
            long available = Math.max(0L, energy.stored() - (aeOutputFraction > 0.0 ? 1L : 0L));
            int extracted = (int) energy.extract(Math.min(amount, available), simulate);
            if (extracted > 0 && !simulate) saveChanges();
            return extracted;
        }

        // The long buffer can exceed an int, so stored and capacity values are reported clamped to
        // Integer.MAX_VALUE.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energy.stored()); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energy.capacity()); }
        @Override public boolean canExtract() { return kind() == LaserKind.RECEIVER && formed() && !explosionTriggered; }
        @Override
        public boolean canReceive() {
            // Accepts FE only on the server, while this exact entity still sits at its position in
            // a loaded chunk and has not exploded or been removed.
            return kind() != LaserKind.RECEIVER && kind() != LaserKind.CORE && !explosionTriggered && !isRemoved()
                    && level instanceof ServerLevel
                    && level.hasChunkAt(worldPosition)
                    && level.getBlockEntity(worldPosition) == LaserMachineBlockEntity.this;
        }
    };

    /**
     * Builds the energy buffer from configured capacity, turns deflector outputs off and points
     * particles forward. The grid node requires a channel and draws 2 AE idle, except a core,
     * which draws nothing and exposes no sides.
     */
    public LaserMachineBlockEntity(BlockPos pos, BlockState state) {
        super(LaserContent.MACHINE_ENTITY.get(), pos, state);
        energy = new LongEnergyBuffer(configuredEnergyCapacity(), HARD_FE_CAPACITY);
        if (kind() == LaserKind.DEFLECTOR) {
            outputMask = 0;
        }
        particleDirection = forward();
        getMainNode().setFlags(GridFlags.REQUIRE_CHANNEL)
                .setIdlePowerUsage(kind() == LaserKind.CORE ? 0.0 : 2.0)
                .setVisualRepresentation(state.getBlock().asItem());
        if (kind() == LaserKind.CORE) getMainNode().setExposedOnSides(Set.of());
    }

    public LaserKind kind() {
        // Assumes the block is a LaserMachineBlock; the cast fails for any other block.
        return ((LaserMachineBlock) getBlockState().getBlock()).kind();
    }

    public Direction forward() {
        // The machine's working direction is the opposite of the block's FACING property.
        return getBlockState().getValue(LaserMachineBlock.FACING).getOpposite();
    }

    public BlockPos center() {
        // Clients prefer the synced center; the server uses the formed structure's center, or else
        // computes it from geometry with the current facing and layout flags.
        if (level != null && level.isClientSide && visualCenter != null) return visualCenter;
        return structure == null
                ? worldPosition.offset(LaserStructureGeometry.centerOffset(kind(), forward().getOpposite(),
                receiverPedestalLayout(), deflectorLegacyLayout(), deflectorShapeVersion()))
                : structure.center();
    }

    public boolean receiverPedestalLayout() {
        return kind() == LaserKind.RECEIVER && receiverPedestalLayout;
    }

    public boolean deflectorLegacyLayout() {
        return kind() == LaserKind.DEFLECTOR && deflectorLegacyLayout;
    }

    public int deflectorShapeVersion() {
        return kind() == LaserKind.DEFLECTOR ? deflectorShapeVersion : 0;
    }

    /** Only the current deflector geometry may use the vertical sides. */
    public boolean supportsOpticalSide(Direction side) {
        // Shape version 2 and later allow all six sides; older deflectors and every other kind
        // (version 0) allow horizontal sides only.
        return side != null && (deflectorShapeVersion() >= 2 || side.getAxis() != Direction.Axis.Y);
    }

    private int opticalMask() {
        // Returns all six side bits for current deflectors, and HORIZONTAL_MASK otherwise.
        return deflectorShapeVersion() >= 2 ? 0b111111 : HORIZONTAL_MASK;
    }

    public Map<BlockPos, LaserStructureGeometry.Part> structureTemplate() {
        // Clients build the template from the synced facing, because their block state may lag
        // behind the server.
        Direction facing = level != null && level.isClientSide
                ? receiverVisualFacing()
                : getBlockState().getValue(LaserMachineBlock.FACING);
        var canonical = LaserStructureGeometry.template(
                kind(), facing, receiverPedestalLayout(), deflectorLegacyLayout(), deflectorShapeVersion());
        // Receivers pass the canonical template through ReceiverOpticalPorts, which may adjust
        // port positions for this entity.
        return kind() == LaserKind.RECEIVER ? ReceiverOpticalPorts.resolve(this, canonical) : canonical;
    }

    public boolean acceptsParticleInput(BlockPos port, Direction incoming) {
        return ReceiverOpticalPorts.accepts(this, port, incoming);
    }

    public long networkFeCredit() {
        return networkFeCredit;
    }

    public void setNetworkFeCredit(long value) {
        // Negative values are stored as zero.
        networkFeCredit = Math.max(0L, value);
        saveChanges();
    }

    /** Adds any FE refund stored under this machine's refund identity to its credit. */
    void claimNetworkFeRefund() {
        if (isRemoved()) return;
        long restored = AppliedFluxRefunds.claim(level, networkFeRefundIdentity);
        // addExact throws ArithmeticException instead of wrapping when the credit would pass
        // Long.MAX_VALUE.
        if (restored > 0L) setNetworkFeCredit(Math.addExact(networkFeCredit, restored));
    }

    /** Keeps the amount as credit, or deposits it for a later claim once the machine is removed. */
    void retainNetworkFeRefund(long amount) {
        if (amount <= 0L) return;
        // A removed entity can no longer hold credit, so the amount is deposited under the refund
        // identity for a later claim.
        if (isRemoved()) AppliedFluxRefunds.deposit(level, networkFeRefundIdentity, amount);
        else setNetworkFeCredit(Math.addExact(networkFeCredit, amount));
    }

    public Direction receiverVisualFacing() {
        return visualFacing == null ? getBlockState().getValue(LaserMachineBlock.FACING) : visualFacing;
    }

    public boolean receiverSkinVisible() {
        return ReceiverShellVisuals.visible(this, receiverVisualToken);
    }

    public void publishReceiverVisuals() {
        ReceiverShellVisuals.publish(this, receiverVisualToken);
    }

    public UUID identity() { return identity; }
    public LaserStructure structure() { return structure; }
    /**
     * Clients trust the synced flag, while the server needs a structure, loaded chunks, no
     * explosion and this entity still being the one at its position.
     */
    public boolean formed() {
        return level != null && level.isClientSide
                ? visualFormed && !isRemoved()
                : structure != null && loaded() && !explosionTriggered && !isRemoved()
                && level.getBlockEntity(worldPosition) == this;
    }
    public boolean networkActive() {
        return kind() != LaserKind.CORE && (level != null && level.isClientSide
                ? visualNetworkActive
                : getMainNode().isActive());
    }
    public boolean enabled() { return enabled; }
    /**
     * Clamps to the configured range, then rounds down to a step above the minimum; with minimum
     * 1000, step 500 and boost 2300, the result is 1000 + (1300 / 500) * 500 = 2000.
     */
    public long boost() {
        if (level != null && level.isClientSide) return boost;
        long minimum = MachineSettings.boostMinimum();
        long step = MachineSettings.boostStep();
        return minimum + ((Math.clamp(boost, minimum, MachineSettings.boostMaximum()) - minimum) / step) * step;
    }
    public long coreThreshold() {
        // Clients read the synced value, and the server reads configuration each call.
        return level != null && level.isClientSide ? visualCoreThreshold : MachineSettings.longValue(MachineSettings.CORE_ACTIVATION_THRESHOLD);
    }

    private long configuredEnergyCapacity() {
        return MachineSettings.longValue(kind() == LaserKind.RECEIVER
                ? MachineSettings.RECEIVER_ENERGY_CAPACITY : MachineSettings.LASER_MACHINE_ENERGY_CAPACITY);
    }

    /** Applies the configured capacities everywhere except on the client. */
    private void refreshCapacities() {
        // A null level counts as not-client, so capacities are applied before the entity is placed
        // in a world.
        if (level == null || !level.isClientSide) {
            energy.setCapacity(configuredEnergyCapacity());
            particles.setCapacity(MachineSettings.longValue(MachineSettings.RECEIVER_PARTICLE_CAPACITY));
        }
    }
    public long extremeLightning() { return extremeLightning; }
    public long coreRemainder() { return coreRemainder; }
    public long lastPower() { return lastPower; }
    /**
     * Reports the last power only while enabled, formed and before activeUntil; otherwise it
     * reports zero.
     */
    public long currentPower() { return level != null && enabled && formed() && activeUntil > level.getGameTime() ? lastPower : 0L; }
    public long collapseStartTick() { return collapse.startTick(); }
    void stopCollapseVisuals() { collapse.stop(); }
    public long activeUntil() { return activeUntil; }
    public int outputMask() { return outputMask; }
    /**
     * Only deflectors report input sides.
     */
    public int inputMask() { return kind() == LaserKind.DEFLECTOR ? opticalInputMask : 0; }
    public int sideMode(Direction side) {
        // Input takes precedence over output when reading; setters never leave a bit set in both
        // masks.
        if (kind() != LaserKind.DEFLECTOR || !supportsOpticalSide(side)) return SIDE_OFF;
        int bit = 1 << side.get3DDataValue();
        return (opticalInputMask & bit) != 0 ? SIDE_INPUT : (outputMask & bit) != 0 ? SIDE_OUTPUT : SIDE_OFF;
    }
    public int fuelRemaining() { return fuelRemaining; }
    public int particleRemaining() { return particleRemaining; }
    public long fuelProcessingCredit() { return fuelProcessingCredit; }
    public String activeFuel() { return activeFuel; }
    public String status() { return status; }
    public Direction particleDirection() { return particleDirection; }
    public List<LaserSegment> segments() { return segments; }
    public ParticleBuffer particles() { refreshCapacities(); return particles; }
    public LongEnergyBuffer energy() { refreshCapacities(); return energy; }
    public ItemStackHandler fuelInput() { return fuelInput; }
    public IItemHandler automation() { return automation; }
    public IEnergyStorage feCapability() { return feCapability; }
    public LaserGridBridge bridge() { return bridge; }
    public boolean explosionTriggered() { return explosionTriggered; }

    /**
     * A change drops this machine from LaserNetwork and clears the beam, so no beam built with the
     * old setting remains; disabling also stops the collapse cycle.
     */
    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        LaserNetwork.unregister(this);
        clearBeam();
        if (!value) collapse.stop();
        sync();
    }

    public void setBoost(long value) {
        // Rejects values outside the configured range or off the step grid; with minimum 1000 and
        // step 500, 2250 is rejected because 1250 % 500 is 250.
        if (boost == value || value < MachineSettings.boostMinimum() || value > MachineSettings.boostMaximum()
                || (value - MachineSettings.boostMinimum()) % MachineSettings.boostStep() != 0L) {
            return;
        }
        boost = value;
        LaserNetwork.unregister(this);
        clearBeam();
        sync();
    }

    public void setOutputMask(int value) {
        if (value < 0 || value > 0b111111) return;
        // For deflectors, output bits are limited to allowed sides and stripped of input sides; a
        // version-1 deflector with a south input given 0b111111 ends with 0b111100 & ~0b001000 =
        // 0b110100.
        int next = kind() == LaserKind.DEFLECTOR ? value & opticalMask() & ~opticalInputMask : value;
        if (outputMask == next) return;
        outputMask = next;
        LaserNetwork.unregister(this);
        clearBeam();
        sync();
    }

    public void setSideMode(Direction side, int mode) {
        if (kind() != LaserKind.DEFLECTOR || !supportsOpticalSide(side) || mode < SIDE_OFF || mode > SIDE_OUTPUT) return;
        if (sideMode(side) == mode) return;
        // The side bit is cleared from both masks before one is set, so a side is never input and
        // output at once.
        int bit = 1 << side.get3DDataValue();
        opticalInputMask &= ~bit;
        outputMask &= ~bit;
        if (mode == SIDE_INPUT) opticalInputMask |= bit;
        else if (mode == SIDE_OUTPUT) outputMask |= bit;
        LaserNetwork.unregister(this);
        clearBeam();
        sync();
    }

    public void setExtremeLightning(long value) {
        extremeLightning = Math.max(0L, value);
        saveChanges();
    }

    public boolean markExplosionTriggered() {
        // Returns true only on the first call, so callers can start the explosion exactly once.
        if (explosionTriggered) return false;
        explosionTriggered = true;
        enabled = false;
        clearBeam();
        sync();
        return true;
    }

    public void markStructureDirty() {
        structureDirty = true;
    }

    private void clearBeam() {
        // Resets everything tied to the current beam: lights, segments, activity window, power and
        // collapse visuals.
        lights.clear();
        segments = new ArrayList<>();
        activeUntil = 0L;
        lastPower = 0L;
        collapse.stop();
    }

    public void refreshLaserLights() {
        lights.refresh();
    }

    public void sync() {
        // Saves and schedules a client update together.
        saveChanges();
        markForClientUpdate();
    }

    public boolean loaded() {
        if (level == null || structure == null) return false;
        // Checks one sample per spanned chunk; any missing chunk makes the structure count as
        // unloaded.
        for (BlockPos member : structureChunkSamples) {
            if (!level.hasChunkAt(member)) return false;
        }
        return true;
    }

    public void checkStructure() {
        // Does nothing on the client, after removal or explosion, or when no change has been
        // reported since the last check.
        if (level == null || level.isClientSide || isRemoved() || explosionTriggered || !structureDirty) return;
        LaserStructureIndex.register(this);
        // A core is a single-block structure at its own position with no network interface.
        if (kind() == LaserKind.CORE) {
            LaserStructure next = new LaserStructure(worldPosition, List.of(worldPosition), null);
            if (!next.equals(structure)) {
                structure = next;
                structureChunkSamples = List.of(worldPosition);
                wasFormed = true;
                LaserStructureIndex.bind(this, next);
                status = "idle";
                sync();
            }
            structureDirty = false;
            return;
        }

        // Walks the template in map order and stops at the first failing position, recording an
        // error code for status.
        var template = structureTemplate();
        List<BlockPos> members = new ArrayList<>(template.size());
        BlockPos networkInterface = null;
        String error = "";
        for (var entry : template.entrySet()) {
            BlockPos pos = worldPosition.offset(entry.getKey());
            if (!level.hasChunkAt(pos)) { error = "unloaded"; break; }
            // Blocks claimed by another laser or workstation structure fail with "owned", and
            // blocks touching another laser structure fail with "spacing".
            if (LaserStructureIndex.occupied(level, pos, this)
                    || WorkstationStructureIndex.occupiedByOther(level, pos, this)) {
                error = "owned"; break;
            }
            if (LaserStructureIndex.touching(level, pos, this)) { error = "spacing"; break; }
            BlockState state = level.getBlockState(pos);
            boolean match = switch (entry.getValue()) {
                // The controller slot must be this exact entity at its own position.
                case CONTROLLER -> pos.equals(worldPosition)
                        && state.is(LaserContent.machine(kind()))
                        && level.getBlockEntity(pos) == this;
                case AIR -> LaserLightManager.isBeamAir(state);
                case GLASS -> state.is(LaserContent.GLASS.get());
                case SOURCE -> state.is(LaserContent.SOURCE.get());
                case PORT -> state.is(LaserContent.PORT.get());
                case FRAME -> {
                    if (state.is(LaserContent.FRAME.get())) yield true;
                    // One network interface may stand in for a frame block on the upstream half.
                    if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(OVERLOADED_INTERFACE)) {
                        // A negative or zero dot product of the offset from the center with the
                        // forward normal puts the block on or behind the center plane; facing east
                        // (1,0,0), offset (-2,1,0) gives -2, which counts as upstream.
                        BlockPos relative = pos.subtract(center());
                        Vec3i normal = forward().getNormal();
                        boolean upstream = relative.getX() * normal.getX()
                                + relative.getY() * normal.getY()
                                + relative.getZ() * normal.getZ() <= 0;
                        // Only the first upstream interface is accepted; a second one, or any
                        // downstream one, fails with "interface_position".
                        if (networkInterface == null && upstream) {
                            networkInterface = pos.immutable();
                            yield true;
                        }
                        error = "interface_position";
                    }
                    yield false;
                }
                // Guards against a part value this switch does not handle.
                default -> throw new IllegalStateException("unknown laser structure part");
            };
            if (match) members.add(pos.immutable());
            else {
                // Without a more specific code, the failing part's lowercase name becomes the
                // error, for example "glass".
                if (error.isEmpty()) error = entry.getValue().name().toLowerCase(Locale.ROOT);
                break;
            }
        }
        structureDirty = false;
        if (!error.isEmpty()) {
            // The explosion needs a receiver that was formed, still holds particles, is not
            // awaiting a rebuild and did not fail only because chunks unloaded.
            boolean previouslyFormed = structure != null || wasFormed;
            boolean chargedBreak = !receiverRebuildPending && previouslyFormed && !error.equals("unloaded")
                    && kind() == LaserKind.RECEIVER && particles.stored() > 0L;
            String previousStatus = status;
            invalidateStructure();
            // A pending receiver rebuild masks every error except "unloaded".
            status = receiverRebuildPending && !error.equals("unloaded")
                    ? "receiver_rebuild_required" : error;
            // invalidateStructure cleared wasFormed; an unloaded failure restores it so reloading
            // does not erase the memory of formation.
            if (error.equals("unloaded")) wasFormed = previouslyFormed;
            if (chargedBreak) LaserExplosion.trigger(this);
            if (receiverRebuildPending && !status.equals(previousStatus)) sync();
            return;
        }

        // The center comes from geometry for the current facing and layout, not from the members
        // found.
        LaserStructure next = new LaserStructure(worldPosition.offset(LaserStructureGeometry.centerOffset(kind(),
                forward().getOpposite(), receiverPedestalLayout(), deflectorLegacyLayout(), deflectorShapeVersion())),
                members, networkInterface);
        boolean changed = !next.equals(structure);
        structure = next;
        wasFormed = true;
        receiverRebuildPending = false;
        if (changed) {
            // Keys each member by chunk coordinates (x >> 4, z >> 4) and keeps the first member
            // seen per chunk as that chunk's sample.
            Map<Long, BlockPos> chunks = new HashMap<>();
            for (BlockPos member : members) {
                chunks.putIfAbsent(ChunkPos.asLong(member.getX() >> 4, member.getZ() >> 4), member);
            }
            structureChunkSamples = List.copyOf(chunks.values());
            LaserStructureIndex.bind(this, next);
        }
        // Status is reset and clients are updated only when the structure actually differs, so an
        // unchanged recheck sends nothing.
        if (changed) {
            status = "idle";
            sync();
        }
    }

    public void invalidateStructure() {
        // Syncs only if there was a structure or beam state to clear.
        boolean changed = structure != null || !segments.isEmpty() || activeUntil != 0L;
        LaserNetwork.unregister(this);
        structure = null;
        wasFormed = false;
        clearBeam();
        LaserStructureIndex.release(this);
        bridge.disconnect();
        if (changed) sync();
    }

    public void memberRemoved() {
        if (level == null || level.isClientSide) return;
        // A charged receiver explodes when a member goes away, unless a rebuild is pending; the
        // dirty flag makes the next tick recheck the template.
        boolean charged = !receiverRebuildPending && kind() == LaserKind.RECEIVER && particles.stored() > 0L;
        invalidateStructure();
        status = "structure_changed";
        structureDirty = true;
        if (charged) LaserExplosion.trigger(this);
    }

    public void tick() {
        // Cores skip the frequency tick, and every kind revalidates and refreshes the bridge
        // before the formed check.
        if (level == null || level.isClientSide || isRemoved()) return;
        if (kind() != LaserKind.CORE) frequency.serverTick();
        checkStructure();
        bridge.refresh();
        // Retries returning extreme lightning left over from a failed payment, subtracting
        // whatever the grid accepts.
        if (refundExtreme > 0L) {
            long returned = bridge.insertExtreme(refundExtreme);
            if (returned > 0L) {
                refundExtreme -= returned;
                saveChanges();
            }
        }
        // An unformed machine drops its lights every tick, and clears and syncs beam state only if
        // some remained.
        if (!formed()) {
            lights.clear();
            if (!segments.isEmpty() || activeUntil != 0L) {
                clearBeam();
                sync();
            }
            return;
        }

        bridge.charge();
        // Receivers convert fuel to particles before exporting, so produced particles can leave in
        // the same tick.
        if (kind() == LaserKind.RECEIVER) {
            ParticleConversion.tick(this);
            bridge.export();
        }
        LaserNetwork.tick(this);
        // Clears the beam once activeUntil has passed and beam data is still present; acceptCore
        // sets activeUntil 21 ticks past the emission tick.
        if (activeUntil > 0L && level.getGameTime() >= activeUntil && (!segments.isEmpty() || lastPower > 0L)) {
            clearBeam();
            sync();
        }
        lights.refresh();
        // A periodic full sync every 20 game ticks.
        if (level.getGameTime() % 20L == 0L) sync();
    }

    /**
     * Pays FE from the local buffer and extreme lightning from local stock first, then from the
     * grid. With 30 stored and 50 requested, 30 are local and 20 come from the grid. Simulation
     * only checks that the grid can supply the shortfall.
     */
    public boolean tryPay(long fe, long ehv, boolean simulate) {
        if (fe < 0L || ehv < 0L || energy.stored() < fe || explosionTriggered || isRemoved()
                || level == null || level.isClientSide || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this) {
            return false;
        }
        long local = Math.min(extremeLightning, ehv);
        long needed = ehv - local;
        if (needed > 0L && bridge.extractExtreme(needed, true) != needed) return false;
        if (simulate) return true;
        if (needed > 0L) {
            long drawn = bridge.extractExtreme(needed, false);
            // State may change between simulating and drawing, so the draw is rechecked; on
            // failure the drawn amount goes back to the grid, and what it refuses is kept in
            // refundExtreme.
            if (drawn != needed || energy.stored() < fe || extremeLightning < local
                    || explosionTriggered || isRemoved()) {
                long returned = bridge.insertExtreme(drawn);
                refundExtreme = saturatingAdd(refundExtreme, drawn - returned);
                saveChanges();
                return false;
            }
        }
        // FE and local lightning are deducted only after the grid part succeeded.
        energy.extract(fe, false);
        extremeLightning -= local;
        saveChanges();
        return true;
    }

    public long acceptCore(long fe, Direction incoming, long tick) {
        // Treats the full input as valid energy.
        return acceptCore(fe, incoming, tick, () -> fe);
    }

    /**
     * Revalidates this machine's state around {@link LaserEvents.BeforeCoreEmission} and samples
     * {@code validEnergy} just before publishing, so the payout can only shrink. Returns the particles
     * produced, or 0 when nothing was emitted.
     */
    public long acceptCore(long fe, Direction incoming, long tick, LongSupplier validEnergy) {
        if (!(level instanceof ServerLevel server)) return 0L;
        if (kind() != LaserKind.CORE || !formed() || !enabled || incoming == null
                || fe < coreThreshold() || fe > MachineSettings.beamLimit() || tick < 0L) return 0L;
        // Snapshots the remainder so changes made during the event post can be detected and cause
        // an abort.
        long previousRemainder = coreRemainder;
        LaserMath.Accumulation accumulation = LaserMath.accumulate(previousRemainder, fe);
        LaserEvents.BeforeCoreEmission event = new LaserEvents.BeforeCoreEmission(
                server, worldPosition, fe, accumulation.particles(), accumulation.remainder());
        // A cancelled event, or any change to formation, enablement, explosion, remainder or chunk
        // presence during the post, aborts with no emission.
        if (NeoForge.EVENT_BUS.post(event).isCanceled() || isRemoved() || !formed() || !enabled
                || explosionTriggered || coreRemainder != previousRemainder || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this) return 0L;
        // The supplier's value is clamped to [0, fe], so it can lower the energy used but never
        // raise it.
        long remainingFe = Math.clamp(validEnergy.getAsLong(), 0L, fe);
        if (remainingFe < coreThreshold() || coreRemainder != previousRemainder || isRemoved() || !formed()
                || !enabled || explosionTriggered || !level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this) return 0L;
        LaserMath.Accumulation remaining = LaserMath.accumulate(previousRemainder, remainingFe);
        // When a listener lowered the particles, the smaller of its value and the recomputed one
        // is used; with 10 computed, 7 from the listener and 8 recomputed, the result is 7.
        long produced = event.particles() == accumulation.particles()
                ? remaining.particles() : Math.min(event.particles(), remaining.particles());
        long remainder = event.remainder() == accumulation.remainder()
                ? remaining.remainder() : Math.min(event.remainder(), remaining.remainder());
        coreRemainder = remainder;
        lastPower = remainingFe;
        particleDirection = incoming;
        // Saturates instead of overflowing for ticks near Long.MAX_VALUE.
        activeUntil = saturatingAdd(tick, 21L);
        // Plays the collapse sound only when the collapse cycle reports a transition for this
        // tick.
        if (collapse.accept(tick)) {
            server.playSound(null, worldPosition, LaserContent.COLLAPSE_TRANSITION.get(), SoundSource.BLOCKS, 0.65F, 1.0F);
        }
        sync();
        return produced;
    }

    /**
     * A count of zero is accepted; negative counts and non-receivers are rejected.
     */
    public boolean acceptParticles(long count) {
        if (!(level instanceof ServerLevel) || count < 0L || kind() != LaserKind.RECEIVER || !formed() || !enabled
                || explosionTriggered) return false;
        refreshCapacities();
        // If a lowered configured capacity left the buffer already over capacity, input is refused
        // without exploding.
        if (particles.stored() > particles.capacity()) {
            status = "particles_above_capacity";
            sync();
            return false;
        }
        // A failed receive means overflow, which triggers the explosion.
        if (!particles.receive(count)) {
            status = "particle_overflow";
            LaserExplosion.trigger(this);
            sync();
            return false;
        }
        sync();
        return true;
    }

    public CompoundTag saveMachine(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Identity", identity);
        tag.putBoolean("Enabled", enabled);
        tag.putLong("Boost", boost);
        tag.putLong("ExtremeLightning", extremeLightning);
        tag.putLong("RefundExtreme", refundExtreme);
        tag.putLong("NetworkFeCredit", networkFeCredit);
        tag.putUUID("NetworkFeRefundIdentity", networkFeRefundIdentity);
        tag.putLong("CoreRemainder", coreRemainder);
        tag.putLong("ActiveUntil", activeUntil);
        tag.putLong("LastPower", lastPower);
        tag.putLong("CollapseStart", collapse.startTick());
        tag.putLong("CollapseInput", collapse.lastInputTick());
        tag.putLong("Energy", energy.stored());
        tag.putLong("Particles", particles.stored());
        tag.putInt("OutputMask", outputMask);
        // Saved capacities are at least the stored amount, so reloading never cuts stored energy
        // or particles.
        tag.putLong("EnergyCapacity", Math.max(energy.capacity(), energy.stored()));
        tag.putLong("ParticleCapacity", Math.max(particles.capacity(), particles.stored()));
        tag.putInt("FuelRemaining", fuelRemaining);
        tag.putInt("ParticleRemaining", particleRemaining);
        tag.putString("ActiveFuel", activeFuel);
        tag.putLong("FuelProcessingCredit", fuelProcessingCredit);
        tag.putString("Status", status);
        tag.putInt("ParticleDirection", particleDirection.get3DDataValue());
        tag.put("FuelInput", fuelInput.serializeNBT(registries));
        // Stays true for a machine that was formed but is currently unloaded, via wasFormed.
        tag.putBoolean("HadStructure", structure != null || wasFormed);
        tag.putBoolean("ExplosionTriggered", explosionTriggered);
        tag.putDouble("AeInputFraction", aeInputFraction);
        tag.putDouble("AeOutputFraction", aeOutputFraction);
        if (kind() == LaserKind.RECEIVER) {
            tag.putBoolean("ReceiverPedestalLayout", receiverPedestalLayout);
            // Marks the tag as written with the current receiver layout; loadMachine treats a
            // missing value as an older layout.
            tag.putInt("ReceiverShapeVersion", 1);
            tag.putBoolean("ReceiverRebuildPending", receiverRebuildPending);
        }
        if (kind() == LaserKind.DEFLECTOR) {
            tag.putInt("OpticalInputMask", opticalInputMask);
            tag.putInt("OpticalOutputMask", outputMask);
            tag.putInt("DeflectorShapeVersion", deflectorShapeVersion());
            tag.putBoolean("DeflectorLegacyLayout", deflectorLegacyLayout);
        }
        return tag;
    }

    public void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        // Drops lights, network registration and structure claims first, so the reloaded state is
        // validated afresh on the next check.
        lights.clear();
        LaserNetwork.unregister(this);
        LaserStructureIndex.release(this);
        structure = null;
        structureDirty = true;
        if (tag.hasUUID("Identity")) identity = tag.getUUID("Identity");
        // Cores are always enabled, and a missing Enabled entry means enabled.
        enabled = kind() == LaserKind.CORE || !tag.contains("Enabled") || tag.getBoolean("Enabled");
        boost = tag.contains("Boost") ? Math.clamp(tag.getLong("Boost"), 1L, 2_000_000_000L) : 100_000L;
        extremeLightning = Math.max(0L, tag.getLong("ExtremeLightning"));
        refundExtreme = Math.max(0L, tag.getLong("RefundExtreme"));
        networkFeCredit = Math.max(0L, tag.getLong("NetworkFeCredit"));
        if (tag.hasUUID("NetworkFeRefundIdentity")) {
            networkFeRefundIdentity = tag.getUUID("NetworkFeRefundIdentity");
        }
        // Every numeric value is clamped so a corrupt or hand-edited tag cannot put fields out of
        // range.
        coreRemainder = Math.clamp(tag.getLong("CoreRemainder"), 0L, 511_999_999_999L);
        activeUntil = Math.max(0L, tag.getLong("ActiveUntil"));
        lastPower = Math.clamp(tag.getLong("LastPower"), 0L, 1_000_000_000_000_000L);
        collapse.restore(tag.contains("CollapseStart") ? tag.getLong("CollapseStart") : -1L,
                tag.contains("CollapseInput") ? tag.getLong("CollapseInput") : -1L);
        // Configured capacities are applied first, then restore uses the saved capacity, or the
        // kind's fallback constant when none was saved.
        refreshCapacities();
        energy.restore(Math.max(0L, tag.getLong("Energy")),
                tag.contains("EnergyCapacity") ? Math.clamp(tag.getLong("EnergyCapacity"), 1L, HARD_FE_CAPACITY)
                        : kind() == LaserKind.RECEIVER ? RECEIVER_FE_CAPACITY : MACHINE_FE_CAPACITY);
        particles.restore(Math.max(0L, tag.getLong("Particles")),
                tag.contains("ParticleCapacity") ? Math.clamp(tag.getLong("ParticleCapacity"), 1L, HARD_PARTICLE_CAPACITY)
                        : PARTICLE_CAPACITY);
        // Missing masks default to all six sides; deflectors override this below.
        outputMask = tag.contains("OutputMask") ? tag.getInt("OutputMask") & 0b111111 : 0b111111;
        if (kind() == LaserKind.DEFLECTOR) {
            // Any saved version of 2 or more becomes 2, and everything else becomes 1.
            deflectorShapeVersion = tag.getInt("DeflectorShapeVersion") >= 2 ? 2 : 1;
            // A deflector counts as legacy when it is version 1 and either had no version saved
            // (read as 0) or carried the legacy flag.
            deflectorLegacyLayout = deflectorShapeVersion < 2
                    && (tag.getInt("DeflectorShapeVersion") < 1 || tag.getBoolean("DeflectorLegacyLayout"));
            if (tag.contains("OpticalInputMask") && tag.contains("OpticalOutputMask")) {
                opticalInputMask = tag.getInt("OpticalInputMask") & opticalMask();
                outputMask = tag.getInt("OpticalOutputMask") & opticalMask() & ~opticalInputMask;
            } else {
                Direction legacyInput = forward().getOpposite();
                opticalInputMask = legacyInput.getAxis() == Direction.Axis.Y
                        ? 0 : 1 << legacyInput.get3DDataValue();
                outputMask = ((tag.contains("OutputMask") || opticalInputMask != 0)
                        ? outputMask : 0) & HORIZONTAL_MASK & ~opticalInputMask;
            }
        }
        fuelRemaining = Math.clamp(tag.getInt("FuelRemaining"), 0, 1_000_000);
        particleRemaining = Math.clamp(tag.getInt("ParticleRemaining"), 0, 1_000_000);
        fuelProcessingCredit = Math.clamp(tag.getLong("FuelProcessingCredit"), 0L, 10_239_999_999_999L);
        // Text is truncated to 256 characters to match the stream limit used in writeToStream.
        activeFuel = boundedText(tag.getString("ActiveFuel"));
        status = boundedText(tag.getString("Status"));
        int direction = tag.getInt("ParticleDirection");
        // Invalid direction indices fall back to the machine's forward direction.
        particleDirection = direction >= 0 && direction < 6 ? Direction.from3DDataValue(direction) : forward();
        // Works on a copy and forces Size to 4, so the handler keeps four slots whatever the tag
        // says.
        CompoundTag fuelTag = tag.getCompound("FuelInput").copy();
        fuelTag.putInt("Size", 4);
        fuelInput.deserializeNBT(registries, fuelTag);
        wasFormed = tag.getBoolean("HadStructure");
        explosionTriggered = tag.getBoolean("ExplosionTriggered");
        receiverPedestalLayout = kind() == LaserKind.RECEIVER && tag.getBoolean("ReceiverPedestalLayout");
        // A receiver needs a rebuild when flagged, or when its tag lacks the layout version (read
        // as 0) and it had a structure or stored particles.
        receiverRebuildPending = kind() == LaserKind.RECEIVER && (tag.getBoolean("ReceiverRebuildPending")
                || tag.getInt("ReceiverShapeVersion") < 1 && (wasFormed || particles.stored() > 0L));
        aeInputFraction = fraction(tag.getDouble("AeInputFraction"));
        aeOutputFraction = fraction(tag.getDouble("AeOutputFraction"));
        // Beam segments are never restored from a tag.
        segments = new ArrayList<>();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Frequency data is written at the top level, and machine data in the nested
        // "LaserMachine" compound.
        frequency.save(tag);
        tag.put("LaserMachine", saveMachine(registries));
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        frequency.load(tag);
        loadMachine(tag.getCompound("LaserMachine"), registries);
    }

    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeBoolean(formed());
        data.writeBoolean(networkActive());
        data.writeBoolean(enabled);
        data.writeBoolean(explosionTriggered);
        data.writeBoolean(receiverPedestalLayout());
        data.writeBoolean(deflectorLegacyLayout());
        data.writeByte(deflectorShapeVersion());
        data.writeBlockPos(center());
        data.writeByte(getBlockState().getValue(LaserMachineBlock.FACING).get3DDataValue());
        data.writeLong(boost());
        data.writeLong(extremeLightning);
        data.writeLong(coreRemainder);
        data.writeLong(activeUntil);
        data.writeLong(lastPower);
        data.writeLong(coreThreshold());
        data.writeLong(energy.capacity());
        data.writeLong(particles.capacity());
        data.writeLong(collapse.startTick());
        data.writeLong(collapse.lastInputTick());
        data.writeLong(energy.stored());
        data.writeLong(particles.stored());
        data.writeByte(outputMask);
        data.writeByte(inputMask());
        data.writeVarInt(fuelRemaining);
        data.writeVarInt(particleRemaining);
        data.writeUtf(boundedText(activeFuel), 256);
        data.writeUtf(boundedText(status), 256);
        data.writeByte(particleDirection.get3DDataValue());
        int count = Math.min(128, segments.size());
        data.writeVarInt(count);
        for (int index = 0; index < count; index++) segments.get(index).write(data);
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        // Reads in the same order writeToStream wrote, clamping each value as loadMachine does.
        super.readFromStream(data);
        visualFormed = data.readBoolean();
        visualNetworkActive = data.readBoolean();
        enabled = data.readBoolean();
        explosionTriggered = data.readBoolean();
        receiverPedestalLayout = data.readBoolean();
        deflectorLegacyLayout = data.readBoolean();
        // Any version byte of 2 or more maps to 2, and anything else to 1.
        deflectorShapeVersion = data.readUnsignedByte() >= 2 ? 2 : 1;
        visualCenter = data.readBlockPos();
        int facing = data.readUnsignedByte();
        visualFacing = facing < 6 ? Direction.from3DDataValue(facing)
                : getBlockState().getValue(LaserMachineBlock.FACING);
        boost = Math.clamp(data.readLong(), 1L, 2_000_000_000L);
        extremeLightning = Math.max(0L, data.readLong());
        coreRemainder = Math.clamp(data.readLong(), 0L, 511_999_999_999L);
        activeUntil = Math.max(0L, data.readLong());
        lastPower = Math.clamp(data.readLong(), 0L, 1_000_000_000_000_000L);
        visualCoreThreshold = Math.clamp(data.readLong(), 1L, 1_000_000_000_000_000L);
        // Capacities are set from the synced values, and restore then uses the hard ceilings so
        // the client shows the server's stored amounts.
        energy.setCapacity(Math.clamp(data.readLong(), 1L, HARD_FE_CAPACITY));
        particles.setCapacity(Math.clamp(data.readLong(), 1L, HARD_PARTICLE_CAPACITY));
        collapse.restore(data.readLong(), data.readLong());
        energy.restore(Math.max(0L, data.readLong()), HARD_FE_CAPACITY);
        particles.restore(Math.max(0L, data.readLong()), HARD_PARTICLE_CAPACITY);
        outputMask = data.readUnsignedByte() & 0b111111;
        // Input bits are masked to this machine's allowed sides, and deflector outputs then drop
        // any input bits.
        opticalInputMask = data.readUnsignedByte() & opticalMask();
        if (kind() == LaserKind.DEFLECTOR) outputMask &= opticalMask() & ~opticalInputMask;
        fuelRemaining = Math.clamp(data.readVarInt(), 0, 1_000_000);
        particleRemaining = Math.clamp(data.readVarInt(), 0, 1_000_000);
        activeFuel = data.readUtf(256);
        status = data.readUtf(256);
        int direction = data.readUnsignedByte();
        particleDirection = direction < 6 ? Direction.from3DDataValue(direction) : forward();
        int count = data.readVarInt();
        // Rejects counts outside the 128 the writer caps at, rather than allocating for a
        // malformed packet.
        if (count < 0 || count > 128) {
            throw new IllegalArgumentException("laser segment count");
        }
        List<LaserSegment> next = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            next.add(LaserSegment.read(data));
        }
        segments = next;
        // Refreshes the receiver shell visuals after every update.
        publishReceiverVisuals();
        return true;
    }

    @Override
    protected void saveVisualState(CompoundTag tag) {
        super.saveVisualState(tag);
        tag.putBoolean("LaserFormed", formed());
        tag.putBoolean("LaserNetwork", networkActive());
        tag.putBoolean("LaserReceiverPedestalLayout", receiverPedestalLayout());
        tag.putLong("LaserCenter", center().asLong());
        tag.putInt("LaserFacing", getBlockState().getValue(LaserMachineBlock.FACING).get3DDataValue());
        // The full machine data travels with the visual state as well.
        if (level != null) tag.put("LaserMachine", saveMachine(level.registryAccess()));
    }

    @Override
    protected void loadVisualState(CompoundTag tag) {
        super.loadVisualState(tag);
        visualFormed = tag.getBoolean("LaserFormed");
        visualNetworkActive = tag.getBoolean("LaserNetwork");
        receiverPedestalLayout = kind() == LaserKind.RECEIVER && tag.getBoolean("LaserReceiverPedestalLayout");
        visualCenter = tag.contains("LaserCenter") ? BlockPos.of(tag.getLong("LaserCenter")) : null;
        int facing = tag.getInt("LaserFacing");
        visualFacing = tag.contains("LaserFacing") && facing >= 0 && facing < 6
                ? Direction.from3DDataValue(facing)
                : getBlockState().getValue(LaserMachineBlock.FACING);
        if (level != null && tag.contains("LaserMachine")) {
            loadMachine(tag.getCompound("LaserMachine"), level.registryAccess());
        }
        publishReceiverVisuals();
    }

    @Override
    public void onLoad() {
        // Cleared before anything else so a reload after chunk unload behaves as a normal load.
        frequencyUnloading = false;
        super.onLoad();
        publishReceiverVisuals();
        if (level != null && !level.isClientSide) {
            // Beam and collapse state are not kept across reloads.
            clearBeam();
            LaserStructureIndex.register(this);
            LaserNetwork.register(this);
            checkStructure();
        }
    }

    @Override
    public AENetworkedBlockEntity getFrequencyBindingBlockEntity() {
        return this;
    }

    @Override
    public FrequencyBindingAccess getFrequencyBindingAccess() {
        // Cores get the no-op binding, so frequency calls on them have no effect.
        return kind() == LaserKind.CORE ? coreBinding : frequency;
    }

    @Override
    public void saveFrequencyBindingChanges() {
        saveChanges();
    }

    @Override
    public void markFrequencyBindingForUpdate() {
        markForClientUpdate();
    }

    @Override
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
        // Cores ignore grid node state changes.
        if (kind() != LaserKind.CORE) frequency.onMainNodeStateChanged(reason);
    }

    @Override
    public void onReady() {
        super.onReady();
        if (kind() != LaserKind.CORE) frequency.onReady();
    }

    @Override
    public void setRemoved() {
        // After a chunk unload the binding was already handed to FrequencyBindingLifecycle, so it
        // is not torn down here.
        if (!frequencyUnloading) frequency.setRemoved();
        ReceiverShellVisuals.remove(this, receiverVisualToken);
        LaserStructureIndex.unregister(this);
        LaserNetwork.unregister(this);
        bridge.disconnect();
        clearBeam();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Marks unloading so the following setRemoved leaves the frequency binding alone.
        frequencyUnloading = true;
        FrequencyBindingLifecycle.chunkUnloaded(frequency);
        ReceiverShellVisuals.remove(this, receiverVisualToken);
        LaserStructureIndex.unregister(this);
        LaserNetwork.unregister(this);
        bridge.disconnect();
        clearBeam();
        super.onChunkUnloaded();
    }

    @Override
    public void clearRemoved() {
        // Clears the unloading mark before re-adding, and cores skip the binding.
        frequencyUnloading = false;
        super.clearRemoved();
        if (kind() != LaserKind.CORE) frequency.clearRemoved();
    }

    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
        super.exportSettings(mode, builder, player);
        if (kind() != LaserKind.CORE) frequency.exportMemorySettings(mode, builder, tag -> {});
        // When dismantled to an item, pending deposits are claimed first; the credit is then
        // written to the item if any remains or a bridge FE transfer is still running.
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            claimNetworkFeRefund();
            if (networkFeCredit > 0L || bridge.feTransferInProgress()) {
                AppliedFluxRefunds.writeItem(builder, networkFeRefundIdentity, networkFeCredit);
            }
        }
    }

    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap settings, Player player) {
        super.importSettings(mode, settings, player);
        if (kind() != LaserKind.CORE) frequency.importMemorySettings(mode, settings, tag -> {});
        // Adopts the item's refund identity and credit, then claims any deposits made under that
        // identity while the machine was an item.
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            AppliedFluxRefunds.ItemRefund refund = AppliedFluxRefunds.readItem(settings);
            if (refund != null) {
                networkFeRefundIdentity = refund.identity();
                networkFeCredit = refund.credit();
                claimNetworkFeRefund();
                saveChanges();
            }
        }
    }

    @Override
    protected void onOrientationChanged(BlockOrientation orientation) {
        super.onOrientationChanged(orientation);
        // The template depends on facing, so the structure is dropped and marked for a full
        // recheck.
        invalidateStructure();
        structureDirty = true;
    }

    @Override
    public IGridNode getActionableNode() {
        // Cores have no actionable grid node, no connectable sides and no cable connection.
        return kind() == LaserKind.CORE ? null : getMainNode().getNode();
    }

    @Override
    public Set<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return kind() == LaserKind.CORE ? Set.of() : EnumSet.allOf(Direction.class);
    }

    @Override
    public AECableType getCableConnectionType(Direction side) {
        return kind() == LaserKind.CORE ? AECableType.NONE : AECableType.SMART;
    }

    @Override
    protected Item getItemFromBlockEntity() {
        return getBlockState().getBlock().asItem();
    }

    private static String boundedText(String text) {
        // Keeps strings within the 256-character limit passed to writeUtf and readUtf.
        return text.length() > 256 ? text.substring(0, 256) : text;
    }

    private static double fraction(double value) {
        // NaN, infinities, negatives and values of 1 or more all become zero.
        return Double.isFinite(value) && value >= 0.0D && value < 1.0D ? value : 0.0D;
    }

    private static long saturatingAdd(long first, long second) {
        // Returns Long.MAX_VALUE instead of wrapping; Long.MAX_VALUE - 5 plus 10 gives
        // Long.MAX_VALUE.
        return second > Long.MAX_VALUE - first ? Long.MAX_VALUE : first + second;
    }
}
