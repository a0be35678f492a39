/*
 * Client half of the connector tool: block clicks go out as Use packets with the hand, the
 * selected hotbar slot, the position, the face and whether Control is held for batch mode.
 * Sneak-scrolling while a source is selected becomes Cycle packets. Scroll state is static and is
 * reset on each tick where scrolling is not allowed.
 */
package dev.miveza.output.tool;

import dev.miveza.core.ModeScroll;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/// The client only sends intents; the server validates and applies them.
@EventBusSubscriber(modid = "overload_sim", value = Dist.CLIENT)
public final class OutputConnectorClient {
    /**
     * Accumulator turning wheel input into whole steps, plus the player, stack and hotbar slot it
     * was built for.
     */
    private static final ModeScroll SCROLL = new ModeScroll();
    private static LocalPlayer scrollingPlayer;
    private static ItemStack scrollingItem;
    private static int scrollingSlot = -1;

    public static void use(UseOnContext context) {
        Player player = context.getPlayer();
        if (player != null) {
            PacketDistributor.sendToServer(new OutputConnectorPackets.Use(context.getHand(),
                    player.getInventory().selected, context.getClickedPos(), context.getClickedFace(),
                    Screen.hasControlDown()));
        }
    }

    private static boolean canScroll(Minecraft mc) {
        return mc.player != null && mc.player.isAlive() && !mc.player.isSpectator() && mc.screen == null
                && mc.getOverlay() == null && mc.player.isShiftKeyDown()
                && OutputConnector.isTool(mc.player.getMainHandItem())
                && OutputSourceSelection.read(mc.player.getMainHandItem()) != null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        if (!canScroll(Minecraft.getInstance())) {
            reset();
        }
    }

    /// Accumulates wheel movement into whole steps; the accumulator restarts when the player,
    /// held stack or hotbar slot changes.
    public static boolean scroll(long window, double delta) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().getWindow() || !canScroll(mc) || delta == 0.0) {
            return false;
        }
        ItemStack stack = mc.player.getMainHandItem();
        // The stack is compared by identity, so a replaced stack object restarts accumulation even
        // if it looks the same.
        if (mc.player != scrollingPlayer || stack != scrollingItem
                || mc.player.getInventory().selected != scrollingSlot) {
            reset();
            scrollingPlayer = mc.player;
            scrollingItem = stack;
            scrollingSlot = mc.player.getInventory().selected;
        }
        // With discrete scrolling each event counts as one notch in its direction; sensitivity
        // then scales it.
        double adjusted = (mc.options.discreteMouseScroll().get() ? Math.signum(delta) : delta)
                * mc.options.mouseWheelSensitivity().get();
        int steps = SCROLL.scroll(adjusted, mc.gui.getGuiTicks());
        if (steps != 0) {
            // The captured hotbar slot goes along so the server can compare it with the player's
            // current selection.
            PacketDistributor.sendToServer(new OutputConnectorPackets.Cycle(scrollingSlot, steps));
        }
        // True even when no whole step was reached yet, since the accumulator still took the
        // input.
        return true;
    }

    private static void reset() {
        SCROLL.reset();
        scrollingPlayer = null;
        scrollingItem = null;
        scrollingSlot = -1;
    }
}
