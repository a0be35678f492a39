// Stand-in for Minecraft's EntityType: a kind of entity with its size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(0.25F, 0.25F);

    private final EntityDimensions dimensions;

    private EntityType(float width, float height) {
        dimensions = new EntityDimensions(width, height);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }
}
