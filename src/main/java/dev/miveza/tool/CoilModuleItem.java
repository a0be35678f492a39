package dev.miveza.tool;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.world.item.Item;

/** A module that installs into the coil and unlocks one group of its settings. */
public class CoilModuleItem extends Item {
    public enum Type {
        EXTREME, EFFICIENCY, FORTUNE, SILK, WRENCH, MIMIC;

        /** The lower-case name, e.g. "efficiency". */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;

    public CoilModuleItem(Type type, Item.Properties properties) {
        super(properties);
        this.type = Objects.requireNonNull(type);
    }

    public Type type() {
        return type;
    }
}
