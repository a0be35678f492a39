/*
 * Draws a layout's blocks in a rotatable, zoomable 3D viewport, with layer, reset and orientation
 * buttons and a tooltip for the block under the cursor. The blocks come from recipe.cells(flat)
 * and are cached, with air removed, by updateCells. The cache is rebuilt whenever the flat
 * orientation is toggled. Rotation, zoom and layer choice live in StructureViewState, and
 * StructurePreviewInput turns clicks and drags into actions. drawWidget finds the hovered block
 * each frame by ray picking, and getTooltip reads that result, so the tooltip reflects the last
 * draw.
 */
package dev.miveza.integration.jei;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.miveza.construction.StructurePreviewCatalog;
import dev.miveza.core.StructurePreviewInput;
import dev.miveza.core.StructureViewState;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeWidget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class StructurePreviewWidget implements IRecipeWidget, IJeiInputHandler {
    /**
     * The viewport rectangle, in category coordinates, spans x 4 to 179 and y 24 to 89.
     */
    private static final int X = 4;
    private static final int Y = 24;
    private static final int W = 176;
    private static final int H = 66;

    private final StructurePreviewCatalog.Layout recipe;
    private final StructureViewState view = new StructureViewState();
    private final StructurePreviewInput input = new StructurePreviewInput();
    /**
     * cells also holds air. occupied keeps only the non-air entries, sorted by ascending Y.
     */
    private Map<BlockPos, BlockState> cells;
    private List<Map.Entry<BlockPos, BlockState>> occupied;
    private StructurePreviewCatalog.Bounds bounds;
    private boolean flat;
    private BlockPos hovered;

    StructurePreviewWidget(StructurePreviewCatalog.Layout recipe) {
        this.recipe = recipe;
        updateCells();
    }

    /**
     * Bounds come from a temporary Layout built over the new cells, so they follow the current
     * orientation. The hover and layer choice are reset so nothing from the old orientation
     * carries over.
     */
    private void updateCells() {
        cells = recipe.cells(flat);
        occupied = cells.entrySet().stream()
                .filter(entry -> !entry.getValue().isAir())
                .sorted(Comparator.comparingInt(entry -> entry.getKey().getY()))
                .toList();
        bounds = new StructurePreviewCatalog.Layout(recipe.id(), recipe.controller(), recipe.kind(), cells).bounds();
        hovered = null;
        view.allLayers();
    }

    @Override
    public ScreenPosition getPosition() {
        // The position is the origin and the area is the full category, so widget coordinates
        // equal category coordinates. That is why X, Y and the button positions are used as they
        // are.
        return new ScreenPosition(0, 0);
    }

    @Override
    public ScreenRectangle getArea() {
        return new ScreenRectangle(0, 0, StructurePreviewCategory.WIDTH, StructurePreviewCategory.HEIGHT);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // The range is half-open: with x 4 and width 176, it accepts 4 <= mouseX < 180.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    private static boolean viewport(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, X, Y, W, H);
    }

    private double pixels() {
        // reach is the diagonal of the bounds, which bounds the projected size at any rotation.
        // For 3x3x3, reach = sqrt(27) ≈ 5.196, and 0.86 * 66 / 5.196 ≈ 10.9 pixels per block at
        // zoom 1.
        double reach = Math.sqrt(bounds.width() * bounds.width()
                + bounds.height() * bounds.height()
                + bounds.depth() * bounds.depth());
        return 0.86 * Math.min(W, H) / reach * view.scale();
    }

    @Override
    public void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        graphics.fill(X, Y, X + W, Y + H, 0xFFF0EDF5);
        graphics.fill(X, Y, X + W, Y + 1, 0xFFBBB4C8);
        graphics.fill(X, Y + H - 1, X + W, Y + H, 0xFFBBB4C8);
        // Picking runs before rendering and uses the same scale and rotation, so the outline
        // matches the block under the cursor.
        hovered = viewport(mouseX, mouseY) ? pick(mouseX, mouseY) : null;
        // Flushing draws the pending 2D fills before the 3D pass and the scissor start.
        graphics.flush();

        // The scissor needs screen coordinates, so the viewport corners go through the current
        // pose. Taking min and max, then floor and ceil, keeps the rectangle valid under any
        // transform.
        Vector3f topLeft = graphics.pose().last().pose().transformPosition(new Vector3f(X, Y, 0));
        Vector3f bottomRight = graphics.pose().last().pose().transformPosition(new Vector3f(X + W, Y + H, 0));
        graphics.enableScissor(
                (int) Math.floor(Math.min(topLeft.x, bottomRight.x)),
                (int) Math.floor(Math.min(topLeft.y, bottomRight.y)),
                (int) Math.ceil(Math.max(topLeft.x, bottomRight.x)),
                (int) Math.ceil(Math.max(topLeft.y, bottomRight.y))
        );

        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            pose.translate(X + W / 2.0, Y + H / 2.0, 150);
            float scale = (float) pixels();
            // The negative Y scale turns the GUI's downward Y into world up.
            pose.scale(scale, -scale, scale);
            // Pitch is applied, then yaw, then the structure is translated by minus its center so
            // it turns about its middle. pick inverts this same order.
            pose.mulPose(Axis.XP.rotationDegrees((float) view.pitch()));
            pose.mulPose(Axis.YP.rotationDegrees((float) view.yaw()));
            pose.translate(-bounds.centerX(), -bounds.centerY(), -bounds.centerZ());
            RenderSystem.enableDepthTest();
            Lighting.setupFor3DItems();

            MultiBufferSource.BufferSource buffers = graphics.bufferSource();
            for (Map.Entry<BlockPos, BlockState> entry : occupied) {
                // Blocks outside the selected layer are skipped here and also in pick, so hidden
                // blocks cannot be hovered.
                if (!view.visible(entry.getKey().getY(), bounds.minY())) {
                    continue;
                }
                pose.pushPose();
                try {
                    BlockPos position = entry.getKey();
                    pose.translate(position.getX(), position.getY(), position.getZ());
                    minecraft.getBlockRenderer().renderSingleBlock(
                            entry.getValue(),
                            pose,
                            buffers,
                            LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY,
                            ModelData.EMPTY,
                            null
                    );
                } finally {
                    pose.popPose();
                }
            }
            // The blocks are flushed before the outline is drawn, while the pose and scissor are
            // still active.
            buffers.endBatch();

            if (hovered != null) {
                VertexConsumer lines = buffers.getBuffer(RenderType.lines());
                // The box is grown by 0.006 so the outline sits just outside the block faces
                // rather than on them.
                AABB box = new AABB(hovered).inflate(0.006);
                LevelRenderer.renderLineBox(pose, lines, box, 0.30F, 0.80F, 1.00F, 1.00F);
                buffers.endBatch(RenderType.lines());
            }
        } finally {
            // The finally block restores the pose, scissor, lighting and depth test even if block
            // rendering throws.
            pose.popPose();
            graphics.disableScissor();
            Lighting.setupFor3DItems();
            RenderSystem.enableDepthTest();
        }

        Font font = minecraft.font;
        graphics.drawString(font, Component.translatable(
                "jei.overload_sim.structure.dimensions",
                bounds.width(), bounds.height(), bounds.depth()
        ), X, 14, 0x69667D, false);

        // The buttons sit at y 94, just below the viewport, which ends at y 89. The layer button's
        // rectangle (32, 94, 86, 18) is tested again in getTooltip.
        button(graphics, X, 94, 26, Component.literal("◀"), mouseX, mouseY, true);
        // A negative layer index means all layers. Otherwise the layer is shown 1-based out of the
        // structure height.
        Component layer = view.layerIndex() < 0
                ? Component.translatable("jei.overload_sim.structure.all_layers")
                : Component.translatable("jei.overload_sim.structure.layer", view.layerIndex() + 1, bounds.height());
        button(graphics, 32, 94, 86, layer, mouseX, mouseY, true);
        button(graphics, 120, 94, 26, Component.literal("▶"), mouseX, mouseY, true);
        button(graphics, 148, 94, 32, Component.translatable("jei.overload_sim.structure.reset"), mouseX, mouseY, true);

        if (recipe.ring()) {
            button(graphics, X, 115, 82,
                    Component.translatable("jei.overload_sim.structure." + (flat ? "flat" : "upright")),
                    mouseX, mouseY, true);
        }

        // Ring layouts draw the orientation button at x 4, so the drag hint moves to x 92 beside
        // it.
        int hintX = recipe.ring() ? 92 : X;
        graphics.drawString(font, Component.translatable("jei.overload_sim.structure.drag"), hintX, 120, 0x69667D, false);
        graphics.drawString(font, Component.translatable("jei.overload_sim.structure.scroll"), X, 134, 0x69667D, false);
    }

    private static void button(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            Component label,
            double mouseX,
            double mouseY,
            boolean active
    ) {
        // Every button is 18 pixels tall and lightens while the cursor is inside it.
        int background = inside(mouseX, mouseY, x, y, width, 18) ? 0xFFCEBCD9 : 0xFFDDD5E6;
        graphics.fill(x, y, x + width, y + 18, background);
        Font font = Minecraft.getInstance().font;
        // The label is clipped to the width minus 4, and a 3-pixel left padding keeps it inside
        // the button.
        String text = font.plainSubstrByWidth(label.getString(), width - 4);
        graphics.drawString(font, text, x + 3, y + 5, 0x413F54, false);
    }

    // Casts a ray from the cursor through the rotated structure and returns the nearest visible block.
    private BlockPos pick(double mouseX, double mouseY) {
        // Inverting the pitch-then-yaw rotation maps view space back into structure space.
        Matrix4f rotation = new Matrix4f()
                .rotateX((float) Math.toRadians(view.pitch()))
                .rotateY((float) Math.toRadians(view.yaw()))
                .invert();

        double scale = pixels();
        // The cursor's offset from the viewport center is divided by pixels per block, with Y
        // negated as in drawing. On 3x3x3 at zoom 1, a cursor 10.9 pixels right of center gives x
        // = 1. A z of 100 places the origin in front of the structure, on the viewer's side.
        Vector3f localOrigin = new Vector3f(
                (float) ((mouseX - X - W / 2.0) / scale),
                (float) (-(mouseY - Y - H / 2.0) / scale),
                100
        );
        localOrigin = rotation.transformPosition(localOrigin);
        // The ray points along -Z, into the screen.
        Vector3f localDirection = rotation.transformDirection(new Vector3f(0, 0, -1));

        Vec3 start = new Vec3(
                localOrigin.x + bounds.centerX(),
                localOrigin.y + bounds.centerY(),
                localOrigin.z + bounds.centerZ()
        );
        // The 200-block segment runs from view z +100 to -100, so it reaches blocks within 100
        // blocks of the center along the view.
        Vec3 end = start.add(localDirection.x * 200, localDirection.y * 200, localDirection.z * 200);

        BlockPos nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // Each visible block's unit box is clipped against the ray, and the block with the
        // smallest squared distance from the start, the one nearest the viewer, is kept.
        for (Map.Entry<BlockPos, BlockState> entry : occupied) {
            if (!view.visible(entry.getKey().getY(), bounds.minY())) {
                continue;
            }
            Optional<Vec3> hit = new AABB(entry.getKey()).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearestDistance) {
                nearestDistance = start.distanceToSqr(hit.get());
                nearest = entry.getKey();
            }
        }
        return nearest;
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, double mouseX, double mouseY) {
        // The layer hint takes priority over the block tooltip.
        if (inside(mouseX, mouseY, 32, 94, 86, 18)) {
            tooltip.add(Component.translatable("jei.overload_sim.structure.layer_hint"));
            return;
        }
        // hovered comes from the last draw, so the viewport check is repeated.
        if (hovered == null || !viewport(mouseX, mouseY)) {
            return;
        }
        // hovered always comes from occupied, and updateCells clears it, so this lookup finds the
        // current cells.
        BlockState state = cells.get(hovered);
        tooltip.add(state.getBlock().getName());
        tooltip.add(Component.translatable("jei.overload_sim.structure.position", hovered.getX(), hovered.getY(), hovered.getZ()));
        // The first alternative is not repeated. Only the others are listed, and only when there
        // is more than one.
        List<BlockState> alternatives = recipe.alternatives(hovered, flat);
        if (alternatives.size() > 1) {
            tooltip.add(Component.translatable("jei.overload_sim.structure.alternatives"));
            alternatives.stream().skip(1).forEach(alternative -> tooltip.add(alternative.getBlock().getName()));
            tooltip.add(Component.translatable("jei.overload_sim.structure.optional_hint"));
        }
    }

    @Override
    public boolean handleInput(double mouseX, double mouseY, IJeiUserInput userInput) {
        // Only mouse buttons are handled, and keyboard input is left to JEI.
        if (userInput.getKey().getType() != InputConstants.Type.MOUSE) {
            return false;
        }
        // StructurePreviewInput picks the action from position, button and the simulate flag. It
        // is told whether the orientation toggle exists. consumed() is what JEI receives.
        StructurePreviewInput.Result result = input.click(
                mouseX,
                mouseY,
                userInput.getKey().getValue(),
                userInput.isSimulate(),
                recipe.ring()
        );
        switch (result.action()) {
            // The step is limited by the structure height passed in.
            case PREVIOUS_LAYER -> view.stepLayer(-1, bounds.height());
            case ALL_LAYERS -> view.allLayers();
            case NEXT_LAYER -> view.stepLayer(1, bounds.height());
            case RESET -> view.reset();
            case TOGGLE_FLAT -> {
                flat = !flat;
                // Toggling the orientation changes the cells, so the cache, bounds and layer
                // choice are rebuilt.
                updateCells();
            }
            default -> {
            }
        }
        return result.consumed();
    }

    @Override
    public boolean handleMouseDragged(double mouseX, double mouseY, InputConstants.Key key, double dragX, double dragY) {
        // Rotation happens only when StructurePreviewInput accepts the drag for this button and
        // position.
        if (key.getType() != InputConstants.Type.MOUSE
                || !input.drag(mouseX, mouseY, key.getValue())) {
            return false;
        }
        view.rotate(dragX, dragY);
        return true;
    }

    @Override
    public void handleMouseMoved(double mouseX, double mouseY) {
        // Cursor moves are passed on so StructurePreviewInput can track the pointer between
        // events.
        input.move(mouseX, mouseY);
    }

    @Override
    public boolean handleMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls outside the viewport return false, leaving them unhandled.
        if (!viewport(mouseX, mouseY)) {
            return false;
        }
        view.zoom(scrollY);
        return true;
    }
}
