// Stand-in for Minecraft's EntityType: a kind of entity with its size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(0.6F, 1.8F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>(0.25F, 0.25F);
    public static final EntityType<Bat> BAT = new EntityType<>(Bat::new, 0.5F, 0.9F);
    public static final EntityType<Cow> COW = new EntityType<>(Cow::new, 0.9F, 1.4F);

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(float width, float height) {
        this(null, width, height);
    }

    private EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        dimensions = new EntityDimensions(width, height);
    }

    /** A new entity of this type in the level, not yet added to it; null for types made otherwise. */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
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

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
