/*
 * Game tests for the workstation menu-anchor cache, reached by reflection through the static
 * publish, remove and owner methods of dev.miveza.workstation.WorkstationMenuAnchors. Each test
 * builds a workstation, usually publishes it, then changes something: invalidation, removal, chunk
 * unload, a replacement instance or a swapped block. It then asks owner which controller, if any,
 * a position maps to. Together the tests require that only a published, formed instance still in
 * place answers, and only for its own frame and port blocks, and that re-forming or reattaching
 * does not bring an anchor back without a new publish.
 */
package dev.miveza.gametest;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserPartBlock;
import dev.miveza.workstation.HighEnergyWorkstationBlock;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationStructure;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class WorkstationMenuAnchorGameTests {
    /**
     * Resolves the class by name on every call, and each helper looks up its method each time. A
     * failure inside an invoked method reaches the test wrapped in InvocationTargetException.
     */
    private static Class<?> cache() throws ClassNotFoundException {
        return Class.forName("dev.miveza.workstation.WorkstationMenuAnchors");
    }

    private static void publish(HighEnergyWorkstationBlockEntity host) throws Exception {
        cache().getMethod("publish", HighEnergyWorkstationBlockEntity.class).invoke(null, host);
    }

    private static void remove(HighEnergyWorkstationBlockEntity host) throws Exception {
        cache().getMethod("remove", HighEnergyWorkstationBlockEntity.class).invoke(null, host);
    }

    /**
     * The result is compared by identity with == against one specific instance, or against null.
     */
    private static HighEnergyWorkstationBlockEntity owner(Level level, BlockPos pos) throws Exception {
        return (HighEnergyWorkstationBlockEntity) cache()
                .getMethod("owner", Level.class, BlockPos.class)
                .invoke(null, level, pos);
    }

    /**
     * Computes one structure position from the controller's position and facing via
     * WorkstationStructure.position. The tests treat it as a frame location, and the unformed test
     * places a lone FRAME block there.
     */
    private static BlockPos frame(HighEnergyWorkstationBlockEntity host) {
        return WorkstationStructure.position(host.getBlockPos(), host.facing(), 0, 6, 6);
    }

    /** Publication caches exactly the formed structure keyed to this controller. */
    @GameTest(template = "laser_empty")
    public static void formedSnapshotCachesOnlyItsFramesAndPort(GameTestHelper h) throws Exception {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.EAST);
        h.assertTrue(host.formed(), "the canonical workstation fixture forms");
        publish(host);
        // For each template entry, owner must return this host exactly when the block is a FRAME
        // or the PORT, and null for every other template block, including the controller itself.
        for (Map.Entry<BlockPos, BlockState> entry : host.template().entrySet()) {
            boolean menuPart = entry.getValue().is(LaserContent.FRAME.get())
                    || entry.getValue().is(LaserContent.PORT.get());
            h.assertTrue(owner(h.getLevel(), entry.getKey()) == (menuPart ? host : null),
                    "only this formed template's frames and optical port predict its menu: " + entry.getKey());
        }
        // Eight blocks above the controller lies outside the template, so a FRAME placed there
        // must stay unowned.
        BlockPos outside = host.getBlockPos().above(8);
        h.getLevel().setBlockAndUpdate(outside, ((LaserPartBlock) LaserContent.FRAME.get())
                .defaultBlockState());
        h.assertTrue(owner(h.getLevel(), outside) == null,
                "a nearby loose frame gains no cached anchor");
        h.succeed();
    }

    /** Publishing an unformed controller neither forms nor claims an incomplete shell. */
    @GameTest(template = "laser_empty")
    public static void unformedSnapshotNeverBuildsOrClaimsTheShell(GameTestHelper h) throws Exception {
        // Only the controller and one frame are placed, leaving the shell incomplete. Publishing
        // must not form or claim it, and must give the frame no owner.
        BlockPos origin = h.absolutePos(new BlockPos(10, 2, 10));
        BlockState state = WorkstationContent.CONTROLLER.get().defaultBlockState()
                .setValue(HighEnergyWorkstationBlock.FACING, Direction.NORTH);
        h.getLevel().setBlockAndUpdate(origin, state);
        HighEnergyWorkstationBlockEntity host =
                (HighEnergyWorkstationBlockEntity) h.getLevel().getBlockEntity(origin);
        BlockPos frame = frame(host);
        h.getLevel().setBlockAndUpdate(frame, ((LaserPartBlock) LaserContent.FRAME.get())
                .defaultBlockState());
        publish(host);
        h.assertTrue(!host.formed() && !host.structureClaimed()
                        && owner(h.getLevel(), frame) == null,
                "cache publication cannot form an incomplete shell or grant its loose frame an anchor");
        h.succeed();
    }

    /** Invalidation discards the published snapshot until it is published again. */
    @GameTest(template = "laser_empty")
    public static void invalidatedSnapshotCannotReappearWithoutPublication(GameTestHelper h) throws Exception {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        publish(host);

        // invalidateStructure must drop the published anchor. The checkStructure call that follows
        // re-forms the host but must not restore it; only the second publish does.
        host.invalidateStructure();
        h.assertTrue(owner(h.getLevel(), frame(host)) == null,
                "invalidated formation rejects the old snapshot");

        host.checkStructure();
        h.assertTrue(host.formed() && owner(h.getLevel(), frame(host)) == null,
                "forming again does not revive an unpublished old client snapshot");

        publish(host);
        h.assertTrue(owner(h.getLevel(), frame(host)) == host,
                "a newly published formed snapshot restores its anchor");
        h.succeed();
    }

    /** Removing the controller clears every cached anchor. */
    @GameTest(template = "laser_empty")
    public static void controllerRemovalClearsAllAnchors(GameTestHelper h) throws Exception {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.SOUTH);
        try {
            // The null node shows the fixture has not been through AE initialization yet, so these
            // checks run on a controller whose grid node was never created.
            h.assertTrue(host.getMainNode().getNode() == null,
                    "the fixture still awaits its first AE initialization");
            publish(host);
            // setRemoved alone must clear the anchors of both the frame and the receiver port.
            host.setRemoved();
            h.assertTrue(owner(h.getLevel(), frame(host)) == null
                            && owner(h.getLevel(), host.receiver()) == null,
                    "a removed controller grants no frame or optical-port menu access");
            // Reattaching and re-forming the same instance must not revive the cleared entry
            // without a new publish.
            h.getLevel().getChunkAt(host.getBlockPos()).addAndRegisterBlockEntity(host);
            host.checkStructure();
            h.assertTrue(h.getLevel().getBlockEntity(host.getBlockPos()) == host
                            && host.formed()
                            && owner(h.getLevel(), frame(host)) == null,
                    "the removal hook discarded the old snapshot even if the same instance is reattached");
        } finally {
            // Replaces the controller with air so the reattached instance does not outlive the
            // test.
            h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /** Unloading the controller cannot leave an orphaned cached shell readable. */
    @GameTest(template = "laser_empty")
    public static void controllerChunkUnloadClearsAllAnchors(GameTestHelper h) throws Exception {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.WEST);
        try {
            h.assertTrue(host.getMainNode().getNode() == null,
                    "the fixture still awaits its first AE initialization");
            publish(host);
            // onChunkUnloaded runs before setRemoved. After both, the frame must have no owner,
            // and reattaching and re-forming must not bring one back.
            host.onChunkUnloaded();
            host.setRemoved();
            h.assertTrue(owner(h.getLevel(), frame(host)) == null,
                    "an unloaded controller grants no cached menu access");
            h.getLevel().getChunkAt(host.getBlockPos()).addAndRegisterBlockEntity(host);
            host.checkStructure();
            h.assertTrue(h.getLevel().getBlockEntity(host.getBlockPos()) == host
                            && host.formed()
                            && owner(h.getLevel(), frame(host)) == null,
                    "the unload hook discarded the snapshot even if the same instance is reattached");
        } finally {
            h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /** A same-position replacement instance cannot inherit or erase another instance's snapshot. */
    @GameTest(template = "laser_empty")
    public static void replacementInstanceCannotInheritOrLoseAnotherInstancesSnapshot(GameTestHelper h)
            throws Exception {
        HighEnergyWorkstationBlockEntity previous = WorkstationGameTests.build(h, Direction.NORTH);
        publish(previous);
        // The old instance is saved, its block entity removed, and a new instance at the same
        // position and state is loaded from that save, so both report the same identity().
        CompoundTag saved = previous.saveMachine(h.getLevel().registryAccess());
        BlockPos origin = previous.getBlockPos();
        BlockState state = previous.getBlockState();
        h.getLevel().removeBlockEntity(origin);
        HighEnergyWorkstationBlockEntity replacement =
                new HighEnergyWorkstationBlockEntity(origin, state);
        replacement.loadMachine(saved, h.getLevel().registryAccess());
        h.getLevel().setBlockEntity(replacement);

        replacement.checkStructure();
        h.assertTrue(replacement.formed()
                        && replacement.identity().equals(previous.identity())
                        && owner(h.getLevel(), frame(replacement)) == null,
                "a replacement instance cannot inherit the prior snapshot even with the same restored UUID");
        publish(replacement);

        // A late remove for the old instance must leave the replacement's entry intact. Since both
        // share a position and an identity, the cache must tell them apart as instances.
        remove(previous);
        h.assertTrue(owner(h.getLevel(), frame(replacement)) == replacement,
                "late cleanup from the old instance cannot erase the replacement's published snapshot");
        h.succeed();
    }

    /** A cached position loses its anchor once the part there changes. */
    @GameTest(template = "laser_empty")
    public static void changedPartCannotKeepItsCachedMenuAnchor(GameTestHelper h) throws Exception {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        publish(host);
        // Swapping the published port for a GLASS part must drop its anchor without any publish or
        // remove call.
        BlockPos port = host.receiver();
        h.getLevel().setBlockAndUpdate(port, ((LaserPartBlock) LaserContent.GLASS.get())
                .defaultBlockState());
        h.assertTrue(owner(h.getLevel(), port) == null,
                "a former optical port replaced by glass has no cached menu anchor");
        h.succeed();
    }
}
