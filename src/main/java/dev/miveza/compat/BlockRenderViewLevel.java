/*
 * Finds the Level behind a block render view: directly when the view is a Level, otherwise by
 * reading a field picked reflectively. LEVEL_FIELDS walks a view class and then its superclasses,
 * and within each class its declared fields, returning the first non-static field whose declared
 * type is Level or a subclass and that can be made accessible. ClassValue caches that answer per
 * class, including the empty one, so the scan runs once per view type.
 */
package dev.miveza.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Optional;

import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Recovers the owning {@link Level} from block-render views, reading the
 * first accessible instance field of a {@link Level} type when the view is
 * a wrapper.
 */
public final class BlockRenderViewLevel {
    private static final ClassValue<Optional<Field>> LEVEL_FIELDS =
            new ClassValue<>() {
                @Override
                protected Optional<Field> computeValue(Class<?> type) {
                    // Fields of the view's own class are checked before those of its superclasses.
                    for (Class<?> current = type; current != null;
                            current = current.getSuperclass()) {
                        for (Field field : current.getDeclaredFields()) {
                            if (Modifier.isStatic(field.getModifiers())
                                    || !Level.class
                                            .isAssignableFrom(field.getType())) {
                                continue;
                            }
                            try {
                                // trySetAccessible returns false instead of throwing when the
                                // field cannot be opened, and the scan moves on.
                                if (field.trySetAccessible()) {
                                    return Optional.of(field);
                                }
                            } catch (SecurityException ignored) {
                                // Keep scanning the remaining fields.
                            }
                        }
                    }
                    return Optional.empty();
                }
            };

    private BlockRenderViewLevel() {}

    @Nullable
    public static Level level(BlockAndTintGetter view) {
        if (view instanceof Level level) {
            return level;
        }
        Optional<Field> field = LEVEL_FIELDS.get(view.getClass());
        if (field.isEmpty()) {
            return null;
        }
        try {
            // A field holding null or a non-Level value yields null, as does an unreadable field
            // below.
            return field.get().get(view) instanceof Level resolved
                    ? resolved : null;
        } catch (IllegalAccessException inaccessible) {
            return null;
        }
    }
}
