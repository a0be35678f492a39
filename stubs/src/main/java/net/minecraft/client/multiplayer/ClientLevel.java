// Stand-in for Minecraft's ClientLevel: the client's copy of a server level. It gets each block
// change and block entity update the server sends (blockUpdated), keeps its own block entities,
// made on the client and loaded from the server's update data, and ticks them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level server;
    private final ClientChunkCache chunks;
    private final Set<BlockPos> withBlockEntities = new LinkedHashSet<>();

    public ClientLevel(Level server) {
        super(server.dimension(), true);
        this.server = server;
        this.chunks = new ClientChunkCache(this, server.getChunkSource());
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The recipes the server sends on joining, delivered in-process: the server's own. */
    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunks;
    }

    /** What the server sent for a position: its block, then its block entity's update data. */
    public void blockUpdated(BlockPos pos) {
        BlockState state = server.getBlockState(pos);
        if (getBlockState(pos) != state) setBlock(pos, state, Block.UPDATE_CLIENTS);
        BlockEntity source = server.getBlockEntity(pos);
        BlockEntity copy = getBlockEntity(pos);
        if (source != null && copy != null) copy.handleUpdateTag(source.getUpdateTag(registryAccess()), registryAccess());
        if (copy != null) withBlockEntities.add(pos.immutable());
        else withBlockEntities.remove(pos);
    }

    /** The block entities the client has, for drawing. */
    public List<BlockEntity> blockEntities() {
        List<BlockEntity> found = new ArrayList<>();
        for (BlockPos pos : withBlockEntities) {
            BlockEntity entity = getBlockEntity(pos);
            if (entity != null) found.add(entity);
        }
        return found;
    }

    /** One client tick: the game time follows the server's, and the block entities tick. */
    public void tick() {
        gameTime = server.getGameTime();
        tickContents();
    }
}
