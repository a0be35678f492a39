// Stand-in for Minecraft's ParticleType: a kind of particle, and whether it passes the client's limit.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** Whether clients show it however many particles they already show. */
    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }
}
