/*
 * Draws a formed multiblock workstation from its controller block entity. The pose is moved to the
 * structure centre and turned to the facing. Prepared shell, pane and station meshes are drawn,
 * then four crystal clusters, beams when power exceeds the threshold, and the prototype items.
 * Lighting samples are cached per host and rebuilt when the centre or the quarter-turn count
 * changes. Each render opens one sampling frame, and both mesh faces and item light read from it.
 */
package dev.miveza.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.miveza.ModContent;
import dev.miveza.core.ReceiverShellMesh;
import dev.miveza.core.WorkstationOptics;
import dev.miveza.core.WorkstationRenderLighting;
import dev.miveza.core.WorkstationVisualMesh;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HighEnergyWorkstationRenderer
        implements BlockEntityRenderer<HighEnergyWorkstationBlockEntity> {
    /**
     * Supplies the block and item renderers used for the crystals and the prototype items.
     */
    private final BlockEntityRendererProvider.Context context;
    /**
     * Looked up once in the constructor by registry id and fixed to face north; every cluster
     * drawn reuses this state.
     */
    private final BlockState crystal;
    private final Map<HighEnergyWorkstationBlockEntity, Lighting> lighting = new WeakHashMap<>();
    /**
     * Built once per renderer and shared by every workstation it draws, since the geometry is in
     * local coordinates and the facing is applied through the pose.
     */
    private final PreparedMachineMesh station =
            PreparedMachineMesh.surfaces(WorkstationVisualMesh.surfaces());
    private final PreparedMachineMesh shell =
            PreparedMachineMesh.surfaces(WorkstationVisualMesh.shellSurfaces());
    private final PreparedMachineMesh panes =
            PreparedMachineMesh.panes(WorkstationVisualMesh.glass());

    /** Cached lighting samples per workstation; weak keys let removed block entities be collected. */
    private record Lighting(BlockPos center, int turns, PreparedSurfaceLighting samples) {}

    public HighEnergyWorkstationRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
        crystal = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2lt:overload_crystal_cluster"))
                .defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH);
    }

    @Override
    public boolean shouldRenderOffScreen(HighEnergyWorkstationBlockEntity host) {
        // The formed structure extends well beyond the controller block.
        return host.formed();
    }

    /**
     * Block entities farther than 96 blocks from the camera are not rendered.
     */
    public int getViewDistance() { return 96; }

    @Override
    public AABB getRenderBoundingBox(HighEnergyWorkstationBlockEntity host) {
        // The centre block inflated by 3.8 on each side gives an 8.6-block cube, which also drives
        // the visibility test in render.
        return new AABB(host.center()).inflate(3.8);
    }

    @Override
    public void render(HighEnergyWorkstationBlockEntity host, float partial, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Returns before pushPose, so an early exit leaves the pose stack balanced.
        if (host.getLevel() == null || !host.formed()) return;
        if (!ClientRenderVisibility.visible(getRenderBoundingBox(host))) return;
        // The pose origin is the controller's lower corner, so the centre is made relative to it;
        // a controller at (10,64,10) with centre (10,66,12) gives (0.5,2.5,2.5).
        Vec3 center = host.center().getCenter().subtract(Vec3.atLowerCornerOf(host.getBlockPos()));
        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        // Vertical facings fall through to 0, matching turns 0 below.
        float yaw = switch (host.facing()) {
            case NORTH -> 0.0F; case EAST -> -90.0F; case SOUTH -> 180.0F; case WEST -> 90.0F;
            default -> 0.0F;
        };
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Quarter-turn count matching the yaw (SOUTH gives 2 and 180 degrees), used to map local
        // points to world positions for lighting.
        int turns = switch (host.facing()) {
            case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
        };
        // Absolute world centre, unlike center above, because lighting samples world positions.
        Vec3 scaleCenter = host.center().getCenter();
        Lighting cached = lighting.get(host);
        // The sampling lambda captures scaleCenter and turns, so an entry from another centre or
        // rotation would light the wrong blocks and is replaced.
        if (cached == null || !cached.center().equals(host.center()) || cached.turns() != turns) {
            PreparedSurfaceLighting samples = new PreparedSurfaceLighting(point -> WorkstationRenderLighting.world(
                    point.x(), point.y(), point.z(), scaleCenter.x, scaleCenter.y, scaleCenter.z, turns),
                    false);
            cached = new Lighting(host.center(), turns, samples);
            lighting.put(host, cached);
        }
        // A new frame per render ties the cached samples to the current level and packedLight; the
        // light and face views below both read this frame.
        PreparedSurfaceLighting.Frame sampled = cached.samples().beginFrame(host.getLevel(), packedLight);
        ToIntFunction<WorkstationRenderLighting.Point> light = sampled::lightAt;
        ToIntFunction<ReceiverShellMesh.Quad> face = sampled;
        // This one atlas sprite textures the shell, panes, station and beams.
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS)
                .apply(ModContent.id("block/workstation_shell_atlas"));
        VertexConsumer solid = buffers.getBuffer(RenderType.entitySolid(
                net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
        // Shell and glass panes are drawn only while the workstation visuals are enabled.
        if (host.workstationVisualsVisible()) {
            shell.draw(pose.last(), solid, solid, sprite, face);
            VertexConsumer translucent = buffers.getBuffer(RenderType.entityTranslucent(
                    net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
            panes.draw(pose.last(), translucent, translucent, sprite, face);
        }
        // Fetched again because the translucent buffer may have been requested in between.
        solid = buffers.getBuffer(RenderType.entitySolid(
                net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
        station.draw(pose.last(), solid, solid, sprite, face);
        // Four full-bright crystal clusters at the corners of the rear face.
        for (int x : new int[] { -1, 1 }) for (int y : new int[] { -1, 1 }) {
            pose.pushPose();
            // Offsets of -1.5 and 0.75 with a 0.75 scale put the clusters at -1.5..-0.75 and
            // 0.75..1.5, symmetric about the centre, at z 1.75.
            pose.translate(x * 1.125 - 0.375, y * 1.125 - 0.375, 1.75);
            pose.scale(0.75F, 0.75F, 0.75F);
            context.getBlockRenderDispatcher().renderSingleBlock(crystal, pose, buffers,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
        // Beams show only while the power exceeds the laser threshold.
        if (host.currentPower() > host.laserThreshold()) {
            // Ray points are local, since the pose already carries the centre translation and yaw.
            VertexConsumer beam = buffers.getBuffer(RenderType.beaconBeam(
                    net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS, true));
            for (WorkstationOptics.Ray ray : WorkstationOptics.rays()) {
                WorkstationOptics.Point start = ray.start();
                WorkstationOptics.Point end = ray.end();
                LaserEnergyEffects.pinkBeam(pose.last(), beam, sprite,
                        new Vec3(start.x(), start.y(), start.z()), new Vec3(end.x(), end.y(), end.z()));
            }
        }
        // Non-empty prototype slots are drawn as items on a 3x3 grid below the centre.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = host.inputs().prototype(slot);
            if (stack.isEmpty()) continue;
            pose.pushPose();
            // slot % 3 picks the column and slot / 3 the row, each mapped to -1..1; slot 5 gives x
            // 0.8125 and z 0.
            pose.translate((slot % 3 - 1) * 0.8125, -1.87, (slot / 3 - 1) * 0.8125);
            pose.scale(0.36F, 0.36F, 0.36F);
            // Light is sampled at y -1.8, just above the item, converted to world space with the
            // same centre and turns as the meshes.
            int itemLight = light.applyAsInt(WorkstationRenderLighting.world((slot % 3 - 1) * 0.8125, -1.8,
                    (slot / 3 - 1) * 0.8125, scaleCenter.x, scaleCenter.y, scaleCenter.z, turns));
            // The slot index is the render seed, keeping each item's look stable across frames.
            context.getItemRenderer().renderStatic(stack, ItemDisplayContext.GROUND, itemLight,
                    OverlayTexture.NO_OVERLAY, pose, buffers, host.getLevel(), slot);
            pose.popPose();
        }
        // Matches the pushPose made after the early returns.
        pose.popPose();
    }
}
