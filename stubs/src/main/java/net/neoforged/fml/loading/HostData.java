// The stand-in host's data loading, standing in for the game's data packs: reads data/ from the
// mods' classpath roots, binds block, item and fluid tags, registers damage types, reads recipes
// through their serializers' codecs, runs every listener added through AddReloadListenerEvent and
// then posts TagsUpdatedEvent.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Serves each data/ file of the mod roots from memory as the resource manager, then in load binds
 * block, item and fluid tags, registers damage types, replaces the recipes and runs the added
 * reload listeners.
 */
final class HostData implements ResourceManager {
    /** Every data file by path below data/ (namespace/folder/...), with its text. */
    private final Map<String, String> files = new LinkedHashMap<>();

    HostData(List<URL> roots) throws IOException, URISyntaxException {
        for (URL toml : roots) {
            // A path that turns up in two roots keeps only the later root's text, where the game
            // merges tag files of one id across packs.
            HostLoader.readRoot(toml, path -> path.startsWith("data/"),
                    (path, bytes) -> files.put(path.substring("data/".length()), new String(bytes, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        files.forEach((path, text) -> {
            int slash = path.indexOf('/');
            if (slash < 0 || !path.startsWith(folder + "/", slash + 1)) return;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(path.substring(0, slash), path.substring(slash + 1));
            if (filter.test(id)) found.put(id, new Resource(text));
        });
        return found;
    }

    /** The JSON files of a folder by id, without folder or extension. */
    private Map<ResourceLocation, JsonElement> json(String folder) {
        Map<ResourceLocation, JsonElement> found = new LinkedHashMap<>();
        listResources(folder, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (BufferedReader reader = resource.openAsReader()) {
                found.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                        id.getPath().substring(folder.length() + 1, id.getPath().length() - 5)), JsonParser.parseReader(reader));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        return found;
    }

    void load(MinecraftServer server) {
        server.setResourceManager(this);
        bindTags(BuiltInRegistries.BLOCK, "block");
        bindTags(BuiltInRegistries.ITEM, "item");
        bindTags(BuiltInRegistries.FLUID, "fluid");
        json("damage_type").forEach((id, json) -> {
            if (BuiltInRegistries.DAMAGE_TYPE.containsKey(id)) return;
            JsonObject object = json.getAsJsonObject();
            Registry.register(BuiltInRegistries.DAMAGE_TYPE, id, new DamageType(object.get("message_id").getAsString(),
                    object.has("exhaustion") ? object.get("exhaustion").getAsFloat() : 0.0F));
        });
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        json("recipe").forEach((id, json) -> {
            ResourceLocation type = ResourceLocation.parse(json.getAsJsonObject().get("type").getAsString());
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
            // Unlike the game, which logs a recipe it cannot parse and loads the rest, an unknown
            // serializer or a codec error here throws and stops the load.
            if (serializer == null) throw new IllegalStateException("Unknown recipe serializer " + type + " in " + id);
            Recipe<?> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json)
                    .getOrThrow(message -> new IllegalStateException("Recipe " + id + ": " + message));
            recipes.add(new RecipeHolder<>(id, recipe));
        });
        server.getRecipeManager().replaceRecipes(recipes);
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(this);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
    }

    private <T> void bindTags(Registry<T> registry, String folder) {
        Map<ResourceLocation, JsonElement> tags = json("tags/" + folder);
        Map<TagKey<T>, List<ResourceLocation>> bound = new LinkedHashMap<>();
        for (ResourceLocation tag : tags.keySet()) {
            bound.put(TagKey.create(registry.key(), tag), List.copyOf(resolve(tags, tag, new LinkedHashSet<>())));
        }
        registry.bindTags(bound);
    }

    /** The ids a tag holds, following "#tag" references. */
    private static Set<ResourceLocation> resolve(Map<ResourceLocation, JsonElement> tags, ResourceLocation tag, Set<ResourceLocation> into) {
        JsonElement json = tags.get(tag);
        // A referenced tag with no file adds nothing here, where the game fails on a missing
        // required reference; an entry's "required" field is not read.
        if (json == null) return into;
        for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
            String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (entry.startsWith("#")) resolve(tags, ResourceLocation.parse(entry.substring(1)), into);
            else into.add(ResourceLocation.parse(entry));
        }
        return into;
    }
}
