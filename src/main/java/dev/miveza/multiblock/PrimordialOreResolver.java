/*
 * Maps a crystal's mineral profile to the ore block it should turn into, or gives a reason code
 * when it cannot. resolve rejects entity crystals and non-mineral profiles up front. It then
 * caches one Resolution per profile, and the whole cache is dropped when the level or the
 * MultiblockData generation string changes. resolveMineral tries these in order: an explicit
 * override, the built-in vanilla table, a preferred ore for certain minerals, and finally the
 * single usable block in the c:ores/<material> tag.
 */
package dev.miveza.multiblock;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.ResolvedMineral;
import dev.miveza.data.MineralSimulationData;
import dev.miveza.data.SimulationData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class PrimordialOreResolver {
    /**
     * A present block means conversion succeeded, with an empty reason. Otherwise the reason is
     * "not_mineral", "missing_ore", "ambiguous_ore" or "invalid_mapping".
     */
    public record Resolution(Optional<ResourceLocation> block, String reason) {
        public boolean converted() { return block.isPresent(); }
        /**
         * Every failure except "not_mineral" counts as a fallback.
         */
        public boolean fallback() { return !converted() && !reason.equals("not_mineral"); }
        public ItemStack output() {
            // One item of the resolved block, or EMPTY when nothing was resolved.
            return block.map(id -> new ItemStack(BuiltInRegistries.BLOCK.get(id)))
                    .orElse(ItemStack.EMPTY);
        }
    }

    private static final Map<ResourceLocation, ResourceLocation> VANILLA = defaults();
    // Preferred ore blocks for minerals whose tag may list several blocks.
    private static final Map<ResourceLocation, ResourceLocation> OPTIONAL_STONE_ORES = Map.of(
            MineralSimulationData.autoId(ResourceLocation.parse("c:fluorite")),
            ResourceLocation.parse("mekanism:fluorite_ore"),
            MineralSimulationData.autoId(ResourceLocation.parse("c:sulfur")),
            ResourceLocation.parse("alltheores:sulfur_ore"));
    /**
     * Shared per-profile results, valid only for cacheLevel and the generation string stored
     * beside it.
     */
    private static final Map<ResourceLocation, Resolution> CACHE = new HashMap<>();
    private static String generation = "";
    private static ServerLevel cacheLevel;

    private PrimordialOreResolver() {}

    /**
     * Most entries follow material_ore, e.g. ModContent.id("iron") maps to minecraft:iron_ore.
     * Quartz and netherite are added separately because their ore names differ.
     */
    private static Map<ResourceLocation, ResourceLocation> defaults() {
        Map<ResourceLocation, ResourceLocation> result = new HashMap<>();
        for (String material : List.of("iron", "copper", "gold", "coal", "diamond", "emerald",
                "redstone", "lapis")) result.put(ModContent.id(material), ResourceLocation.withDefaultNamespace(material + "_ore"));
        result.put(ModContent.id("quartz"), ResourceLocation.withDefaultNamespace("nether_quartz_ore"));
        result.put(ModContent.id("netherite"), ResourceLocation.withDefaultNamespace("ancient_debris"));
        return Map.copyOf(result);
    }

    /**
     * Resetting all three fields forces the next resolve to rebuild the cache.
     */
    public static void invalidate() { CACHE.clear(); generation = ""; cacheLevel = null; }

    public static Resolution resolve(ServerLevel level, CrystalData crystal) {
        // Entity crystals, unknown profiles and profiles whose kind is not "mineral" return here
        // without touching the cache.
        if (crystal.entityType().isPresent() || SimulationData.profile(level, crystal.profile())
                .filter(p -> p.kind().equals("mineral")).isEmpty())
            return new Resolution(Optional.empty(), "not_mineral");
        String current = MultiblockData.generation();
        // Any change of level or generation clears every cached entry at once, not just the stale
        // one.
        if (cacheLevel != level || !generation.equals(current)) { CACHE.clear(); generation = current; cacheLevel = level; }
        // Failed resolutions are cached too, so a missing ore is not re-scanned until the cache is
        // cleared.
        return CACHE.computeIfAbsent(crystal.profile(), profile -> resolveMineral(level, profile));
    }

    private static Resolution resolveMineral(ServerLevel level, ResourceLocation profile) {
        Optional<ResourceLocation> explicit = MultiblockData.primordialOverride(profile);
        // An override wins even over the vanilla table. If its block is unregistered, air or has
        // no item, the result is "invalid_mapping" with no further fallback, and the same holds
        // for vanilla entries.
        if (explicit.isPresent()) return target(explicit.get(), "invalid_mapping");
        ResourceLocation vanilla = VANILLA.get(profile);
        if (vanilla != null) return target(vanilla, "invalid_mapping");
        Optional<ResolvedMineral> mineral = MineralSimulationData.resolveProfile(level, profile).mineral();
        if (mineral.isEmpty()) return missing("missing_ore");
        // The tag comes from the material path, e.g. a material with path "tin" gives c:ores/tin.
        TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:ores/" + mineral.get().material().getPath()));
        ResourceLocation preferred = OPTIONAL_STONE_ORES.get(profile);
        // The preferred ore is used only if it is registered and carries the tag. If it still
        // fails validation, the tag scan below runs instead.
        if (preferred != null && BuiltInRegistries.BLOCK.getOptional(preferred)
                .filter(block -> block.defaultBlockState().is(tag)).isPresent()) {
            Resolution result = target(preferred, "invalid_mapping");
            if (result.converted()) return result;
        }
        // Keeps only non-air blocks that have an item form, deduplicated by id.
        List<ResourceLocation> candidates = BuiltInRegistries.BLOCK.getTag(tag).stream().flatMap(HolderSet.Named::stream)
                .map(Holder::value)
                .filter(block -> !block.defaultBlockState().isAir() && block.asItem() != Items.AIR)
                .map(BuiltInRegistries.BLOCK::getKey).distinct().toList();
        // Exactly one candidate is used. None gives "missing_ore"; two or more, e.g. two mods each
        // tagging a tin ore, give "ambiguous_ore".
        return candidates.size() == 1 ? target(candidates.getFirst(), "invalid_mapping")
                : missing(candidates.isEmpty() ? "missing_ore" : "ambiguous_ore");
    }

    /**
     * Checks that the id names a registered, non-air block with an item, and otherwise reports the
     * given error.
     */
    private static Resolution target(ResourceLocation id, String error) {
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(id);
        return block.isPresent() && !block.get().defaultBlockState().isAir() && block.get().asItem() != Items.AIR
                ? new Resolution(Optional.of(id), "") : missing(error);
    }

    private static Resolution missing(String reason) { return new Resolution(Optional.empty(), reason); }
}
