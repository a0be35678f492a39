// Stand-in for Minecraft's EntityType: a kind of entity with its size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("player", null, 0.6F, 1.8F);
    /**
     * The null factory makes create return null here, although the game's item type builds an
     * ItemEntity.
     */
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", null, 0.25F, 0.25F);
    public static final EntityType<Bat> BAT = new EntityType<>("bat", Bat::new, 0.5F, 0.9F);
    public static final EntityType<Cow> COW = new EntityType<>("cow", Cow::new, 0.9F, 1.4F);
    // Mobs of the other spawn categories, with their sizes only.
    public static final EntityType<Mob> PIG = mob("pig", 0.9F, 0.9F);
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 0.6F, 1.95F);
    public static final EntityType<Mob> SQUID = mob("squid", 0.8F, 0.8F);
    public static final EntityType<Mob> COD = mob("cod", 0.5F, 0.3F);
    public static final EntityType<Mob> GLOW_SQUID = mob("glow_squid", 0.8F, 0.8F);
    public static final EntityType<Mob> AXOLOTL = mob("axolotl", 0.75F, 0.42F);
    public static final EntityType<Mob> VILLAGER = mob("villager", 0.6F, 1.95F);

    private final String name;
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(String name, EntityFactory<T> factory, float width, float height) {
        this.name = name;
        this.factory = factory;
        dimensions = new EntityDimensions(width, height);
    }

    /**
     * Each such type makes a bare Mob with the default 20 health, not the game's Pig, Zombie or
     * other class.
     */
    private static EntityType<Mob> mob(String name, float width, float height) {
        return new EntityType<>(name, (type, level) -> new Mob(type, level) {}, width, height);
    }

    public String getDescriptionId() {
        return "entity.minecraft." + name;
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
