// Stand-in for Minecraft's MinecraftServer: an overworld and a nether, ticked together, the
// server's commands and its recipes.
package net.minecraft.server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager(RegistryAccess.BUILT_IN);
    private ResourceManager resourceManager = (folder, filter) -> Map.of();
    private Services services;

    /** A server with a profile cache (kept in usercache.json) and no authentication services. */
    public MinecraftServer() {
        this(new Services(null, null, null, new GameProfileCache(null, new File("usercache.json"))));
    }

    protected MinecraftServer(Services services) {
        this.services = services;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public GameProfileCache getProfileCache() {
        return services.profileCache();
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Commands getCommands() {
        return commands;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The data files of the loaded packs; empty until the loader has read them. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The loader hands the server the data it read. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
    }
}
