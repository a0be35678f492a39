// Stand-in for AE2's AENetworkedBlockEntity: a block entity with a managed grid node, created on
// the server when the block entity is ready, exposed toward its connectable sides and destroyed
// when the block entity is removed or unloaded.
package appeng.blockentity.grid;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.orientation.BlockOrientation;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.me.ManagedGridNode;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AENetworkedBlockEntity extends AEBaseBlockEntity implements IInWorldGridNodeHost, IActionHost {
    private final ManagedGridNode<AENetworkedBlockEntity> mainNode =
            new ManagedGridNode<>(this, (owner, node, state) -> owner.onMainNodeStateChanged(state));

    public AENetworkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public IGridNode getGridNode(Direction dir) {
        return dir == null || mainNode.isExposedOnSide(dir) ? mainNode.getNode() : null;
    }

    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    /** The sides the node is exposed toward in that orientation. */
    public Set<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return EnumSet.allOf(Direction.class);
    }

    /** Called when the main node becomes active or inactive. */
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
    }

    @Override
    public void onReady() {
        super.onReady();
        if (level != null && !level.isClientSide) {
            mainNode.setExposedOnSides(getGridConnectableSides(getOrientation()));
            mainNode.create(level, worldPosition);
        }
    }

    @Override
    protected void onOrientationChanged(BlockOrientation orientation) {
        super.onOrientationChanged(orientation);
        mainNode.setExposedOnSides(getGridConnectableSides(orientation));
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mainNode.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        mainNode.destroy();
    }
}
