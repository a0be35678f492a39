// Stand-in for Minecraft's Mob: a living entity with AI; the host runs no AI, so switching it off
// changes nothing.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) {}
}
