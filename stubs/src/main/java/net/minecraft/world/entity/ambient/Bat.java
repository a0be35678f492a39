// Stand-in for Minecraft's Bat: a small flying mob with 6 health; it never rests here.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Bat extends Mob {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    @Override
    public float getMaxHealth() {
        return 6.0F;
    }

    public void setResting(boolean resting) {}
}
