// Stand-in for Minecraft's Minecraft: the client. It holds the level and player it shows, the
// open screen, its options, window, mouse and overlay, the in-game GUI, and what drawing needs
// (font, texture atlases, baked models, buffers); the loader's client side makes the one instance.
package net.minecraft.client;

import java.util.function.Function;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    /** The window's size in scaled GUI pixels. */
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window = new Window(1L);
    /** A view over the whole game (the host shows none). */
    private Overlay overlay;
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureAtlas blockAtlas;
    private final ModelManager modelManager;
    private final BlockRenderDispatcher blockRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;

    public Minecraft(TextureAtlas blockAtlas, ModelManager modelManager) {
        this.blockAtlas = blockAtlas;
        this.modelManager = modelManager;
        this.blockRenderer = new BlockRenderDispatcher(modelManager);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the open screen, if any, and shows this one (none for null). */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        if (!atlas.equals(blockAtlas.location())) throw new IllegalArgumentException("no texture atlas " + atlas);
        return blockAtlas::getSprite;
    }

    public Window getWindow() {
        return window;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
