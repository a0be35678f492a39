// Stand-in for AE2's AEBaseEntityBlock: a block with an AE2 block entity, an orientation strategy
// whose properties it adds to its states, and the block entity type and tickers set up after
// registration. Its dropped item carries the block entity's dismantle settings, and placing that
// item imports them again.
package appeng.block;

import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.util.SettingsFrom;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Adds the orientation strategy's properties to the block states. It creates the block entity from
 * the type that setBlockEntity stores, and makes none before that call. It hands out the client or
 * server ticker only when asked for that same type.
 */
public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends Block implements EntityBlock {
    private BlockEntityType<T> blockEntityType;
    private BlockEntityTicker<T> clientTicker;
    private BlockEntityTicker<T> serverTicker;

    public AEBaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Called while the block's states are built, so it must not depend on the block's own fields. */
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.none();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        for (Property<?> property : getOrientationStrategy().getProperties()) {
            builder.add(property);
        }
    }

    /** Either ticker may be null for no ticking on that side. */
    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> type,
                               BlockEntityTicker<T> clientTicker, BlockEntityTicker<T> serverTicker) {
        // The blockEntityClass argument is ignored in this stub, unlike AE2, which keeps it to
        // check the type of the block entity it looks up.
        this.blockEntityType = type;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType == null ? null : blockEntityType.create(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityTicker<E> getTicker(Level level, BlockState state, BlockEntityType<E> type) {
        BlockEntityTicker<T> ticker = level.isClientSide ? clientTicker : serverTicker;
        return ticker != null && type == blockEntityType ? (BlockEntityTicker<E>) ticker : null;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof AEBaseBlockEntity host) {
            for (ItemStack drop : drops) {
                if (drop.is(asItem())) {
                    DataComponentMap.Builder builder = DataComponentMap.builder();
                    host.exportSettings(SettingsFrom.DISMANTLE_ITEM, builder, null);
                    DataComponentMap settings = builder.build();
                    for (DataComponentType type : settings.keySet()) {
                        drop.set(type, settings.get(type));
                    }
                }
            }
        }
        return drops;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        if (!level.isClientSide && level.getBlockEntity(position) instanceof AEBaseBlockEntity host) {
            host.importSettings(SettingsFrom.DISMANTLE_ITEM, stack.getComponents(), placer instanceof Player player ? player : null);
        }
    }
}
