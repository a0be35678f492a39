/*
 * Draws, every frame, the source interface picked with an output connector in either hand,
 * together with its links in the shown dimension. The hand scan finds the selection. The render
 * handler checks that it names a loaded output interface in the current dimension and refreshes
 * the cached link list when the entity or its render revision changes. It then draws boxes and
 * lines into its own line buffer and flushes that buffer at once.
 */
package dev.miveza.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.miveza.output.OutputConnection;
import dev.miveza.output.OutputInterfaceBlockEntity;
import dev.miveza.output.OutputLinkColors;
import dev.miveza.output.tool.OutputConnector;
import dev.miveza.output.tool.OutputSourceSelection;

import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the output connector's selection in place of the upstream connector's: the selected source
 * interface and its links, each link in its source slot's colour, the selected slot's links
 * brighter.
 */
@EventBusSubscriber(modid = "overload_sim", value = Dist.CLIENT)
public final class OutputConnectorRenderer {
    /**
     * Lines are two pixels wide and translucent, with no depth test and colour-only writes, so the
     * outlines and links show through blocks in front of them.
     */
    private static final RenderType LINES = RenderType.create("overload_sim_output_links", DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536, RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER)
                    .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2))).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(RenderStateShard.NO_DEPTH_TEST).setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));

    /**
     * The links of the source last drawn, kept until its block entity or render revision changes;
     * the entity stands for its position and dimension.
     */
    private static OutputInterfaceBlockEntity cachedEntity;
    private static int cachedRevision = -1;
    private static List<OutputConnection> cachedLinks = List.of();

    private OutputConnectorRenderer() {
    }

    /** True while the local player holds an output connector carrying an output source selection. */
    public static boolean hasOutputSelection() {
        Player player = Minecraft.getInstance().player;
        return player != null && selection(player) != null;
    }

    /**
     * The main hand is checked before the off hand, so when both carry a selection the main hand's
     * wins.
     */
    private static @Nullable OutputSourceSelection selection(Player player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            OutputSourceSelection selection = OutputConnector.isTool(stack) ? OutputSourceSelection.read(stack) : null;
            if (selection != null) return selection;
        }
        return null;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || mc.player == null || mc.level == null) return;
        OutputSourceSelection selection = selection(mc.player);
        // Only the selected source in the shown dimension is drawn.
        if (selection == null || !selection.dimension().equals(mc.level.dimension())
                || !(mc.level.getBlockEntity(selection.pos()) instanceof OutputInterfaceBlockEntity source)) return;
        // Comparing the entity by identity also catches a replaced block entity at the same
        // position. A changed revision rebuilds the filtered list; otherwise the earlier list is
        // reused without filtering again.
        if (source != cachedEntity || source.getRenderRevision() != cachedRevision) {
            cachedEntity = source;
            cachedRevision = source.getRenderRevision();
            cachedLinks = source.getRenderConnections().stream()
                    .filter(link -> link.dimension().equals(selection.dimension())).toList();
        }
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        var buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(LINES);
        box(pose, lines, new AABB(selection.pos()).inflate(0.02), camera, OutputLinkColors.color(selection.sourceSlot(), 0xFF));
        // Positions are made camera-relative by subtracting the camera position, the same shift
        // box applies to its AABB.
        Vec3 from = Vec3.atCenterOf(selection.pos()).subtract(camera);
        // For a link at (10, 64, 10) bound on its top face, the end point is the centre (10.5,
        // 64.5, 10.5) plus half the up normal, giving (10.5, 65, 10.5).
        for (OutputConnection link : cachedLinks) {
            // Links from the selected source slot pass 0xFF and the others 0x60, which is read
            // back below as the colour's top byte.
            int color = OutputLinkColors.color(link.sourceSlot(), link.sourceSlot() == selection.sourceSlot() ? 0xFF : 0x60);
            box(pose, lines, new AABB(link.pos()).inflate(0.01), camera, color);
            // The link runs from the source's centre to the middle of the bound face.
            Vec3 to = Vec3.atCenterOf(link.pos()).add(Vec3.atLowerCornerOf(link.face().getNormal()).scale(0.5)).subtract(camera);
            // Both vertices carry the same unit direction from start to end as their normal, which
            // the line shader uses to give the segment its on-screen width.
            Vec3 normal = to.subtract(from).normalize();
            PoseStack.Pose last = pose.last();
            // Channels are unpacked from ARGB bytes. Alpha uses >>> so that a top byte of 0xFF
            // gives 255 instead of the -1 a signed shift gives.
            lines.addVertex(last.pose(), (float) from.x, (float) from.y, (float) from.z)
                    .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
                    .setNormal(last, (float) normal.x, (float) normal.y, (float) normal.z);
            lines.addVertex(last.pose(), (float) to.x, (float) to.y, (float) to.z)
                    .setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
                    .setNormal(last, (float) normal.x, (float) normal.y, (float) normal.z);
        }
        // Ending this render type's batch draws the lines now, at this stage, instead of leaving
        // them in the shared buffer source.
        buffers.endBatch(LINES);
    }

    private static void box(PoseStack pose, VertexConsumer lines, AABB box, Vec3 camera, int color) {
        // renderLineBox takes channels as floats from 0 to 1, so each byte is divided by 255; for
        // example, 0x60 (96) becomes about 0.38.
        LevelRenderer.renderLineBox(pose, lines, box.move(-camera.x, -camera.y, -camera.z), (color >> 16 & 0xFF) / 255F,
                (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F);
    }
}
