// Stand-in for AE2's MenuLocators: the menu host locators, and how they travel with the open-menu
// data.
package appeng.menu.locator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MenuLocators {
    /** Finds the block entity at a position in the player's level. */
    private record BlockEntityLocator(BlockPos pos) implements MenuHostLocator {
        @Override
        public <T> T locate(Player player, Class<T> hostType) {
            BlockEntity entity = player.level().getBlockEntity(pos);
            return hostType.isInstance(entity) ? hostType.cast(entity) : null;
        }
    }

    private MenuLocators() {}

    public static MenuHostLocator forBlockEntity(BlockEntity entity) {
        return new BlockEntityLocator(entity.getBlockPos().immutable());
    }

    public static void writeToPacket(FriendlyByteBuf buf, MenuHostLocator locator) {
        if (!(locator instanceof BlockEntityLocator blockEntity)) {
            throw new IllegalArgumentException("unknown menu host locator: " + locator);
        }
        buf.writeBlockPos(blockEntity.pos());
    }

    public static MenuHostLocator readFromPacket(FriendlyByteBuf buf) {
        return new BlockEntityLocator(buf.readBlockPos());
    }
}
