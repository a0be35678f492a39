// Stand-in for Minecraft's TextureAtlas: the sprites stitched into one texture. A sprite is there
// when its texture (assets/<namespace>/textures/<path>.png) is on the class path; asking for any
// other gives the missing sprite. Sprites take cells of a 16 by 16 grid in the order first asked.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private static final int GRID = 16;
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        boolean present = TextureAtlas.class.getClassLoader()
                .getResource("assets/" + name.getNamespace() + "/textures/" + name.getPath() + ".png") != null;
        return sprites.computeIfAbsent(present ? name : MISSING, key -> {
            int cell = sprites.size();
            float u = (cell % GRID) / (float) GRID;
            float v = (cell / GRID) / (float) GRID;
            return new TextureAtlasSprite(key, u, u + 1.0F / GRID, v, v + 1.0F / GRID);
        });
    }
}
