// Stand-in for AE2's ScreenStyle: how a screen is laid out, read from its style file: the panel
// size, the texts it draws by id, and where the slots of each semantic go (a grid of 18-pixel
// cells from a top-left corner). The file's form here:
//   {"size": {"width": W, "height": H},
//    "text": {"<id>": {"text": <JSON text>, "left": X, "top": Y}},
//    "slots": {"<SEMANTIC>": {"left": X, "top": Y, "columns": N}}}
package appeng.client.gui.style;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ScreenStyle {
    public record Text(MutableComponent text, int left, int top) {}

    public record SlotGrid(int left, int top, int columns) {}

    private final int width;
    private final int height;
    private final Map<String, Text> texts = new LinkedHashMap<>();
    private final Map<String, SlotGrid> slots = new LinkedHashMap<>();

    ScreenStyle(JsonObject json) {
        JsonObject size = json.getAsJsonObject("size");
        width = size.get("width").getAsInt();
        height = size.get("height").getAsInt();
        if (json.has("text")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("text").entrySet()) {
                JsonObject text = entry.getValue().getAsJsonObject();
                MutableComponent content = text.has("text") ? Component.Serializer.fromJson(text.get("text").toString(), null) : null;
                texts.put(entry.getKey(), new Text(content, text.get("left").getAsInt(), text.get("top").getAsInt()));
            }
        }
        if (json.has("slots")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("slots").entrySet()) {
                JsonObject grid = entry.getValue().getAsJsonObject();
                slots.put(entry.getKey(), new SlotGrid(grid.get("left").getAsInt(), grid.get("top").getAsInt(),
                        grid.has("columns") ? grid.get("columns").getAsInt() : 9));
            }
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public Map<String, Text> texts() {
        return texts;
    }

    public SlotGrid slots(String semantic) {
        return slots.get(semantic);
    }
}
