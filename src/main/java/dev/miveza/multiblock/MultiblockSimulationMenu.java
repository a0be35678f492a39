/*
 * Serves the controller's screen on both sides. On the client, selectSize and build send named
 * actions, and the server carries them out in the handlers registered by the constructor, but only
 * once validAction passes. Before each send, broadcastChanges copies the controller's build size,
 * formed size, error, FE, batch progress and frequency into the synced fields, so the screen only
 * reads those fields. stillValid is stricter on the server: the identity captured at open must
 * still match, and a menu opened from a frame follows FrameMenuAccess instead.
 */
package dev.miveza.multiblock;

import appeng.api.inventories.PlatformInventoryWrapper;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;

import com.moakiee.ae2lt.api.frequency.FrequencyBindingMenuHost;

import dev.miveza.ModContent;
import dev.miveza.construction.AutomaticConstruction;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/**
 * The chamber controller's menu, opened from the controller or a frame of its shell: the crystal
 * slots, the build size and the build button. Actions are taken only from the open menu of the
 * same controller identity, within range.
 */
public final class MultiblockSimulationMenu extends AEBaseMenu implements FrequencyBindingMenuHost {
    /**
     * The server writes these copies of controller state in broadcastChanges, and the GuiSync
     * numbers key each field in the sync.
     */
    @GuiSync(30) public int buildSize;
    @GuiSync(31) public int formedSize;
    @GuiSync(32) public String error = "";
    @GuiSync(33) public long energy;
    @GuiSync(34) public int remaining;
    @GuiSync(35) public int duration;
    @GuiSync(36) public String buildFeedback = "";
    @GuiSync(37) public int frequency = -1;
    private final SimulationControllerBlockEntity host;
    /** Captured at open, so actions stop if the controller's data is replaced by another identity. */
    private final UUID hostIdentity;
    /** Non-null when opened through a frame; validity then follows the frame rule. */
    private final BlockPos frameAnchor;

    /**
     * MultiblockContent's menu register calls this. The menu is located through the controller
     * block entity, and its title is always the controller block's name.
     */
    public static MenuType<MultiblockSimulationMenu> createType() {
        return MenuTypeBuilder.create(MultiblockSimulationMenu::new, SimulationControllerBlockEntity.class)
                .withMenuTitle(host -> Component.translatable("block.overload_sim.simulation_controller"))
                .buildUnregistered(ModContent.id("multiblock_simulation"));
    }

    public MultiblockSimulationMenu(int id, Inventory inventory, SimulationControllerBlockEntity host) {
        super(MultiblockContent.MENU.get(), id, inventory, host);
        this.host = host;
        this.hostIdentity = host.identity();
        this.frameAnchor = FrameMenuAccess.openingAnchor(host);
        this.buildSize = host.selectedBuildSize();
        PlatformInventoryWrapper crystals = new PlatformInventoryWrapper(host.crystals());
        // Adds one input slot for each of the controller's crystal slots, before the player
        // inventory slots.
        for (int slot = 0; slot < SimulationControllerBlockEntity.CRYSTAL_SLOTS; slot++) {
            addSlot(new SimulationCrystalSlot(crystals, slot), SlotSemantics.MACHINE_INPUT);
        }
        createPlayerInventorySlots(inventory);

        registerClientAction("simulationSize", Integer.class, size -> {
            // Only 3 to 7 are chamber sizes; anything else, or a null, is ignored.
            if (size != null && size >= 3 && size <= 7 && validAction()) {
                host.setSelectedBuildSize(size);
                buildSize = size;
            }
        });
        registerClientAction("simulationBuild", () -> {
            // The build runs only for a server player. Its message is serialized into
            // buildFeedback for the screen and also shown to the player, and broadcastChanges then
            // pushes it at once instead of waiting for the next sync.
            if (!validAction() || !(getPlayer() instanceof ServerPlayer player)) return;
            AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, host.selectedBuildSize());
            buildFeedback = Component.Serializer.toJson(result.message(), player.registryAccess());
            player.displayClientMessage(result.message(), false);
            broadcastChanges();
        });
    }

    /**
     * Refuses actions from a dead or spectating player, from a menu that is no longer the open
     * one, or from a menu that stillValid rejects. On the client this is always false, so the
     * handlers do nothing there.
     */
    private boolean validAction() {
        return isServerSide()
                && getPlayer().isAlive()
                && !getPlayer().isSpectator()
                && getPlayer().containerMenu == this
                && stillValid(getPlayer());
    }

    public SimulationControllerBlockEntity host() {
        return host;
    }

    public void selectSize(int size) {
        sendClientAction("simulationSize", size);
    }

    public void build() {
        sendClientAction("simulationBuild");
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            buildSize = host.selectedBuildSize();
            formedSize = host.visualSize();
            error = host.error();
            energy = host.availableFe();
            SimulationBatch batch = host.batch();
            // With no batch, remaining and duration both read 0.
            remaining = batch == null ? 0 : batch.remaining;
            duration = batch == null ? 0 : batch.duration;
            frequency = host.getFrequencyId();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The client cannot check the identity or the frame rule, so it only checks that the
        // controller still exists in the player's level.
        if (player.level().isClientSide) {
            return !host.isRemoved() && player.level() == host.getLevel();
        }
        if (!host.identity().equals(hostIdentity)) return false;
        if (frameAnchor != null) {
            return FrameMenuAccess.validAnchor(player, host, hostIdentity, frameAnchor);
        }
        // 64.0 is a squared distance, so the player must be within 8 blocks of the controller's
        // centre.
        return !host.isRemoved()
                && player.level() == host.getLevel()
                && host.getLevel().hasChunkAt(host.getBlockPos())
                && host.getLevel().getBlockEntity(host.getBlockPos()) == host
                && player.distanceToSqr(host.getBlockPos().getCenter()) <= 64.0;
    }
}
