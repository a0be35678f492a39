// Stand-in for Minecraft's LootTable: pools of item entries, read from a data file
// (data/<namespace>/loot_table/<path>.json), rolled into the stacks dropped.
package net.minecraft.world.level.storage.loot;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    private final JsonObject json;

    private LootTable(JsonObject json) {
        this.json = json;
    }

    /** The table of that id among the loaded data files, or null when there is none. */
    public static LootTable read(ResourceManager data, ResourceLocation id) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "loot_table/" + id.getPath() + ".json");
        Resource resource = data.listResources("loot_table", file::equals).get(file);
        if (resource == null) return null;
        try (Reader reader = resource.openAsReader()) {
            return new LootTable(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each pool rolls its count of times; a roll takes one of its item entries by weight. */
    public List<ItemStack> getRandomItems(LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        if (!json.has("pools")) return drops;
        for (JsonElement pool : json.getAsJsonArray("pools")) {
            JsonObject object = pool.getAsJsonObject();
            // Rolls must be a plain number here; a number-provider object, which Minecraft
            // accepts, makes getAsInt throw.
            int rolls = object.has("rolls") ? object.get("rolls").getAsInt() : 1;
            List<JsonObject> entries = new ArrayList<>();
            int total = 0;
            for (JsonElement entry : object.getAsJsonArray("entries")) {
                // Only item entries count; other entry types, and all conditions, are skipped.
                if (!"minecraft:item".equals(entry.getAsJsonObject().get("type").getAsString())) continue;
                entries.add(entry.getAsJsonObject());
                total += weight(entry.getAsJsonObject());
            }
            for (int roll = 0; roll < rolls && total > 0; roll++) {
                int pick = params.getLevel().random.nextInt(total);
                for (JsonObject entry : entries) {
                    pick -= weight(entry);
                    if (pick >= 0) continue;
                    // Each pick drops a single item, and functions such as set_count are not
                    // applied.
                    drops.add(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()))));
                    break;
                }
            }
        }
        return drops;
    }

    private static int weight(JsonObject entry) {
        return entry.has("weight") ? entry.get("weight").getAsInt() : 1;
    }
}
