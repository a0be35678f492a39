// Stand-in for AE2's AEBaseBlockEntity: a block entity that loads through loadTag, gets ready at the
// end of the server tick it is loaded in, sends its client state as a byte stream in its update tag, notices orientation
// changes of its block state, and exports and imports settings.
package appeng.blockentity;

import appeng.api.orientation.BlockOrientation;
import appeng.util.SettingsFrom;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class AEBaseBlockEntity extends BlockEntity {
    private static final Map<BlockEntityType<?>, Item> ITEMS = new HashMap<>();
    private static final String STREAM_TAG = "#upd";
    /** Server block entities loaded but not yet ready; they get ready when their level's tick ends. */
    private static final List<AEBaseBlockEntity> LOADED = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> {
            for (AEBaseBlockEntity entity : List.copyOf(LOADED)) {
                if (entity.level == event.getLevel()) {
                    LOADED.remove(entity);
                    if (!entity.isRemoved()) entity.onReady();
                }
            }
        });
    }

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The item that stands for block entities of that type (dropped when dismantled, for example). */
    public static void registerBlockEntityItem(BlockEntityType<?> type, Item item) {
        ITEMS.put(type, item);
    }

    protected Item getItemFromBlockEntity() {
        return ITEMS.get(getType());
    }

    public BlockOrientation getOrientation() {
        return BlockOrientation.get(getBlockState());
    }

    protected void onOrientationChanged(BlockOrientation orientation) {
    }

    @Override
    public void setBlockState(BlockState state) {
        BlockOrientation before = getOrientation();
        super.setBlockState(state);
        BlockOrientation after = getOrientation();
        if (!after.equals(before)) {
            onOrientationChanged(after);
        }
    }

    /**
     * The level calls onLoad once the block entity is in place. On the server it gets ready when
     * that tick ends (unless removed by then); on the client at once.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            if (!LOADED.contains(this)) LOADED.add(this);
        } else {
            onReady();
        }
    }

    public void onReady() {
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadTag(tag, registries);
    }

    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
    }

    /** What the client needs, in the order readFromStream reads it. */
    protected void writeToStream(RegistryFriendlyByteBuf data) {
    }

    /** Returns whether the client should redraw the block. */
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        return false;
    }

    protected void saveVisualState(CompoundTag tag) {
    }

    protected void loadVisualState(CompoundTag tag) {
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (level != null) {
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            writeToStream(data);
            byte[] bytes = new byte[data.readableBytes()];
            data.readBytes(bytes);
            tag.putByteArray(STREAM_TAG, bytes);
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (level != null && tag.contains(STREAM_TAG)) {
            readFromStream(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(tag.getByteArray(STREAM_TAG)),
                    level.registryAccess()));
        }
    }

    /** Marks the block entity for saving. */
    public void saveChanges() {
        setChanged();
    }

    /** Sends the block entity's update tag to the clients. */
    public void markForClientUpdate() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The settings as a memory card takes them. */
    public final DataComponentMap exportSettings(SettingsFrom mode, Player player) {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        exportSettings(mode, builder, player);
        return builder.build();
    }

    /** The base block entity has no settings of its own. */
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
    }

    public void importSettings(SettingsFrom mode, DataComponentMap settings, Player player) {
    }
}
