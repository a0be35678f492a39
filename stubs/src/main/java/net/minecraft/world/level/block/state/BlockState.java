// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private List<BlockState> siblings;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    void link(List<BlockState> all) {
        siblings = all;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean is(Holder<Block> holder) {
        return holder.value() == block;
    }

    public boolean isAir() {
        return block.properties().isAir;
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable || isAir();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    /** How much light the block keeps from passing through it (0..15). */
    public int getLightBlock(BlockGetter level, BlockPos pos) {
        return block.getLightBlock(this, level, pos);
    }

    /** Whether sky light passes down through the block undimmed. */
    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return block.propagatesSkylightDown(this, level, pos);
    }

    public int getLightEmission() {
        return block.properties().lightEmission.applyAsInt(this);
    }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        // Ignores level and pos and returns the state's own emission, whereas NeoForge asks the
        // block with the level and position.
        return getLightEmission();
    }

    /** Whether the face toward the neighbour is hidden by it. */
    public boolean skipRendering(BlockState neighbor, Direction direction) {
        return block.skipRendering(this, neighbor, direction);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public void onRemove(Level level, BlockPos pos, BlockState replacement, boolean moved) {
        block.onRemove(this, level, pos, replacement, moved);
    }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) {
        block.onPlace(this, level, pos, old, moved);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighbor, BlockPos neighborPos) {
        // Always passes false as moved-by-piston, whereas Minecraft's handleNeighborChanged takes
        // that flag from its caller.
        block.neighborChanged(this, level, pos, neighbor, neighborPos, false);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return block.getDrops(this, params);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        if (values.get(property).equals(value)) return this;
        for (BlockState sibling : siblings) {
            boolean match = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                Object wanted = entry.getKey() == property ? value : entry.getValue();
                if (!sibling.values.get(entry.getKey()).equals(wanted)) {
                    match = false;
                    break;
                }
            }
            if (match) return sibling;
        }
        throw new IllegalStateException("No state of " + block + " with " + property + "=" + value);
    }

    @Override
    public String toString() {
        // Properties print in Java map form, as {facing=north}, not as Minecraft's [facing=north].
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
