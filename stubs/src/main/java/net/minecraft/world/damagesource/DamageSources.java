// Stand-in for Minecraft's DamageSources: the game's own damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public final class DamageSources {
    private static final Holder<DamageType> EXPLOSION = Holder.direct(new DamageType("explosion", 0.1F));

    public DamageSource explosion(Entity cause, Entity attacker) {
        return new DamageSource(EXPLOSION, attacker);
    }
}
