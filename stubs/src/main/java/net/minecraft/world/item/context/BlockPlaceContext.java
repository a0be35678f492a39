// Stand-in for Minecraft's BlockPlaceContext: a player placing a block from a stack.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockPos pos;

    public BlockPlaceContext(Level level, Player player, ItemStack stack, BlockPos pos) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.pos = pos;
    }

    /** Placing against the clicked face: in the clicked cell when it may be replaced, else beside it. */
    public BlockPlaceContext(UseOnContext use) {
        this(use.getLevel(), use.getPlayer(), use.getItemInHand(),
                use.getLevel().getBlockState(use.getClickedPos()).canBeReplaced()
                        ? use.getClickedPos() : use.getClickedPos().relative(use.getClickedFace()));
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return stack;
    }

    public BlockPos getClickedPos() {
        return pos;
    }

    public Direction getHorizontalDirection() {
        return player == null ? Direction.NORTH : player.getDirection();
    }

    /** The direction the player looks most along; a player looking level looks horizontally. */
    public Direction getNearestLookingDirection() {
        if (player == null) return Direction.NORTH;
        if (player.getXRot() > 45) return Direction.DOWN;
        if (player.getXRot() < -45) return Direction.UP;
        return player.getDirection();
    }
}
