// Stand-in for Minecraft's LivingEntity: an entity with health that takes damage.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health;
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    /** Turns the head; nothing in this host reads the head's yaw apart from the body's, so it is not kept. */
    public void setYHeadRot(float yHeadRot) {
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || amount <= 0) return false;
        lastDamageSource = source;
        setHealth(health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }
}
