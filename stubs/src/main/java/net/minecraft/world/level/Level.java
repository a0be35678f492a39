// Stand-in for Minecraft's Level: a dimension of the world. It stores blocks and block entities,
// entities and scheduled block ticks, and runs them each tick. Positions within LOADED_RADIUS
// blocks of the origin are loaded; farther ones never are.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final int LOADED_RADIUS = 1 << 16;
    /**
     * Every dimension spans y -64 to 319 here; in Minecraft the dimension type sets it, so the
     * Nether spans 0 to 255.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<BlockEntity> pendingLoad = new ArrayList<>();
    private final Map<BlockPos, ScheduledTick> scheduledTicks = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public boolean hasChunk(int x, int z) {
            // A fixed square always counts as loaded; Minecraft loads and unloads chunks as the
            // game runs.
            return Math.abs(x) < LOADED_RADIUS >> 4 && Math.abs(z) < LOADED_RADIUS >> 4;
        }

        /** The square of chunks that hasChunk reports loaded; none is ever loaded or unloaded. */
        @Override
        public int getLoadedChunksCount() {
            int across = 2 * (LOADED_RADIUS >> 4) - 1;
            return across * across;
        }
    };

    private record ScheduledTick(Block block, long due) {}

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public abstract MinecraftServer getServer();

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public RecipeManager getRecipeManager() {
        return getServer().getRecipeManager();
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    public int getMaxBuildHeight() {
        return MIN_Y + HEIGHT;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return new LevelChunk(this, pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Whether the player may change the block here; the whole loaded world is open. */
    public boolean mayInteract(Player player, BlockPos pos) {
        // Only the world border is checked; Minecraft's server level also refuses spawn-protected
        // blocks.
        return worldBorder.isWithinBounds(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Plain air here outside the build height, where Minecraft gives void air, and at unloaded
        // positions, which Minecraft's server level loads first.
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return Blocks.AIR.defaultBlockState();
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, context);
    }

    public <T> T getCapability(BlockCapability<T, Void> capability, BlockPos pos) {
        return capability.getCapability(this, pos, null);
    }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).is(entity.getBlockState().getBlock())) return;
        entity.setLevel(this);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
        pendingLoad.add(entity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        boolean sameBlock = old.is(state.getBlock());
        if (!isClientSide) old.onRemove(this, pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null) {
            if (sameBlock) existing.setBlockState(state);
            else removeBlockEntity(pos);
        }
        if ((!sameBlock || blockEntities.get(pos) == null) && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(pos, created);
                pendingLoad.add(created);
            }
        }
        if (!isClientSide) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        markAndNotifyBlock(pos, getChunkAt(pos), old, state, flags, recursionLeft);
        return true;
    }

    /**
     * Depth is ignored and neighbour shapes are never updated, as Minecraft does unless
     * UPDATE_KNOWN_SHAPE is set.
     */
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState before, BlockState after, int flags, int depth) {
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, before, after, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, after.getBlock());
    }

    /**
     * Sends nothing; Minecraft's server level sends the change to watching players.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {}

    public void updateNeighborsAt(BlockPos pos, Block from) {
        // Runs at once in enum order; Minecraft uses west, east, down, up, north, south and queues
        // nested updates.
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, from, pos);
        }
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel server) {
            for (ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos))) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
        }
        // Leaves air; Minecraft leaves the block's fluid and scatters drops, which land here at
        // the centre.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Keyed by position alone, so another block's tick at a scheduled position is dropped;
        // Minecraft keys by position and block.
        scheduledTicks.putIfAbsent(pos.immutable(), new ScheduledTick(block, gameTime + delay));
    }

    public boolean addFreshEntity(Entity entity) {
        // Always accepts; Minecraft refuses, for one, an entity whose UUID is already present.
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /**
     * Block light at a position: the brightest emitting block's emission less the light lost on
     * the way (one a step, or the block's light blocking where that is more), read when asked.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The layer is ignored, so sky light queries also get block light.
        Map<BlockPos, Integer> lost = new HashMap<>();
        PriorityQueue<Map.Entry<BlockPos, Integer>> queue = new PriorityQueue<>(Map.Entry.comparingByValue());
        queue.add(Map.entry(pos.immutable(), 0));
        int brightest = 0;
        while (!queue.isEmpty()) {
            Map.Entry<BlockPos, Integer> next = queue.poll();
            BlockPos at = next.getKey();
            int cost = next.getValue();
            if (lost.containsKey(at) || !hasChunkAt(at)) continue;
            lost.put(at, cost);
            BlockState state = getBlockState(at);
            brightest = Math.max(brightest, state.getLightEmission(this, at) - cost);
            int step = cost + Math.max(1, state.getLightBlock(this, at));
            if (step >= 15) continue;
            for (Direction side : Direction.values()) {
                BlockPos from = at.relative(side);
                if (!lost.containsKey(from)) queue.add(Map.entry(from, step));
            }
        }
        return brightest;
    }

    /** Whether the entity's box is clear of every block's collision shape. */
    public boolean noCollision(Entity entity) {
        // Blocks only; Minecraft also counts the world border and collidable entities.
        AABB box = entity.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                if (part.move(pos.getX(), pos.getY(), pos.getZ()).intersects(box)) return false;
            }
        }
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** One game tick of blocks and entities: newly loaded block entities, due block ticks, tickers. */
    protected void tickContents() {
        for (BlockEntity entity : List.copyOf(pendingLoad)) {
            pendingLoad.remove(entity);
            if (!entity.isRemoved() && blockEntities.get(entity.getBlockPos()) == entity) entity.onLoad();
        }
        if (this instanceof ServerLevel server) {
            // Due ticks run in scheduling order, not sorted by due time and priority as in
            // Minecraft.
            for (Map.Entry<BlockPos, ScheduledTick> tick : List.copyOf(scheduledTicks.entrySet())) {
                if (tick.getValue().due() > gameTime) continue;
                scheduledTicks.remove(tick.getKey());
                BlockState state = getBlockState(tick.getKey());
                if (state.is(tick.getValue().block())) state.tick(server, tick.getKey(), random);
            }
        }
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            if (entity.isRemoved() || blockEntities.get(entity.getBlockPos()) != entity) continue;
            tickBlockEntity(entity);
        }
        entities.removeIf(Entity::isRemoved);
        for (Entity entity : List.copyOf(entities)) entity.tick();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T entity) {
        BlockState state = getBlockState(entity.getBlockPos());
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) entity.getType());
        if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
    }

    public RandomSource getRandom() {
        return random;
    }
}
