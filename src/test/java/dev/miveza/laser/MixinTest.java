package dev.miveza.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.fml.loading.MixinAgent;

import org.junit.jupiter.api.Test;

/** In the package of OpticalChanges, to read its cached cells and revision. */
class MixinTest {
    @Test
    void aBlockChangeReachesOpticalChangesThroughTheAppliedMixin() {
        ServerLevel level = HostLoader.start().server().overworld();
        BlockPos pos = new BlockPos(40, 80, -40);
        assertTrue(OpticalChanges.block(level, pos).isAir());
        long revision = OpticalChanges.revision(level);
        BlockState emitter = LaserContent.machine(LaserKind.EMITTER).defaultBlockState();
        level.setBlockAndUpdate(pos, emitter);
        // Nothing calls OpticalChanges.changed but LaserBlockChangeMixin, injected into Level: the
        // cached air is dropped and the revision moves on.
        assertEquals(emitter, OpticalChanges.block(level, pos));
        assertTrue(OpticalChanges.revision(level) > revision);
        assertEquals(List.of(), MixinAgent.failures());
    }
}
