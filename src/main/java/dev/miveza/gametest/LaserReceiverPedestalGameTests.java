/*
 * GameTests for the receiver laser machine's pedestal multiblock: a receiver controller sitting in
 * a 7x7, two-layer frame pedestal, with a 7x7x7 sphere shell above it. fixture maps each cell, as
 * an offset from the controller, to a material letter. pedestal places those blocks around a
 * controller, and forms checks that the structure forms in each facing and that removing one
 * corner unforms it. Further tests save and reload the machine, copy its stream and visual
 * snapshots to a fresh entity through reflection, load saves that lack the layout marker as the
 * older 343-cell sphere, and run survival auto-construction against an exact material inventory.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.laser.LaserAutoConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserStructureGeometry;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserReceiverPedestalGameTests {
    /**
     * Sphere shell indexed [up][forward][right], each running -3..3 after the +3 shift in fixture:
     * 'F' frame, 'G' glass, 'P' the single port, '.' air. Counting gives 41 frames, 56 glass and 1
     * port, which the survival test supplies alongside the 97 pedestal frames.
     */
    private static final String[][] SPHERE = {
        {".......", ".......", "..GFG..", "..FFF..", "..GFG..", ".......", "......."},
        {".......", ".GGFGG.", ".G...G.", ".F...F.", ".G...G.", ".GGFGG.", "......."},
        {"..GFG..", ".G...G.", "G.....G", "F.....F", "G.....G", ".G...G.", "..GFG.."},
        {"..FPF..", ".F...F.", "F.....F", "F.....F", "F.....F", ".F...F.", "..FFF.."},
        {"..GFG..", ".G...G.", "G.....G", "F.....F", "G.....G", ".G...G.", "..GFG.."},
        {".......", ".GGFGG.", ".G...G.", ".F...F.", ".G...G.", ".GGFGG.", "......."},
        {".......", ".......", "..GFG..", "..FFF..", "..GFG..", ".......", "......."}
    };

    /**
     * Turns a controller-relative (right, up, forward) triple into a world offset for the given
     * facing. For example, WEST maps (0, 4, 3) to (3, 4, 0), the pos.east(3).above(4) centre
     * asserted later, and DOWN maps it to (0, 3, -4), i.e. above(3).north(4).
     */
    private static BlockPos local(Direction facing, int right, int up, int forward) {
        return switch (facing) {
            case NORTH -> new BlockPos(right, up, forward);
            case SOUTH -> new BlockPos(-right, up, -forward);
            case WEST -> new BlockPos(forward, up, -right);
            case EAST -> new BlockPos(-forward, up, right);
            case UP -> new BlockPos(-right, -forward, -up);
            case DOWN -> new BlockPos(right, forward, -up);
        };
    }

    /**
     * Insertion order is pedestal first, then sphere; both map to the same cells for every facing,
     * which is why expected templates can be rebuilt from it.
     */
    private static Map<BlockPos, Character> fixture(Direction facing) {
        var result = new LinkedHashMap<BlockPos, Character>();
        // Pedestal: up -1..0, forward 0..6, right -3..3, so 2*7*7 = 98 cells. Only the origin is
        // the controller 'C'; the other 97 are frames.
        for (int y = -1; y <= 0; y++) {
            for (int z = 0; z <= 6; z++) {
                for (int x = -3; x <= 3; x++) {
                    result.put(local(facing, x, y, z), x == 0 && y == 0 && z == 0 ? 'C' : 'F');
                }
            }
        }
        // Sphere: up 1..7 and forward 0..6, so it never overlaps the pedestal layers and no put
        // overwrites. 98 + 343 = 441 cells in total, the member count asserted in forms.
        for (int y = -3; y <= 3; y++) {
            for (int z = -3; z <= 3; z++) {
                for (int x = -3; x <= 3; x++) {
                    result.put(
                        local(facing, x, y + 4, z + 3),
                        SPHERE[y + 3][z + 3].charAt(x + 3)
                    );
                }
            }
        }
        return result;
    }

    /**
     * Writes every fixture cell into the level, including explicit air, so leftover blocks cannot
     * satisfy or break the shape. Returns the block entity created at the controller position.
     */
    private static LaserMachineBlockEntity pedestal(
        GameTestHelper h,
        BlockPos controller,
        Direction facing
    ) {
        for (var entry : fixture(facing).entrySet()) {
            Block block = switch (entry.getValue()) {
                case 'C' -> LaserContent.machine(LaserKind.RECEIVER);
                case 'F' -> LaserContent.FRAME.get();
                case 'G' -> LaserContent.GLASS.get();
                case 'P' -> LaserContent.PORT.get();
                default -> Blocks.AIR;
            };
            var state = block.defaultBlockState();
            // Only the controller state gets FACING; setting a property a block state lacks
            // throws, so frames, glass and port keep their defaults.
            if (entry.getValue() == 'C') {
                state = state.setValue(LaserMachineBlock.FACING, facing);
            }
            h.getLevel().setBlockAndUpdate(controller.offset(entry.getKey()), state);
        }
        return (LaserMachineBlockEntity) h.getLevel().getBlockEntity(controller);
    }

    /**
     * Shared body for the six facing tests: place, check, assert geometry and template, then break
     * one corner and recheck.
     */
    private static void forms(GameTestHelper h, Direction facing) {
        var pos = h.absolutePos(new BlockPos(12, 10, 12));
        var host = pedestal(h, pos, facing);
        // checkStructure must run before formed, center or structure are read, since placement
        // alone does not trigger these assertions' state.
        host.checkStructure();
        h.assertTrue(
            host.formed(),
            "independent pedestal receiver forms facing " + facing + " (status=" + host.status() + ")"
        );
        h.assertTrue(
            host.center().equals(pos.offset(local(facing, 0, 4, 3))),
            "sphere center is three forward and four up from its accessible controller"
        );
        h.assertTrue(host.structure().members().size() == 441, "both pedestal layers and complete sphere envelope are reserved");
        var expected = new LinkedHashMap<BlockPos, LaserStructureGeometry.Part>();
        // Converts the same fixture letters to Part values; Map.equals compares entries regardless
        // of insertion order, so only the cell set and each part must match.
        fixture(facing).forEach((offset, part) -> expected.put(offset, switch (part) {
            case 'C' -> LaserStructureGeometry.Part.CONTROLLER;
            case 'F' -> LaserStructureGeometry.Part.FRAME;
            case 'G' -> LaserStructureGeometry.Part.GLASS;
            case 'P' -> LaserStructureGeometry.Part.PORT;
            default -> LaserStructureGeometry.Part.AIR;
        }));
        h.assertTrue(
            host.receiverPedestalLayout() && host.structureTemplate().equals(expected),
            "published host template exactly matches independently placed pedestal cells"
        );
        // local(0, 1, 3) is SPHERE[0][3].charAt(3), the 'F' in the bottom layer's middle row.
        h.assertTrue(
            h.getLevel().getBlockState(pos.offset(local(facing, 0, 1, 3)))
                .is(LaserContent.FRAME.get()),
            "former sphere-bottom controller is a frame"
        );
        // local(0, 4, 0) is the 'P' in the middle layer's nearest row, on the sphere's controller
        // side.
        h.assertTrue(
            h.getLevel().getBlockState(pos.offset(local(facing, 0, 4, 0)))
                .is(LaserContent.PORT.get()),
            "sphere keeps the upstream optical port"
        );

        // local(-3, -1, 6) is the lower layer's far-left cell at the back of the pedestal.
        h.getLevel().setBlockAndUpdate(
            pos.offset(local(facing, -3, -1, 6)),
            Blocks.AIR.defaultBlockState()
        );
        host.checkStructure();
        h.assertTrue(
            !host.formed(),
            "removing a lower rear pedestal corner invalidates containment"
        );
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void receiverPedestalFacesNorth(GameTestHelper h) {
        forms(h, Direction.NORTH);
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void receiverPedestalFacesSouth(GameTestHelper h) {
        forms(h, Direction.SOUTH);
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void receiverPedestalFacesEast(GameTestHelper h) {
        forms(h, Direction.EAST);
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void receiverPedestalFacesWest(GameTestHelper h) {
        forms(h, Direction.WEST);
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void receiverPedestalFacesUp(GameTestHelper h) {
        forms(h, Direction.UP);
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void receiverPedestalFacesDown(GameTestHelper h) {
        forms(h, Direction.DOWN);
    }

    /**
     * Save, tamper with the clocks in the tag, load, then tick once; the assertions require
     * resources and clocks to come out unchanged and the machine still formed without explosion.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void pedestalLayoutReloadPreservesPaidResources(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(12, 10, 12));
        var host = pedestal(h, pos, Direction.WEST);
        host.checkStructure();
        // The test runs its one tick with the machine disabled.
        host.setEnabled(false);
        host.energy().load(1_024_000_000_000L);
        host.particles().load(7L);
        host.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);

        var saved = host.saveMachine(h.getLevel().registryAccess());
        h.assertTrue(
            saved.getBoolean("ReceiverPedestalLayout"),
            "newly placed receivers persist their own layout marker"
        );
        // These tag values replace whatever the save held, so the later equality checks prove
        // loadMachine reads them back rather than recomputing them.
        saved.putInt("FuelRemaining", 72);
        saved.putInt("ParticleRemaining", 12);
        saved.putString("ActiveFuel", "overload_sim:nether_star");
        host.loadMachine(saved, h.getLevel().registryAccess());
        host.tick();
        h.assertTrue(
            host.formed()
                && !host.explosionTriggered()
                && host.center().equals(pos.east(3).above(4)),
            "saved pedestal reloads in its original geometry"
        );
        h.assertTrue(
            host.energy().stored() == 1_024_000_000_000L
                && host.particles().stored() == 7L
                && host.fuelInput().getStackInSlot(0).getCount() == 2
                && host.fuelRemaining() == 72
                && host.particleRemaining() == 12,
            "layout reload preserves inventory and already-paid clocks"
        );
        host.particles().load(0L);
        h.succeed();
    }

    /**
     * Fresh entity with the source's position and state, so a snapshot read starts from default
     * fields; it is only attached to the level, not placed in it.
     */
    private static LaserMachineBlockEntity copy(GameTestHelper h, LaserMachineBlockEntity source) {
        var target = new LaserMachineBlockEntity(source.getBlockPos(), source.getBlockState());
        target.setLevel(h.getLevel());
        return target;
    }

    /**
     * Calls a non-public single-argument method declared directly on LaserMachineBlockEntity;
     * getDeclaredMethod does not search superclasses, and exceptions from the call arrive wrapped
     * in InvocationTargetException.
     */
    private static Object invokeSnapshot(
        LaserMachineBlockEntity host,
        String name,
        Class<?> argumentType,
        Object argument
    ) throws ReflectiveOperationException {
        var method = LaserMachineBlockEntity.class.getDeclaredMethod(name, argumentType);
        method.setAccessible(true);
        return method.invoke(host, argument);
    }

    /**
     * Checks one copy against the layout it should have: pedestal copies carry a 441-cell
     * template, legacy ones 343. The private visualCenter field is read reflectively to match the
     * public center.
     */
    private static void assertSnapshot(
        GameTestHelper h,
        LaserMachineBlockEntity copy,
        boolean pedestal,
        BlockPos center
    ) throws ReflectiveOperationException {
        h.assertTrue(
            copy.receiverPedestalLayout() == pedestal && copy.center().equals(center),
            "snapshot preserves the receiver layout used to derive its geometry"
        );
        var visualCenter = LaserMachineBlockEntity.class.getDeclaredField("visualCenter");
        visualCenter.setAccessible(true);
        h.assertTrue(
            center.equals(visualCenter.get(copy)),
            "snapshot transmits the authoritative sphere center"
        );
        h.assertTrue(
            copy.structureTemplate().size() == (pedestal ? 441 : 343),
            "rendering receives exactly the matching per-host template"
        );
    }

    /**
     * Round-trips the stream snapshot for a DOWN pedestal, then for the same source reloaded as
     * legacy, reusing one buffer.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void streamSnapshotRetainsBothReceiverLayouts(GameTestHelper h)
        throws ReflectiveOperationException {
        var pos = h.absolutePos(new BlockPos(12, 10, 12));
        var source = pedestal(h, pos, Direction.DOWN);
        source.checkStructure();
        // The buffer is created with the level's registry access, and the finally block releases
        // it even if an assertion throws.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
        try {
            invokeSnapshot(source, "writeToStream", RegistryFriendlyByteBuf.class, buffer);
            var target = copy(h, source);
            invokeSnapshot(target, "readFromStream", RegistryFriendlyByteBuf.class, buffer);
            // DOWN maps local (0, 4, 3) to (0, 3, -4), hence above(3).north(4).
            assertSnapshot(h, target, true, pos.above(3).north(4));
            h.assertTrue(
                target.receiverVisualFacing() == Direction.DOWN && buffer.readableBytes() == 0,
                "snapshot retains vertical controller facing and consumes its complete packet"
            );

            // Dropping the marker from the save and reloading makes the source use the legacy
            // layout; the test then expects a centre of pos.north(3) and a 343-cell template.
            source.invalidateStructure();
            var legacy = source.saveMachine(h.getLevel().registryAccess());
            legacy.remove("ReceiverPedestalLayout");
            source.loadMachine(legacy, h.getLevel().registryAccess());
            // clear resets both indices so the second packet starts at index zero and
            // readableBytes again measures only unread data.
            buffer.clear();
            invokeSnapshot(source, "writeToStream", RegistryFriendlyByteBuf.class, buffer);
            target = copy(h, source);
            invokeSnapshot(target, "readFromStream", RegistryFriendlyByteBuf.class, buffer);
            assertSnapshot(h, target, false, pos.north(3));
            h.assertTrue(
                buffer.readableBytes() == 0,
                "legacy receiver snapshot consumes the same packet schema"
            );
        } finally {
            buffer.release();
        }
        h.succeed();
    }

    /**
     * Same two-layout check as the stream test but through the CompoundTag visual state, with a
     * WEST pedestal.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void visualTagSnapshotRetainsBothReceiverLayouts(GameTestHelper h)
        throws ReflectiveOperationException {
        var pos = h.absolutePos(new BlockPos(12, 10, 12));
        var source = pedestal(h, pos, Direction.WEST);
        source.checkStructure();
        var tag = new CompoundTag();
        invokeSnapshot(source, "saveVisualState", CompoundTag.class, tag);
        var target = copy(h, source);
        invokeSnapshot(target, "loadVisualState", CompoundTag.class, tag);
        assertSnapshot(h, target, true, pos.east(3).above(4));

        source.invalidateStructure();
        var legacy = source.saveMachine(h.getLevel().registryAccess());
        legacy.remove("ReceiverPedestalLayout");
        source.loadMachine(legacy, h.getLevel().registryAccess());
        tag = new CompoundTag();
        invokeSnapshot(source, "saveVisualState", CompoundTag.class, tag);
        target = copy(h, source);
        invokeSnapshot(target, "loadVisualState", CompoundTag.class, tag);
        // In the legacy layout with WEST facing, the expected centre is pos.above(3) instead of
        // east(3).above(4).
        assertSnapshot(h, target, false, pos.above(3));
        h.succeed();
    }

    /**
     * Builds the older receiver through the other test class's helper; that save must reload
     * formed as the 343-cell sphere centred at pos.above(3), keeping resources and the tampered
     * clocks.
     */
    @GameTest(template = "laser_empty")
    public static void receiverWithoutLayoutMarkerKeepsChargedLegacySphere(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(8, 2, 8));
        var host = LaserMachineGameTests.build(h, pos, LaserKind.RECEIVER, Direction.WEST);
        host.checkStructure();
        host.setEnabled(false);
        host.energy().load(1_024_000_000_000L);
        host.particles().load(7L);
        host.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);

        var old = host.saveMachine(h.getLevel().registryAccess());
        // Removing the marker makes the save look like one written without it.
        old.remove("ReceiverPedestalLayout");
        old.putInt("FuelRemaining", 72);
        old.putInt("ParticleRemaining", 12);
        old.putString("ActiveFuel", "overload_sim:nether_star");
        host.loadMachine(old, h.getLevel().registryAccess());
        host.tick();
        h.assertTrue(
            host.formed()
                && !host.explosionTriggered()
                && host.center().equals(pos.above(3))
                && host.structure().members().size() == 343,
            "unmarked charged saves retain the valid legacy sphere without reconstruction or explosion"
        );
        h.assertTrue(
            host.energy().stored() == 1_024_000_000_000L
                && host.particles().stored() == 7L
                && host.fuelInput().getStackInSlot(0).getCount() == 2
                && host.fuelRemaining() == 72
                && host.particleRemaining() == 12,
            "legacy load preserves resources and paid fuel windows"
        );

        // After a legacy load, saving writes the marker explicitly as false, so a further reload
        // keeps the legacy layout.
        var saved = host.saveMachine(h.getLevel().registryAccess());
        h.assertTrue(
            saved.contains("ReceiverPedestalLayout")
                && !saved.getBoolean("ReceiverPedestalLayout"),
            "a subsequent save explicitly retains the legacy layout"
        );
        host.loadMachine(saved, h.getLevel().registryAccess());
        host.checkStructure();
        h.assertTrue(
            host.formed() && !host.explosionTriggered() && host.center().equals(pos.above(3)),
            "explicit legacy layout survives another reload"
        );
        host.particles().load(0L);
        h.succeed();
    }

    /**
     * Only the controller is placed; auto-construction must place everything else from the fake
     * player's survival inventory.
     */
    @GameTest(template = "laser_pedestal_empty")
    public static void survivalBuildUsesPedestalMaterialsWithoutResettingResources(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(12, 10, 12));
        h.getLevel().setBlockAndUpdate(
            pos,
            LaserContent.machine(LaserKind.RECEIVER).defaultBlockState()
                .setValue(LaserMachineBlock.FACING, Direction.NORTH)
        );
        var host = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
        var player = FakePlayerFactory.get(
            h.getLevel(),
            new GameProfile(UUID.randomUUID(), "pedestal-builder")
        );
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setPos(pos.getCenter());
        // One pedestal frame is already in place, so the build has one block fewer to place.
        h.getLevel().setBlockAndUpdate(
            pos.offset(-3, -1, 6),
            LaserContent.FRAME.get().defaultBlockState()
        );

        // Exact counts: 97 pedestal + 41 sphere frames = 138, minus the pre-placed one = 137 (64 +
        // 64 + 9); 56 glass; 1 port. Everything is used up only if each material count is exact.
        player.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 64));
        player.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 64));
        player.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 9));
        player.getInventory().add(new ItemStack(LaserContent.GLASS.get(), 56));
        player.getInventory().add(new ItemStack(LaserContent.PORT.get(), 1));
        host.energy().load(1_234L);
        host.particles().load(4L);
        var result = LaserAutoConstruction.build(player, host);
        // 195 blocks would be needed with only the controller placed; the pre-placed frame leaves
        // 194.
        h.assertTrue(
            result.successful() && result.placed() == 194 && host.formed(),
            "one existing pedestal frame reduces the 195 missing blocks to 194 (result=" + result + ")"
        );
        h.assertTrue(
            player.getInventory().isEmpty()
                && host.energy().stored() == 1_234L
                && host.particles().stored() == 4L,
            "both pedestal layers consume exact survival materials and preserve stored resources"
        );
        host.particles().load(0L);
        h.succeed();
    }
}
