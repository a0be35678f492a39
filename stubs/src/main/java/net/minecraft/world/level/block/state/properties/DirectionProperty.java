// Stand-in for Minecraft's DirectionProperty: a block state property holding a direction.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, values);
    }

    public static DirectionProperty create(String name, Predicate<Direction> filter) {
        // A filter that keeps no direction gives an empty property here, whereas Minecraft throws.
        return new DirectionProperty(name, Arrays.stream(Direction.values()).filter(filter).toList());
    }

    public static DirectionProperty create(String name) {
        return create(name, direction -> true);
    }
}
