package dev.miveza.api;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * A mineral that a block state resolves to, by a datapack rule, a built-in rule or a resolver
 * registered from code.
 *
 * @param profile   the simulation profile a crystal bound to this mineral carries
 * @param material  the material, e.g. c:fluorite; its path names the ore tag c:ores/fluorite
 * @param binding   what the rule binds to: a block id, or a block tag as "#namespace:path"
 * @param item      the item the simulation produces, when the rule names one
 * @param min       the least produced per operation
 * @param max       the most produced per operation
 * @param itemTag   an item tag to produce from when no item is named
 * @param icon      the item shown for the profile, when not the produced item
 * @param consumes  whether binding removes the ring of blocks
 */
public record ResolvedMineral(ResourceLocation profile, ResourceLocation material, String binding,
                              Optional<ResourceLocation> item, int min, int max,
                              Optional<ResourceLocation> itemTag, Optional<ResourceLocation> icon,
                              boolean consumes) {
    public ResolvedMineral {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(material);
        Objects.requireNonNull(binding);
        Objects.requireNonNull(item);
        Objects.requireNonNull(itemTag);
        Objects.requireNonNull(icon);
        if (min < 0 || max < min) {
            throw new IllegalArgumentException("invalid mineral yield " + min + ".." + max);
        }
    }
}
