// The loader's client side, standing in for the game's client start and its connection to the
// server. It registers the mod's client-only @EventBusSubscriber classes, loads the en_us
// language, fires the model events (every block gets a plain baked model,
// plus the models asked for), the screen and the block entity renderer registrations, and makes
// the client: a copy of each server level kept up to date by the server's block updates, and a
// local player that copies the loader's player, so that a menu opened on the server opens its
// registered screen here. Clicks and client actions go back to the server menu in-process, and
// a right click on a block (the game mode's useItemOn) to the server player's game mode.
// Nothing is rasterised: renderFrame draws the client's block entities and the level's last
// stage into the recording buffers, renderScreen draws the open screen into a recording
// GuiGraphics.
package net.neoforged.fml.loading;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

public final class HostClient {
    private final HostLoader host;
    private final ServerPlayer serverPlayer;
    private final Minecraft minecraft;
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Map<ResourceKey<Level>, ClientLevel> levels = new LinkedHashMap<>();

    HostClient(HostLoader host, List<Class<?>> subscribers) {
        this.host = host;
        this.serverPlayer = host.player();
        subscribers.forEach(host::subscribe);
        List<String> namespaces = new ArrayList<>(host.modNames().keySet());
        namespaces.addAll(List.of("minecraft", "neoforge"));
        Language.inject(Language.load(Thread.currentThread().getContextClassLoader(), "en_us", namespaces));

        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        for (ResourceLocation block : BuiltInRegistries.BLOCK.keySet()) models.put(new ModelResourceLocation(block, ""), ModelManager.plain());
        Set<ModelResourceLocation> additional = new LinkedHashSet<>();
        host.postToMods(new ModelEvent.RegisterAdditional(additional));
        for (ModelResourceLocation model : additional) models.put(model, ModelManager.plain());
        host.postToMods(new ModelEvent.ModifyBakingResult(models));
        minecraft = new Minecraft(new TextureAtlas(InventoryMenu.BLOCK_ATLAS), new ModelManager(models));

        host.postToMods(new RegisterMenuScreensEvent(screens));
        Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new LinkedHashMap<>();
        host.postToMods(new EntityRenderersEvent.RegisterRenderers(providers));
        var context = new BlockEntityRendererProvider.Context(new BlockRenderDispatcher(minecraft.getModelManager()), new ItemRenderer());
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));

        for (ServerLevel level : host.server().getAllLevels()) {
            ClientLevel copy = new ClientLevel(level);
            levels.put(level.dimension(), copy);
            level.watchers.add(copy::blockUpdated);
        }
        minecraft.level = levels.get(serverPlayer.level().dimension());
        LocalPlayer player = new LocalPlayer(minecraft.level, serverPlayer::doCloseContainer);
        player.setUUID(serverPlayer.getUUID());
        player.setPos(serverPlayer.position());
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(new MultiPlayerGameMode.Connection() {
            @Override
            public void containerClick(int containerId, int slot, int button, ClickType type) {
                if (serverPlayer.containerMenu.containerId == containerId) serverPlayer.containerMenu.clicked(slot, button, type, serverPlayer);
            }

            @Override
            public void useItemOn(InteractionHand hand, BlockHitResult hit) {
                serverPlayer.gameMode.useItemOn(serverPlayer, serverPlayer.level(), serverPlayer.getItemInHand(hand), hand, hit);
            }
        });
        serverPlayer.connection = new ServerPlayer.Connection() {
            @Override
            public void openScreen(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf data) {
                player.setPos(serverPlayer.position());
                MenuScreens.create(screens, menu.getType().create(menu.containerId, player.getInventory(), data), minecraft, title);
                synchronize();
            }

            @Override
            public void closeScreen() {
                player.clientSideCloseContainer();
            }
        };
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /**
     * Ticks the server, then what it sends the client (the open menu's changes, the player's
     * place and inventory), then the client: its levels, the open screen and the tick events.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.tick(1);
            if (!(serverPlayer.containerMenu instanceof InventoryMenu) && !serverPlayer.containerMenu.stillValid(serverPlayer)) {
                serverPlayer.closeContainer();
            }
            synchronize();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            for (ClientLevel level : levels.values()) level.tick();
            if (minecraft.screen != null) minecraft.screen.tick();
            minecraft.gui.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    private void synchronize() {
        LocalPlayer player = minecraft.player;
        player.setPos(serverPlayer.position());
        for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
            ItemStack stack = serverPlayer.getInventory().getItem(slot);
            if (!ItemStack.matches(stack, player.getInventory().getItem(slot))) player.getInventory().setItem(slot, stack.copy());
        }
        AbstractContainerMenu server = serverPlayer.containerMenu;
        AbstractContainerMenu client = player.containerMenu;
        if (server instanceof InventoryMenu || client == null || client.containerId != server.containerId) return;
        server.broadcastChanges();
        for (int slot = 0; slot < Math.min(server.slots.size(), client.slots.size()); slot++) {
            ItemStack stack = server.slots.get(slot).getItem();
            if (!ItemStack.matches(stack, client.slots.get(slot).getItem())) client.slots.get(slot).set(stack.copy());
        }
    }

    /** Draws the open screen (none: nothing) with the mouse at that place. */
    public GuiGraphics renderScreen(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (minecraft.screen != null) minecraft.screen.render(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    /**
     * Draws one frame of the player's level from the player's eyes: every block entity that has a
     * renderer, then the level's last stage; returns the buffers with what was drawn.
     */
    public MultiBufferSource.BufferSource renderFrame(float partialTick) {
        ClientLevel level = minecraft.level;
        Vec3 camera = minecraft.player.position();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        for (BlockEntity entity : level.blockEntities()) render(entity, partialTick, camera, buffers);
        buffers.endBatch();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, new PoseStack(),
                new Camera(camera, new Quaternionf())));
        buffers.endBatch();
        return buffers;
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void render(T entity, float partialTick, Vec3 camera, MultiBufferSource.BufferSource buffers) {
        BlockEntityRenderer<T> renderer = (BlockEntityRenderer<T>) renderers.get(entity.getType());
        if (renderer == null) return;
        PoseStack pose = new PoseStack();
        pose.translate(entity.getBlockPos().getX() - camera.x, entity.getBlockPos().getY() - camera.y, entity.getBlockPos().getZ() - camera.z);
        renderer.render(entity, partialTick, pose, buffers, LevelRenderer.getLightColor(entity.getLevel(), entity.getBlockPos()), OverlayTexture.NO_OVERLAY);
    }
}
