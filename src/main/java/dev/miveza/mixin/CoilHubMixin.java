/*
 * Redirects the AE2LT device hub menu to a coil whenever the player's weapon is one. Status and
 * configure are then answered by coil code and the hub's own bodies are cancelled; for any other
 * device they run unchanged.
 */
package dev.miveza.mixin;

import com.moakiee.ae2lt.menu.hub.DeviceHubHost;
import com.moakiee.ae2lt.menu.hub.DeviceStatusModel;

import dev.miveza.compat.CoilHubAccess;
import dev.miveza.tool.CoilConfiguration;
import dev.miveza.tool.CoilModules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The hub shows and configures a held coil; for any other device its own bodies still run. */
@Mixin(value = DeviceHubHost.Menu.class, remap = false)
public abstract class CoilHubMixin implements CoilHubAccess.Configuration {
    /**
     * Shadows the menu's player, which the status hook needs because status takes no player
     * argument.
     */
    @Shadow @Final private ServerPlayer player;

    @Inject(method = "status", at = @At("HEAD"), cancellable = true)
    private void miveZa$coilStatus(int selected, CallbackInfoReturnable<DeviceStatusModel> cir) {
        ItemStack coil = CoilHubAccess.weapon(player);
        // setReturnValue cancels the hub's own status, so the coil's page replaces it.
        if (CoilModules.isCoil(coil)) cir.setReturnValue(CoilHubAccess.status(coil, player, selected));
    }

    @Inject(method = "configure", at = @At("HEAD"), cancellable = true)
    private void miveZa$coilConfigure(ServerPlayer player, int action, int slot, CallbackInfoReturnable<Boolean> cir) {
        // Uses the player passed to configure, which hides the shadowed field inside this method.
        if (CoilModules.isCoil(CoilHubAccess.weapon(player))) cir.setReturnValue(miveZa$configure(player, action, slot));
    }

    /** The slot is the value chosen for the setting; a setting whose module is missing is refused. */
    @Override
    public boolean miveZa$configure(ServerPlayer player, int action, int slot) {
        ItemStack coil = CoilHubAccess.weapon(player);
        // apply runs only when editable allows the action, so a refused setting leaves apply
        // uncalled.
        return CoilHubAccess.editable(coil, action) && CoilConfiguration.apply(coil, action, slot);
    }
}
