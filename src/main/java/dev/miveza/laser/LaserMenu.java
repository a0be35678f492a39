/*
 * Server-checked menu shared by every laser machine kind. On the server, broadcastChanges copies
 * the host's live values and the current MachineSettings limits into the GuiSync fields, which the
 * client screen reads. The screen's toggle, boost, side and build calls become named client
 * actions that the server rechecks through validAction and, where needed, a freshly checked
 * structure. Receiver menus add sealed fuel slots that accept items but never give them back; core
 * menus get no player inventory and reject every action. The identity captured at opening, and the
 * frame anchor when there is one, tie the menu to one machine instance.
 */
package dev.miveza.laser;

import appeng.api.inventories.PlatformInventoryWrapper;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.AppEngSlot;

import com.moakiee.ae2lt.api.frequency.FrequencyBindingMenuHost;

import dev.miveza.ModContent;
import dev.miveza.config.MachineSettings;
import dev.miveza.construction.AutomaticConstruction;
import dev.miveza.multiblock.FrameMenuAccess;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class LaserMenu extends AEBaseMenu implements FrequencyBindingMenuHost {
    /**
     * Each field is synced under its own key, so the order of declaration need not follow the
     * keys, as with 55 and 54 below.
     */
    @GuiSync(30) public boolean enabled;
    @GuiSync(31) public boolean formed;
    @GuiSync(32) public boolean network;
    @GuiSync(33) public long boost;
    @GuiSync(34) public long power;
    @GuiSync(35) public long energy;
    @GuiSync(36) public long energyCapacity;
    @GuiSync(37) public long particleCount;
    @GuiSync(38) public long coreRemainder;
    @GuiSync(39) public int outputMask;
    @GuiSync(40) public int inputMask;
    @GuiSync(41) public int fuelRemaining;
    @GuiSync(42) public int particleRemaining;
    @GuiSync(43) public String activeFuel = "";
    @GuiSync(44) public String status = "";
    @GuiSync(45) public long extremeLightning;
    @GuiSync(46) public String buildFeedback = "";
    /**
     * Stays -1 on the client until the first server sync arrives.
     */
    @GuiSync(47) public int frequency = -1;
    /**
     * These defaults show only until the server sends its configured values.
     */
    @GuiSync(48) public long coreThreshold = 1000000000L;
    @GuiSync(49) public long particleCapacity = 125000L;
    @GuiSync(50) public long boostMinimum = 100000L;
    @GuiSync(51) public long boostMaximum = 9000000L;
    @GuiSync(52) public long boostStep = 100000L;
    @GuiSync(53) public int burstMultiplier = 2;
    @GuiSync(55) public int deflectorShapeVersion;
    @GuiSync(54) public int outputRange = 6;
    private final LaserMachineBlockEntity host;
    /**
     * Captured at opening; actions and frame checks compare it later, so a host whose identity
     * changed no longer accepts actions.
     */
    private final UUID hostIdentity;
    /**
     * When not null, stillValid defers to FrameMenuAccess instead of the distance check.
     */
    private final BlockPos frameAnchor;
    public static MenuType<LaserMenu> createType() {
        return MenuTypeBuilder.create(LaserMenu::new, LaserMachineBlockEntity.class)
                .withMenuTitle(host -> Component.translatable("block.overload_sim." + host.kind().id()))
                .buildUnregistered(ModContent.id("laser_machine"));
    }
    public LaserMenu(int id, Inventory inventory, LaserMachineBlockEntity host) {
        super(LaserContent.MENU.get(), id, inventory, host);
        this.host = host;
        this.hostIdentity = host.identity();
        this.frameAnchor = FrameMenuAccess.openingAnchor(host);
        // Seeded from the host so these values exist before the first broadcast.
        this.inputMask = host.inputMask();
        this.deflectorShapeVersion = host.deflectorShapeVersion();
        if (host.kind() == LaserKind.RECEIVER) {
            ItemStackHandler fuel = host.fuelInput();
            PlatformInventoryWrapper wrapped = new PlatformInventoryWrapper(fuel);
            for (int index = 0; index < fuel.getSlots(); index++) {
                addSlot(new AppEngSlot(wrapped, index) {
                    @Override
                    public boolean mayPickup(Player player) {
                        // With pickup refused and remove returning nothing, fuel placed in these
                        // slots can't be taken back out.
                        return false;
                    }
                    @Override
                    public ItemStack remove(int amount) {
                        return ItemStack.EMPTY;
                    }
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        if (!LaserMenu.this.stillValid(inventory.player)) {
                            return false;
                        }
                        // The client only checks that the slot is enabled and the stack is
                        // non-empty; the server also requires the handler to accept the item in
                        // this slot.
                        return LaserMenu.this.isClientSide()
                                ? isSlotEnabled() && !stack.isEmpty()
                                : fuel.isItemValid(this.index, stack) && super.mayPlace(stack);
                    }
                    @Override
                    public List<Component> getCustomTooltip(ItemStack stack) {
                        return List.of(Component.translatable("gui.overload_sim.laser.sealed_fuel"));
                    }
                }, SlotSemantics.MACHINE_INPUT);
            }
        }
        if (host.kind() != LaserKind.CORE) {
            // Cores show no player inventory, so they have no slots at all.
            createPlayerInventorySlots(inventory);
        }

        registerClientAction("laserEnabled", () -> {
            if (!validAction()) {
                return;
            }
            // Turning a running machine off is always allowed; turning it on needs a formed
            // structure after a fresh check.
            if (host.enabled() || validStructure()) {
                host.setEnabled(!host.enabled());
            }
        });
        registerClientAction("laserBoost", Integer.class, delta -> {
            if (delta != null && (delta == -1 || delta == 1)
                    && validAction()
                    && host.kind() == LaserKind.ENHANCEMENT
                    && validStructure()) {
                // Only single steps are accepted, and the result is clamped: with the default
                // limits, boost 9000000 plus one step stays at 9000000.
                long current = host.boost();
                host.setBoost(Math.clamp(current + (long) delta * MachineSettings.boostStep(),
                        MachineSettings.boostMinimum(), MachineSettings.boostMaximum()));
            }
        });
        registerClientAction("laserSide", Integer.class, side -> {
            if (side != null && side >= 0 && side < 6
                    && validAction()
                    && host.kind() == LaserKind.DEFLECTOR) {
                Direction direction = Direction.from3DDataValue(side);
                // Cycles the side mode 0 to 1 to 2 and back to 0.
                host.setSideMode(direction, (host.sideMode(direction) + 1) % 3);
            }
        });
        registerClientAction("laserSetBoost", Long.class, value -> {
            // Exact values must lie on the step grid from the minimum: with minimum 100000 and
            // step 100000, 250000 is refused because 150000 % 100000 is 50000.
            if (value != null && value >= MachineSettings.boostMinimum() && value <= MachineSettings.boostMaximum()
                    && ((value - MachineSettings.boostMinimum()) % MachineSettings.boostStep()) == 0
                    && validAction()
                    && host.kind() == LaserKind.ENHANCEMENT
                    && validStructure()) {
                host.setBoost(value);
            }
        });
        registerClientAction("laserBuild", () -> {
            if (!validAction()
                    || !host.identity().equals(hostIdentity)
                    || !(getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            AutomaticConstruction.Result result = LaserAutoConstruction.build(player, host);
            // The result message is stored as JSON text so it can travel through the string sync
            // field, and it is broadcast at once.
            buildFeedback = Component.Serializer.toJson(result.message(), player.registryAccess());
            player.displayClientMessage(result.message(), false);
            broadcastChanges();
        });
    }
    private boolean validAction() {
        // Core menus always fail this check, so they never run any registered action.
        return host.kind() != LaserKind.CORE
                && isServerSide()
                && getPlayer().isAlive()
                && !getPlayer().isSpectator()
                && host.identity().equals(hostIdentity)
                && getPlayer().containerMenu == this
                && stillValid(getPlayer());
    }
    private boolean validStructure() {
        // Rechecks the structure first, so formed reflects the world now rather than the last
        // check.
        host.checkStructure();
        return host.formed();
    }
    public LaserKind kind() {
        return host.kind();
    }
    public LaserMachineBlockEntity host() {
        return host;
    }
    public void toggleEnabled() {
        // Called from the client; the server runs the matching registered action with its own
        // checks.
        sendClientAction("laserEnabled");
    }
    public void changeBoost(int delta) {
        sendClientAction("laserBoost", delta);
    }
    public void requestBoost(long value) {
        sendClientAction("laserSetBoost", value);
    }
    public void toggleSide(int side) {
        sendClientAction("laserSide", side);
    }
    public void autoBuild() {
        sendClientAction("laserBuild");
    }
    @Override
    public void broadcastChanges() {
        // Only the server reads the host; the client keeps the values it last received.
        if (isServerSide()) {
            enabled = host.enabled();
            formed = host.formed();
            network = host.networkActive();
            boost = host.boost();
            power = host.currentPower();
            energy = host.energy().stored();
            energyCapacity = host.energy().capacity();
            particleCount = host.particles().stored();
            coreRemainder = host.coreRemainder();
            outputMask = host.outputMask();
            inputMask = host.inputMask();
            deflectorShapeVersion = host.deflectorShapeVersion();
            fuelRemaining = host.fuelRemaining();
            particleRemaining = host.particleRemaining();
            activeFuel = host.activeFuel();
            status = host.status();
            extremeLightning = host.extremeLightning();
            frequency = host.getFrequencyId();
            coreThreshold = host.coreThreshold();
            particleCapacity = host.particles().capacity();
            boostMinimum = MachineSettings.boostMinimum();
            boostMaximum = MachineSettings.boostMaximum();
            boostStep = MachineSettings.boostStep();
            burstMultiplier = MachineSettings.intValue(MachineSettings.LASER_BURST_MULTIPLIER);
            // The range setting depends on kind: emitter, deflector, or the constraint range for
            // every other kind.
            outputRange = MachineSettings.intValue(host.kind() == LaserKind.EMITTER
                    ? MachineSettings.LASER_EMITTER_RANGE
                    : host.kind() == LaserKind.DEFLECTOR
                    ? MachineSettings.LASER_DEFLECTOR_RANGE
                    : MachineSettings.LASER_CONSTRAINT_RANGE);
        }
        super.broadcastChanges();
    }
    @Override
    public boolean stillValid(Player player) {
        // The client copy only checks that the host is loaded in the same level; the server
        // applies the stricter checks below.
        if (player.level().isClientSide) {
            return !host.isRemoved() && player.level() == host.getLevel();
        }
        if (frameAnchor != null) {
            return FrameMenuAccess.validAnchor(player, host, hostIdentity, frameAnchor);
        }
        return !host.isRemoved()
                && player.level() == host.getLevel()
                && host.getLevel().hasChunkAt(host.getBlockPos())
                && host.getLevel().getBlockEntity(host.getBlockPos()) == host
                && player.distanceToSqr(host.getBlockPos().getCenter()) <= 64.0;
    }
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        // Shift-clicking a fuel slot moves nothing, which keeps fuel sealed.
        if (getSlotSemantic(slot) == SlotSemantics.MACHINE_INPUT) {
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, index);
    }
    @Override
    protected List<Slot> getQuickMoveDestinationSlots(ItemStack stack, boolean fromPlayer) {
        // Only stacks coming from the player are routed, and only into fuel slots that accept
        // them.
        if (!fromPlayer) {
            return List.of();
        }
        return getSlots(SlotSemantics.MACHINE_INPUT).stream()
                .filter(slot -> slot.mayPlace(stack))
                .toList();
    }
}
