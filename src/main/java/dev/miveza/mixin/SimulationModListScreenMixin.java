/*
 * Changes the mod list screen so the id and state line for the overload_sim mod shows a translated
 * display name. Every other message goes through FMLTranslations unchanged.
 */
package dev.miveza.mixin;

import net.minecraft.client.resources.language.I18n;
import net.neoforged.fml.i18n.FMLTranslations;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ModListScreen.class, remap = false)
public abstract class SimulationModListScreenMixin {
    /**
     * Only the parseMessage calls made inside updateCache are redirected; other callers of
     * parseMessage are unaffected.
     */
    @Redirect(method = "updateCache",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/fml/i18n/FMLTranslations;parseMessage(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/String;",
                    remap = false))
    private String miveza$projectName(String key, Object[] arguments) {
        // The length check keeps an empty arguments array from throwing before the first argument
        // is compared with overload_sim.
        if ("fml.menu.mods.info.idstate".equals(key) && arguments.length > 0 && "overload_sim".equals(arguments[0])) {
            // The item group's translated name is passed as the argument to the
            // gui.overload_sim.mod_name translation.
            return I18n.get("gui.overload_sim.mod_name", I18n.get("itemGroup.overload_sim"));
        }
        return FMLTranslations.parseMessage(key, arguments);
    }
}
