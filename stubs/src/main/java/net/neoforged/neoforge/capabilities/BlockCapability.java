// Stand-in for NeoForge's BlockCapability: a kind of handler that blocks expose, looked up through
// the providers registered for block entity types.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> type;
    private final Map<BlockEntityType<?>, ICapabilityProvider<? super BlockEntity, C, T>> providers = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> type) {
        return new BlockCapability<>(name, type);
    }

    public ResourceLocation name() {
        return name;
    }

    public Class<T> typeClass() {
        return type;
    }

    @SuppressWarnings("unchecked")
    <B extends BlockEntity> void register(BlockEntityType<B> entityType, ICapabilityProvider<? super B, C, T> provider) {
        providers.put(entityType, (ICapabilityProvider<? super BlockEntity, C, T>) provider);
    }

    /** The capability of the block entity at pos, or null. */
    public T getCapability(Level level, BlockPos pos, C context) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null || entity.isRemoved()) return null;
        ICapabilityProvider<? super BlockEntity, C, T> provider = providers.get(entity.getType());
        return provider == null ? null : provider.getCapability(entity, context);
    }
}
