// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of one data
// folder (data/<namespace>/<folder>/<path>.json) and hands them, by id, to apply.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Runs synchronously, unlike the game's off-thread preparation; an unreadable or malformed file
 * aborts the reload here, where the game logs and skips it.
 */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    /** Loads the folder's files from the manager and applies them. */
    @Override
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            String path = id.getPath().substring(directory.length() + 1, id.getPath().length() - ".json".length());
            try (BufferedReader reader = resource.openAsReader()) {
                files.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path), gson.fromJson(reader, JsonElement.class));
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        apply(files, manager, ProfilerFiller.EMPTY);
    }
}
