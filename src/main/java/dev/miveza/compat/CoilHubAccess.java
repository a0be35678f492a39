/*
 * Links coil tools to the device hub: finds the held coil or railgun, opens the hub for a coil,
 * builds the status model shown there, and decides which settings may be edited from the modules
 * installed on the stack.
 */
package dev.miveza.compat;

import com.moakiee.ae2lt.device.network.RailgunNetworkBinding;
import com.moakiee.ae2lt.item.railgun.ElectromagneticRailgunItem;
import com.moakiee.ae2lt.menu.hub.DeviceHubHost;
import com.moakiee.ae2lt.menu.hub.DeviceStatusModel;

import dev.miveza.tool.CoilConfiguration;
import dev.miveza.tool.CoilEnergy;
import dev.miveza.tool.CoilModuleItem;
import dev.miveza.tool.CoilModules;
import dev.miveza.tool.CoilSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CoilHubAccess {
    public interface Configuration { boolean miveZa$configure(ServerPlayer player, int action, int slot); }

    private CoilHubAccess() {}

    public static ItemStack weapon(Player player) {
        // The main hand is checked before the offhand, and the first coil or railgun item wins;
        // with neither held the result is ItemStack.EMPTY.
        for (ItemStack s : List.of(player.getMainHandItem(), player.getOffhandItem()))
            if (CoilModules.isCoil(s) || s.getItem() instanceof ElectromagneticRailgunItem) return s;
        return ItemStack.EMPTY;
    }

    /**
     * Opens only when the found weapon is a coil, so a held railgun alone does nothing.
     */
    public static void open(ServerPlayer p) { if (CoilModules.isCoil(weapon(p))) DeviceHubHost.open(p, 4); }

    public static DeviceStatusModel status(ItemStack stack, ServerPlayer p, int selected) {
        // Each installed module becomes one entry with count 1 and the flag true.
        List<DeviceStatusModel.ModuleInfo> modules = CoilModules.entries(stack).stream()
                .map(s -> new DeviceStatusModel.ModuleInfo(s.getDescriptionId(), 1, true)).toList();
        CoilSettings settings = CoilSettings.read(stack);
        ArrayList<DeviceStatusModel.ModuleConfigInfo> configs = new ArrayList<>();
        // Seven entries indexed 0 to 6, each labelled by its index, valued from the stored
        // settings and editable as decided by editable.
        for (int i = 0; i < 7; i++) configs.add(new DeviceStatusModel.ModuleConfigInfo(Integer.toString(i), "",
                Integer.toString(CoilConfiguration.value(settings, i)), editable(stack, i)));
        // Powered requires a core plus either stored energy above zero or a successfully resolved
        // network binding.
        boolean power = CoilModules.hasCore(stack)
                && (CoilEnergy.read(stack) > 0L || RailgunNetworkBinding.INSTANCE.resolve(stack, p).success());
        return CoilStatusFactory.create(stack.getHoverName().getString(), CoilModules.hasCore(stack), power, modules, selected, configs);
    }

    public static boolean editable(ItemStack stack, int action) {
        // Maps action 0 to EXTREME, 1 and 2 to EFFICIENCY, 3 to FORTUNE, 4 to SILK and every other
        // action, including 5 and 6, to WRENCH.
        return CoilModules.has(stack, switch (action) {
            case 0 -> CoilModuleItem.Type.EXTREME;
            case 1, 2 -> CoilModuleItem.Type.EFFICIENCY;
            case 3 -> CoilModuleItem.Type.FORTUNE;
            case 4 -> CoilModuleItem.Type.SILK;
            default -> CoilModuleItem.Type.WRENCH;
        });
    }
}
