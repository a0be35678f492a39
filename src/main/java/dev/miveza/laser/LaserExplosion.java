/*
 * Runs spherical explosions whose block clearing is spread over ticks, up to a per-tick budget per
 * level. trigger checks settings, posts a cancellable event and shuts the host down. It then plays
 * the effects and damages entities at once, and queues a Blast. tick runs after each level tick
 * and walks the queued blasts' bounding boxes in order, breaking the cells that lie inside the
 * sphere until the budget runs out.
 */
package dev.miveza.laser;

import dev.miveza.api.LaserEvents;
import dev.miveza.config.MachineSettings;
import dev.miveza.core.ExplosionSphere;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** 按每刻预算分批清除方块的球形爆炸。 */
public final class LaserExplosion {
    /**
     * Pending blasts per server level, cleared first-in first-out. tick drops a level's entry once
     * its queue is empty.
     */
    private static final Map<ServerLevel, ArrayDeque<Blast>> JOBS = new WeakHashMap<>();

    /**
     * Scan state for one explosion: the cube of side 2·radius+1 around the centre, clipped
     * vertically to the build height and walked by a single cursor.
     */
    private static final class Blast {
        final BlockPos center;
        final int radius;
        final int minX;
        final int minY;
        final int minZ;
        final int width;
        final int height;
        int cursor;

        Blast(ServerLevel level, BlockPos center, int radius) {
            this.center = center.immutable();
            this.radius = radius;
            minX = center.getX() - radius;
            minZ = center.getZ() - radius;
            width = radius * 2 + 1;
            // Clipping Y means a blast near the world top or bottom scans fewer layers. A height
            // of 0 makes the blast done at once.
            minY = Math.max(level.getMinBuildHeight(), center.getY() - radius);
            height = Math.max(0, Math.min(level.getMaxBuildHeight(), center.getY() + radius + 1) - minY);
        }

        boolean done() {
            return cursor >= width * width * height;
        }

        /**
         * Decodes the cursor with x fastest, then z, then y. With radius 2 (width 5), cursor 27
         * gives x offset 27 % 5 = 2, y layer 27 / 25 = 1 and z offset (27 / 5) % 5 = 0.
         */
        BlockPos next() {
            int c = cursor++;
            return new BlockPos(minX + c % width,
                    minY + (c / (width * width)),
                    minZ + (c / width) % width);
        }

        boolean contains(BlockPos pos) {
            return ExplosionSphere.contains(radius,
                    pos.getX() - center.getX(),
                    pos.getY() - center.getY(),
                    pos.getZ() - center.getZ());
        }
    }

    private LaserExplosion() {
    }

    public static void trigger(LaserMachineBlockEntity host) {
        if (!LaserSettings.explosionEnabled() || !(host.getLevel() instanceof ServerLevel level)
                || host.explosionTriggered()) {
            return;
        }
        BlockPos centerBlock = host.center().immutable();
        // The reason depends on whether the host is formed. The radius used later is the one the
        // event reports after posting, not the settings value directly.
        var event = new LaserEvents.BeforeExplosion(
                level, host.getBlockPos(), centerBlock,
                host.formed() ? "particle_overflow" : "containment_broken",
                MachineSettings.intValue(MachineSettings.EXPLOSION_RADIUS));
        NeoForge.EVENT_BUS.post(event);
        // Settings are checked again because listeners ran in between. A false result from
        // markExplosionTriggered also stops the explosion here.
        if (event.isCanceled() || !LaserSettings.explosionEnabled()
                || !host.markExplosionTriggered()) {
            return;
        }
        // 清空粒子并停机。
        host.particles().load(0L);
        host.setEnabled(false);
        host.sync();
        host.saveChanges();
        int radius = event.radiusBlocks();
        // Only block clearing is deferred; the particles, sound and damage below happen in this
        // call.
        JOBS.computeIfAbsent(level, ignored -> new ArrayDeque<>())
                .add(new Blast(level, centerBlock, radius));
        Vec3 center = centerBlock.getCenter();
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                center.x, center.y, center.z, 1, 0, 0, 0, 0);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 6.0f, 0.65f);
        // 对爆炸球体内的生物造成伤害。
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(centerBlock).inflate(radius))) {
            // Entities are gathered by the cube around the centre block, then filtered by the same
            // sphere test using their exact position relative to the block's centre point. Each
            // one inside takes 80 damage from an explosion source with no attacker.
            if (ExplosionSphere.contains(radius,
                    entity.getX() - center.x,
                    entity.getY() - center.y,
                    entity.getZ() - center.z)) {
                entity.hurt(level.damageSources().explosion(null, null), 80.0f);
            }
        }
    }
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // 爆炸被禁用时立即放弃尚未完成的清理；已破坏的方块保持原状。
        if (!LaserSettings.explosionEnabled()) {
            JOBS.remove(level);
            return;
        }
        ArrayDeque<Blast> jobs = JOBS.get(level);
        if (jobs == null) return;
        // The budget counts scanned cells, not broken ones, so cells outside the sphere use it
        // too. Budget left after one blast finishes carries on to the next queued blast.
        int budget = LaserSettings.blastBudget();
        while (budget > 0 && !jobs.isEmpty()) {
            Blast job = jobs.peek();
            while (budget > 0 && !job.done()) {
                --budget;
                BlockPos pos = job.next();
                if (job.contains(pos)) LaserNetwork.breakCell(level, pos);
            }
            if (job.done()) jobs.remove();
        }
        if (jobs.isEmpty()) JOBS.remove(level);
    }

}
