/*
 * Server-side block updates are forwarded to OpticalChanges so laser logic can react when a block
 * changes. The hook runs after the level has stored the new state and sent its notifications, and
 * skips the client copy of the level.
 */
package dev.miveza.mixin;

import dev.miveza.laser.OpticalChanges;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets the base Level class, so the hook covers every level type that inherits
 * markAndNotifyBlock.
 */
@Mixin(value = Level.class, remap = false)
public abstract class LaserBlockChangeMixin {
    /**
     * Injecting at RETURN means neighbours and listeners have already been notified when
     * OpticalChanges sees the change.
     */
    @Inject(method = "markAndNotifyBlock", at = @At("RETURN"))
    private void opticalChange(BlockPos pos, LevelChunk chunk, BlockState before, BlockState after, int flags,
            int depth, CallbackInfo ci) {
        Level level = (Level) (Object) this;
        // The new state is read back from the world rather than taken from the after argument, so
        // OpticalChanges receives whatever is actually stored at pos once the update finishes.
        if (!level.isClientSide) OpticalChanges.changed(level, pos, before, level.getBlockState(pos));
    }
}
