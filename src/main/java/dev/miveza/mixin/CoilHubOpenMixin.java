package dev.miveza.mixin;

import com.moakiee.ae2lt.menu.hub.DeviceHubHost;

import dev.miveza.compat.CoilHubAccess;
import dev.miveza.tool.CoilModules;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DeviceHubHost.class, remap = false)
public abstract class CoilHubOpenMixin {
    @Inject(method = "openHeld", at = @At("HEAD"), cancellable = true)
    private static void miveZa$openCoil(ServerPlayer player, CallbackInfo ci) {
        // A coil found first in the hands opens the hub on its page; anything else goes on to AE2LT.
        if (CoilModules.isCoil(CoilHubAccess.weapon(player))) {
            CoilHubAccess.open(player);
            ci.cancel();
        }
    }
}
