/*
 * Client-side helpers that write raw vertices for energy effects: tapered twelve-sided tube beams,
 * a burst of eight jittering arcs, and a spinning orb with two halo rings whose size follows an
 * elapsed-time curve from CoreCollapseCycle. The tube methods and arc each build a perpendicular
 * frame the same way, by crossing the travel direction with world Y, or with world X when the
 * direction is nearly vertical. Each quad is emitted twice with reversed corner order so it faces
 * both ways.
 */
package dev.miveza.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.miveza.ModContent;
import dev.miveza.core.CoreCollapseCycle;
import dev.miveza.core.CoreMembraneMesh;
import dev.miveza.core.IndustrialMachineMesh;
import dev.miveza.core.ReceiverShellMesh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class LaserEnergyEffects {
	private LaserEnergyEffects() {}
	
	/**
	 * Draws a twelve-sided tube in fixed translucent pink that narrows from radius 0.055 at start
	 * to 0.035 at end; steps of PI/6 cover the full circle in twelve sides. Every vertex samples
	 * one sprite point, so the texture adds no pattern, and each side's normal comes from its
	 * first edge.
	 */
	static void pinkBeam(PoseStack.Pose pose, VertexConsumer vertices, TextureAtlasSprite sprite, Vec3 start, Vec3 end) {
		Vec3 direction = end.subtract(start).normalize();
		// The 0.9 cutoff keeps the cross product away from a nearly parallel pair, whose near-zero
		// result would give no usable axis; for a straight-up beam, |y| = 1, so world X is used.
		Vec3 normal = direction.cross(Math.abs(direction.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).normalize();
		Vec3 tangent = direction.cross(normal).normalize();
		for (int side = 0; side < 12; side++) {
			double first = Math.PI * side / 6.0;
			double second = Math.PI * (side + 1) / 6.0;
			Vec3 firstSide = normal.scale(Math.cos(first)).add(tangent.scale(Math.sin(first)));
			Vec3 secondSide = normal.scale(Math.cos(second)).add(tangent.scale(Math.sin(second)));
			Vec3[] quad = new Vec3[]{ start.add(firstSide.scale(0.055)), end.add(firstSide.scale(0.035)), end.add(secondSide.scale(0.035)), start.add(secondSide.scale(0.055)) };
			// Pass 0 emits corners 0 to 3 and pass 1 emits 3 to 0, flipping the winding so each
			// side shows from inside and outside.
			for (int pass = 0; pass < 2; pass++) for (int i = 0; i < 4; i++) {
				Vec3 p = quad[pass == 0 ? i : 3 - i];
				vertices.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z)
					.setColor(1.0F, 0.43F, 0.72F, 0.38F)
					.setUv(sprite.getU(0.3125F), sprite.getV(0.6875F))
					.setLight(LightTexture.FULL_BRIGHT)
					.setNormal(pose, (float) firstSide.x, (float) firstSide.y, (float) firstSide.z);
			}
		}
	}

	/**
	 * Same tube as pinkBeam, but with caller-given radii and alpha, a white tint, and the whole
	 * sprite stretched over each side.
	 */
	static void beam(PoseStack.Pose pose, VertexConsumer v, TextureAtlasSprite sprite, Vec3 start, Vec3 end, double startRadius, double endRadius, float alpha) {
		Vec3 direction = end.subtract(start).normalize();
		Vec3 normal = direction.cross(Math.abs(direction.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).normalize();
		Vec3 plane = direction.cross(normal).normalize();
		int sectors = 12;
		for (int i = 0; i < sectors; i++) {
			double a0 = Math.PI * 2 * i / sectors;
			double a1 = Math.PI * 2 * (i + 1) / sectors;
			Vec3 d0 = normal.scale(Math.cos(a0)).add(plane.scale(Math.sin(a0)));
			Vec3 d1 = normal.scale(Math.cos(a1)).add(plane.scale(Math.sin(a1)));
			// UV mapping: corners 0 and 3 sit at start with U 0, corners 1 and 2 at end with U 1,
			// and V goes from 0 on the d0 edge to 1 on the d1 edge, so U runs along the beam and V
			// around it.
			Vec3[] ring = new Vec3[] { start.add(d0.scale(startRadius)), end.add(d0.scale(endRadius)), end.add(d1.scale(endRadius)), start.add(d1.scale(startRadius)) }; for (int pass = 0; pass < 2; pass++) for (int corner = 0; corner < 4; corner++) { int index = pass == 0 ? corner : 3 - corner; Vec3 p = ring[index]; v.addVertex(pose.pose(), (float) p.x, (float) p.y, (float) p.z)
				.setColor(1.0F, 1.0F, 1.0F, alpha)
				.setUv(sprite.getU(index == 0 || index == 3 ? 0.0F : 1.0F), sprite.getV(index < 2 ? 0.0F : 1.0F))
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT)
				.setNormal(pose, (float) d0.x, (float) d0.y, (float) d0.z); }
		}
	}

	/**
	 * Spoke i starts at angle i·PI/4 on a ring of radius 2.8 and ends on a ring of radius 0.32
	 * that turns 0.03 radians per time unit, pushed along forward by up to 0.5; for i = 2 the
	 * source is center + up·2.8.
	 */
	static void burst(Matrix4f m, VertexConsumer v, Vec3 center, Vec3 right, Vec3 up, Vec3 forward, double time, long seed) {
		for (int i = 0; i < 8; i++) {
			double angle = Math.PI * i / 4.0;
			Vec3 source = center.add(right.scale(2.8 * Math.cos(angle))).add(up.scale(2.8 * Math.sin(angle)));
			Vec3 target = center.add(right.scale(0.32 * Math.cos(angle + time * 0.03))).add(up.scale(0.32 * Math.sin(angle + time * 0.03))).add(forward.scale(Math.sin(time * 0.11 + i) * 0.5));
			// Each spoke is a jittering pink-magenta arc drawn from the outer ring towards the center.
			arc(m, v, source, target, time, seed + i, 1.0F, 0.35F, 0.74F, 0.032);
		}
	}

	static void core(BlockEntityRendererProvider.Context context, Vec3 center, double time, long collapseStart, PoseStack poses, MultiBufferSource buffers) {
		// A negative start means no collapse is timed, so a fixed elapsed of 40.0 is used;
		// otherwise the clamp stops a start later than time from going negative.
		double elapsed = collapseStart < 0 ? 40.0 : Math.max(0.0, time - collapseStart);
		BakedModel orb = Minecraft.getInstance().getModelManager().getModel(ModelResourceLocation.standalone(ModContent.id("block/collapse_energy_orb")));
		poses.pushPose();
		poses.translate(center.x, center.y, center.z);
		poses.mulPose(Axis.YP.rotationDegrees((float) (time * 1.8)));
		float scale = (float) CoreCollapseCycle.modelScale(elapsed);
		poses.scale(scale, scale, scale);
		// Operations apply in reverse, so the model's unit block is first centered on the origin,
		// then scaled and spun about Y at 1.8 degrees per time unit around its middle, then moved
		// to center.
		poses.translate(-0.5, -0.5, -0.5);
		// The baked orb model is drawn full-bright through the beacon beam render type.
		context.getBlockRenderDispatcher().getModelRenderer().renderModel(poses.last(), buffers.getBuffer(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, false)), null, orb, 1.0F, 1.0F, 1.0F, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
		poses.popPose();
		double halo = CoreCollapseCycle.halo(elapsed);
		if (halo <= 0) return;
		VertexConsumer v = buffers.getBuffer(RenderType.debugQuads());
		// Two rings tilt 35 degrees in opposite directions about X and spin opposite ways about Z,
		// both scaled by halo.
		for (int ring = 0; ring < 2; ring++) {
			poses.pushPose();
			poses.translate(center.x, center.y, center.z);
			poses.mulPose(Axis.XP.rotationDegrees(ring == 0 ? 35.0F : -35.0F));
			poses.mulPose(Axis.ZP.rotationDegrees((float) (time * 0.7 * (ring == 0 ? 1 : -1))));
			poses.scale((float) halo, (float) halo, (float) halo);
			poses.translate(0.0, 0.0, -0.03125);
			Matrix4f m = poses.last().pose();
			for (IndustrialMachineMesh.Surface s : CoreMembraneMesh.ring(ring)) {
				ReceiverShellMesh.Quad q = s.quad();
				for (ReceiverShellMesh.Vertex p : new ReceiverShellMesh.Vertex[] { q.a(), q.b(), q.c(), q.d() })
					v.addVertex(m, (float) p.x(), (float) p.y(), (float) p.z()).setColor(1.0F, 0.74F, 0.48F, 0.42F);
			}
			poses.popPose();
		}
	}


	/**
	 * Splits a to b into five pieces. Each point is offset by sine noise of up to 0.12 along side
	 * and 0.7 of that along up, scaled by sin(t·PI) so the ends stay at a and b. frame changes
	 * only every 3 time units, so the jitter holds between changes.
	 */
	private static void arc(Matrix4f m, VertexConsumer v, Vec3 a, Vec3 b, double time, long seed, float red, float green, float blue, double width) {
		Vec3 direction = b.subtract(a).normalize();
		Vec3 side = direction.cross(Math.abs(direction.y) < 0.9 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).normalize();
		Vec3 up = direction.cross(side).normalize();
		Vec3 last = a;
		long frame = (long) Math.floor(time / 3.0);
		for (int s = 1; s <= 5; s++) {
			double t = s / 5.0;
			double cross = Math.sin(seed * 13.71 + frame * 5.31 + s * 7.63) * 0.12 * Math.sin(t * Math.PI);
			Vec3 point = a.lerp(b, t).add(side.scale(cross)).add(up.scale(cross * 0.7));
			ribbon(m, v, last, point, side, up, width, red, green, blue, 0.72F);
			// A near-white core at 0.32 of the width goes over the colored layer; width 0.032
			// gives a core of 0.01024.
			ribbon(m, v, last, point, side, up, width * 0.32, 1.0F, 0.92F, 0.98F, 0.95F);
			last = point;
		}
	}

	/**
	 * Draws two quads crossed along side and up, each reaching width either way from the segment,
	 * so the ribbon shows from any viewing angle. Only position and color are set.
	 */
	private static void ribbon(Matrix4f m, VertexConsumer v, Vec3 a, Vec3 b, Vec3 side, Vec3 up, double width, float red, float green, float blue, float alpha) {
		for (Vec3 axis : new Vec3[] { side, up }) { Vec3 o = axis.scale(width); Vec3[] q = new Vec3[] { a.subtract(o), b.subtract(o), b.add(o), a.add(o) };
			for (int p = 0; p < 2; p++) for (int i = 0; i < 4; i++) { Vec3 u = q[p == 0 ? i : 3 - i]; v.addVertex(m, (float) u.x, (float) u.y, (float) u.z).setColor(red, green, blue, alpha); }
		}
	}
}
