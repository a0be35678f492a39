// Stand-in for Minecraft's Component: a piece of chat text. Translatable text reads through the
// loaded Language, as its key while none is loaded.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, args);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    // Writes components as JSON text, as the game sends them.
    final class Serializer {
        private Serializer() {}

        /**
         * The registries go unused and no style is written; each argument that is not a Component
         * becomes a JSON string, while the game keeps numbers and booleans as JSON numbers and
         * booleans.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toTree(component).toString();
        }

        /** Reads JSON text back; null for JSON null. */
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement tree = JsonParser.parseString(json);
            return tree.isJsonNull() ? null : fromTree(tree);
        }

        /**
         * A JSON array throws here, where the game reads it as a list of components; keybind,
         * score, selector and nbt objects become empty text here.
         */
        private static MutableComponent fromTree(JsonElement tree) {
            if (tree.isJsonPrimitive()) return Component.literal(tree.getAsString());
            JsonObject json = tree.getAsJsonObject();
            MutableComponent component;
            if (json.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (json.has("with")) for (JsonElement arg : json.getAsJsonArray("with")) args.add(fromTree(arg));
                component = Component.translatable(json.get("translate").getAsString(), args.toArray());
            } else {
                component = Component.literal(json.has("text") ? json.get("text").getAsString() : "");
            }
            if (json.has("extra")) for (JsonElement sibling : json.getAsJsonArray("extra")) component.append(fromTree(sibling));
            return component;
        }

        private static JsonElement toTree(Component component) {
            JsonObject json = new JsonObject();
            if (component instanceof MutableComponent mutable) {
                if (mutable.isTranslatable()) {
                    json.addProperty("translate", mutable.getKey());
                    JsonArray with = new JsonArray();
                    for (Object arg : mutable.getArgs()) with.add(arg instanceof Component c ? toTree(c) : new JsonPrimitive(String.valueOf(arg)));
                    if (!with.isEmpty()) json.add("with", with);
                } else {
                    json.addProperty("text", mutable.getKey());
                }
                JsonArray extra = new JsonArray();
                for (Component sibling : mutable.getSiblings()) extra.add(toTree(sibling));
                if (!extra.isEmpty()) json.add("extra", extra);
            } else {
                json.addProperty("text", component.getString());
            }
            return json;
        }
    }
}
