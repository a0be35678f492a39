// Stand-in for Minecraft's GameTestHelper: what a game test sees of its area, its checks, and the
// work it schedules on the test's own tick count.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    final List<Scheduled> scheduled = new ArrayList<>();
    Runnable succeedWhen;
    long tick;
    boolean succeeded;

    record Scheduled(long at, Runnable action) {}

    GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(BlockPos relative, BlockState state) {
        level.setBlock(absolutePos(relative), state, Block.UPDATE_ALL);
    }

    public BlockEntity getBlockEntity(BlockPos relative) {
        return level.getBlockEntity(absolutePos(relative));
    }

    /** A new entity of the type standing at the bottom centre of the relative position, added to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E entity = type.create(level);
        BlockPos pos = absolutePos(relative);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A player in the given game mode standing at the test's origin. */
    public Player makeMockPlayer(GameType gameType) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level);
        player.setGameMode(gameType);
        player.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        return player;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        succeeded = true;
    }

    /** Succeeds on the first tick on which the check runs without failing. */
    public void succeedWhen(Runnable check) {
        succeedWhen = check;
    }

    public void runAtTickTime(long at, Runnable action) {
        scheduled.add(new Scheduled(at, action));
    }

    public void runAfterDelay(long delay, Runnable action) {
        runAtTickTime(tick + delay, action);
    }
}
