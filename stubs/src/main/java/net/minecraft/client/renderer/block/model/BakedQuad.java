// Stand-in for Minecraft's BakedQuad: one face of a baked model; here its four corner positions.
package net.minecraft.client.renderer.block.model;

public record BakedQuad(float[] positions) {}
