// Stand-in for Minecraft's SoundEvents: the game's own sounds that the mod names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers one sound only; the game's class registers every vanilla sound.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> GENERIC_EXPLODE = register("entity.generic.explode");

    private SoundEvents() {}

    private static Holder<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.wrapAsHolder(Registry.register(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id)));
    }
}
