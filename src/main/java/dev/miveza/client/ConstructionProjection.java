/*
 * Shows a client-side preview of where a multiblock's blocks belong (laser machine, simulation
 * chamber or workstation) and colours each position by whether the right block is already there. A
 * toggle method builds a Preview from the host's template, and start stores it as the one shared
 * active preview. Each client tick revalidates it and recolours its cells. Each frame, after the
 * level is drawn, renders translucent boxes and outlines with no depth test. Whenever the preview
 * stops being available (host gone, player too far, structure formed, layout changed, chunk
 * unloaded), it is cleared.
 */
package dev.miveza.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.miveza.ModContent;
import dev.miveza.construction.ConstructionProjectionGeometry;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserPartBlock;
import dev.miveza.laser.LaserStructureGeometry;
import dev.miveza.laser.LaserStructureGeometry.Part;
import dev.miveza.laser.ReceiverOpticalPorts;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.SimulationAutoConstruction;
import dev.miveza.multiblock.SimulationControllerBlock;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationMemberBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;

/**
 * Holds only static state and event handlers for the client. MAX_DISTANCE_SQUARED limits the
 * player to 64 blocks from the host. The two registry ids and two tags let matches accept blocks
 * outside the mod's own frame and glass.
 */
@EventBusSubscriber(modid = "overload_sim", value = Dist.CLIENT)
public final class ConstructionProjection { private ConstructionProjection() {} private static final double MAX_DISTANCE_SQUARED = 64.0 * 64.0; private static final ResourceLocation INTERFACE = ResourceLocation.parse("ae2lt:overloaded_interface"); private static final ResourceLocation VIBRANT_GLASS = ResourceLocation.parse("ae2:quartz_vibrant_glass"); private static final TagKey<Block> FRAMES = TagKey.create(Registries.BLOCK, ModContent.id("simulation_frames")); private static final TagKey<Block> GLASS = TagKey.create(Registries.BLOCK, ModContent.id("simulation_glass")); private static final Color PINK = new Color(1f, .38f, .76f), CYAN = new Color(.30f, .86f, 1f), AMBER = new Color(1f, .80f, .25f), VIOLET = new Color(.77f, .53f, 1f), GREEN = new Color(.25f, 1f, .48f), RED = new Color(1f, .22f, .27f);
 /**
  * Cell pairs a target position with the state expected there and the colour shown while the spot
  * is empty. DrawCell is the per-frame result refresh produces.
  */
 private record Color(float red, float green, float blue) {} private record Cell(BlockPos position, BlockState expected, Color missing) {} private record DrawCell(BlockPos position, Color color, float opacity) {}
 /**
  * Snapshots the host's block state and laser layout values at creation, so available can cancel
  * the preview when any of them later changes. size tells kinds apart: 0 for laser, 3 to 7 for
  * chamber, -1 for workstation. Each chunk anchor rounds x and z down to a chunk origin with & ~15
  * (x = -1 becomes -16), and distinct leaves one anchor per chunk. Creation fails above 512 cells.
  */
 private static final class Preview { final ClientLevel level; final BlockEntity host; final BlockState controllerState; final Direction laserFacing; final boolean receiverPedestal; final boolean deflectorLegacy; final int deflectorShapeVersion; final int size; final List<Cell> cells; final List<BlockPos> chunkAnchors; List<DrawCell> drawing = List.of(); Preview(ClientLevel level, BlockEntity host, int size, List<Cell> cells) { if (cells.size() > 8*8*8) throw new IllegalArgumentException("projection size"); this.level = level; this.host = host; controllerState = host.getBlockState(); laserFacing = host instanceof LaserMachineBlockEntity laser ? laser.receiverVisualFacing() : null; receiverPedestal = host instanceof LaserMachineBlockEntity laser && laser.receiverPedestalLayout(); deflectorLegacy = host instanceof LaserMachineBlockEntity laser && laser.deflectorLegacyLayout(); deflectorShapeVersion = host instanceof LaserMachineBlockEntity laser ? laser.deflectorShapeVersion() : 0; this.size = size; this.cells = List.copyOf(cells); chunkAnchors = cells.stream().map(cell -> new BlockPos(cell.position().getX() & ~15, host.getBlockPos().getY(), cell.position().getZ() & ~15)).distinct().toList(); } } private static Preview active;
 /**
  * A second call for the same host switches the preview off and returns false. Any part kind other
  * than frame, glass, source or port throws, so the template must contain no other parts.
  */
 public static boolean toggleLaser(LaserMachineBlockEntity host) { if (laserActive(host)) { active = null; return false; } var mc = Minecraft.getInstance(); if (!canStart(mc, host) || host.formed()) return false; var cells = new ArrayList<Cell>(); ConstructionProjectionGeometry.laserCells(host.getBlockPos(), host.structureTemplate()).forEach((pos, part) -> { var cellBlock = switch (part) {case FRAME -> (LaserPartBlock) LaserContent.FRAME.get(); case GLASS -> (LaserPartBlock) LaserContent.GLASS.get(); case SOURCE -> (LaserPartBlock) LaserContent.SOURCE.get(); case PORT -> (LaserPartBlock) LaserContent.PORT.get(); default -> throw new IllegalArgumentException("invisible projection cell"); }; var cellColor = switch (part) {case GLASS -> CYAN; case SOURCE -> AMBER; case PORT -> VIOLET; default -> PINK; }; cells.add(new Cell(pos, cellBlock.defaultBlockState(), cellColor)); }); return start(new Preview(mc.level, host, 0, cells)); }
 /**
  * Runs validateActive first, so a preview that became invalid reports false.
  */
 public static boolean laserActive(LaserMachineBlockEntity host) { validateActive(); return active != null && host != null && active.host == host && active.size == 0; }
 /**
  * Only sizes 3 to 7 are accepted, and only while the chamber is unformed. The controller's own
  * position and air entries of the template are skipped, leaving frame cells pink and all others
  * cyan.
  */
 public static boolean toggleChamber(SimulationControllerBlockEntity host, int size) { if (chamberActive(host, size)) { active = null; return false; } var mc = Minecraft.getInstance(); if (size < 3 || size > 7 || !canStart(mc, host) || host.visualSize() > 0) return false; var cells = new ArrayList<Cell>(); SimulationAutoConstruction.previewTemplate(host.getBlockPos(), host.getBlockState().getValue(SimulationControllerBlock.FACING), size).forEach((pos, expected) -> { if (pos.equals(host.getBlockPos()) || expected.isAir()) return; Color color = expected.is(MultiblockContent.FRAME.get()) ? PINK : CYAN; cells.add(new Cell(pos.immutable(), expected, color)); }); return start(new Preview(mc.level, host, size, cells)); }
 public static boolean chamberActive(SimulationControllerBlockEntity host, int size) { validateActive(); return active != null && host != null && active.host == host && active.size == size; }
 /**
  * Unlike the laser and chamber toggles, this compares only the host, not size, when deciding to
  * switch off.
  */
 public static boolean toggleWorkstation(HighEnergyWorkstationBlockEntity host) { validateActive(); if (active != null && active.host == host) { active = null; return false; } var mc = Minecraft.getInstance(); if (!canStart(mc, host) || host.formed()) return false; var cells = new ArrayList<Cell>(); host.template().forEach((pos, state) -> { if (pos.equals(host.getBlockPos()) || state.isAir()) return; Color color = state.is(LaserContent.GLASS.get()) ? CYAN : state.is(LaserContent.PORT.get()) ? VIOLET : PINK; cells.add(new Cell(pos.immutable(), state, color)); }); return start(new Preview(mc.level, host, -1, cells)); }
 /**
  * Requires the host to still be the block entity at its position in the player's current level,
  * in a loaded chunk, within 64 blocks of a living player.
  */
 private static boolean canStart(Minecraft mc, BlockEntity host) { return host != null && mc.level != null && mc.player != null && mc.player.isAlive() && host.getLevel() == mc.level && !host.isRemoved() && loaded(mc.level, host.getBlockPos()) && mc.level.getBlockEntity(host.getBlockPos()) == host && mc.player.distanceToSqr(host.getBlockPos().getCenter()) <= MAX_DISTANCE_SQUARED; }
 /**
  * Checks loading only, via getChunkNow, using chunk coordinates from x and z shifted right by 4.
  */
 private static boolean loaded(ClientLevel level, BlockPos pos) { return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null; }
 /**
  * An empty preview or one that fails available is never stored. Refreshing once at once gives
  * render colours before the next tick.
  */
 private static boolean start(Preview preview) { if (preview.cells.isEmpty() || !available(preview)) return false; active = preview; refresh(preview); return true; }
 /**
  * Beyond canStart, the host's block state and every laser layout value must equal the snapshot,
  * the structure must still be unformed, and every chunk holding a cell must be loaded.
  */
 private static boolean available(Preview preview) { var mc = Minecraft.getInstance(); if (!canStart(mc, preview.host) || mc.level != preview.level || !preview.host.getBlockState().equals(preview.controllerState)) return false; if (preview.host instanceof LaserMachineBlockEntity laser && (laser.formed() || laser.receiverVisualFacing() != preview.laserFacing || laser.receiverPedestalLayout() != preview.receiverPedestal || laser.deflectorLegacyLayout() != preview.deflectorLegacy || laser.deflectorShapeVersion() != preview.deflectorShapeVersion)) return false; if (preview.host instanceof SimulationControllerBlockEntity chamber && chamber.visualSize() > 0) return false; if (preview.host instanceof HighEnergyWorkstationBlockEntity station && station.formed()) return false; for (var anchor : preview.chunkAnchors) if (!loaded(preview.level, anchor)) return false; return true; }
 private static void validateActive() { if (active != null && !available(active)) active = null; }
 /**
  * Cells are recoloured once per client tick, not per frame.
  */
 @SubscribeEvent public static void tick(ClientTickEvent.Post event) { validateActive(); if (active != null) refresh(active); }
 private static void refresh(Preview preview) {
  // Counts interface blocks across all cells first, because matches accepts an interface only when
  // exactly one exists in the whole structure.
  int interfaces = 0; for (var cell : preview.cells) if (BuiltInRegistries.BLOCK.getKey(preview.level.getBlockState(cell.position()).getBlock()).equals(INTERFACE)) interfaces++; var drawing = new ArrayList<DrawCell>(preview.cells.size());
  // Green at 0.52 means the right block is present. The cell's own colour at 0.78 means the spot
  // can still be filled: inside build height and world border, air or replaceable, no fluid, no
  // block entity. Anything else shows red at 0.95, so replaceable water still counts as blocked.
  for (var cell : preview.cells) { var current = preview.level.getBlockState(cell.position()); boolean correct = matches(preview, cell, current, interfaces); boolean missing = !preview.level.isOutsideBuildHeight(cell.position()) && preview.level.getWorldBorder().isWithinBounds(cell.position()) && (current.isAir() || current.canBeReplaced()) && current.getFluidState().isEmpty() && preview.level.getBlockEntity(cell.position()) == null; drawing.add(new DrawCell(cell.position(), correct ? GREEN : missing ? cell.missing() : RED, correct ? 0.52f : missing ? 0.78f : 0.95f)); }
  // Publishes an immutable list, so render never sees a list that is half rebuilt.
  preview.drawing = List.copyOf(drawing);
 }
 /**
  * A member owned by a different controller never matches. For laser receivers the template part
  * at the cell's offset overrides the expected state. A lone interface on a laser frame cell
  * matches only on the back side of the centre. The dot product of the offset with the opposite of
  * the facing must be ≤ 0: facing north, a cell at z = -2 passes and z = +1 fails. On a chamber
  * frame it must sit on the bottom layer with exactly one edge coordinate. With size 5, (0,0,2)
  * passes, while the corner (0,0,0) and the middle (2,0,2) fail.
  */
 private static boolean matches(Preview preview, Cell cell, BlockState current, int interfaces) { var memberEntity = preview.level.getBlockEntity(cell.position()); if (memberEntity instanceof SimulationMemberBlockEntity member && member.owner() != null && !member.owner().equals(preview.host.getBlockPos())) return false; BlockState expected = cell.expected(); Part receiverPart = null; if (preview.host instanceof LaserMachineBlockEntity laser && ReceiverOpticalPorts.compatible(laser, cell.position())) receiverPart = laser.structureTemplate().get(cell.position().subtract(laser.getBlockPos())); if (preview.host instanceof HighEnergyWorkstationBlockEntity) return WorkstationStructure.matches(expected, current); if (BuiltInRegistries.BLOCK.getKey(current.getBlock()).equals(INTERFACE)) { if (interfaces != 1) return false; if (preview.host instanceof LaserMachineBlockEntity laser && (receiverPart == Part.FRAME || receiverPart == null && expected.is(LaserContent.FRAME.get()))) { var center = laser.getBlockPos().offset(LaserStructureGeometry.centerOffset(laser.kind(), preview.laserFacing, preview.receiverPedestal, preview.deflectorLegacy, preview.deflectorShapeVersion)); var relative = cell.position().subtract(center); var normal = preview.laserFacing.getOpposite().getNormal(); return relative.getX()*normal.getX() + relative.getY()*normal.getY() + relative.getZ()*normal.getZ() <= 0; } if (preview.host instanceof SimulationControllerBlockEntity chamber && expected.is(MultiblockContent.FRAME.get())) { var min = SimulationAutoConstruction.previewMin(chamber.getBlockPos(), preview.controllerState.getValue(SimulationControllerBlock.FACING), preview.size); var relative = cell.position().subtract(min); boolean xEdge = relative.getX() == 0 || relative.getX() == preview.size - 1; boolean zEdge = relative.getZ() == 0 || relative.getZ() == preview.size - 1; return relative.getY() == 0 && xEdge != zEdge; } return false; }
  // Receiver parts other than port and frame never match.
  if (receiverPart != null) return receiverPart == Part.PORT ? current.is(LaserContent.PORT.get()) : receiverPart == Part.FRAME && current.is(LaserContent.FRAME.get());
  // The mod's own glass counts as vibrant glass only when its member entity names this chamber as
  // owner. Other glass in the tag or vibrant glass itself is accepted with no owner check.
  if (preview.host instanceof SimulationControllerBlockEntity chamber) { if (expected.is(MultiblockContent.FRAME.get())) return current.is(MultiblockContent.FRAME.get()) || current.is(FRAMES); if (BuiltInRegistries.BLOCK.getKey(expected.getBlock()).equals(VIBRANT_GLASS)) { if (current.is(MultiblockContent.GLASS.get())) return memberEntity instanceof SimulationMemberBlockEntity member && chamber.getBlockPos().equals(member.owner()); return current.is(GLASS) || BuiltInRegistries.BLOCK.getKey(current.getBlock()).equals(VIBRANT_GLASS); } }
  // Compares block identity only, so state properties such as facing are ignored.
  return current.is(expected.getBlock()); }
 /**
  * One shared quaternion reused each frame to avoid allocating one.
  */
 private static final Quaternionf CAMERA_ROTATION = new Quaternionf();
 @SubscribeEvent public static void render(RenderLevelStageEvent event) {
  // Only the stage after the level is handled. The preview is read into a local, and the pose push
  // is paired with the pop in finally.
  if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return; validateActive(); if (active == null) return; var preview = active; var pose = event.getPoseStack(); var camera = event.getCamera().getPosition(); var buffers = Minecraft.getInstance().renderBuffers().bufferSource(); pose.pushPose();
  // Applying the inverse camera rotation and subtracting the camera position puts vertices in
  // camera-relative space. Fills are inset 0.035 per side, with alpha equal to opacity × 0.085
  // (green: 0.52 × 0.085 ≈ 0.044). The fill batch is ended before outlines, inset 0.015, are drawn
  // at full opacity.
  try { CAMERA_ROTATION.set(event.getCamera().rotation()).invert(); pose.mulPose(CAMERA_ROTATION); var fill = buffers.getBuffer(FILLS); for (var cell : preview.drawing) { var p = cell.position(); var color = cell.color(); double x=p.getX()-camera.x,y=p.getY()-camera.y,z=p.getZ()-camera.z; LevelRenderer.addChainedFilledBoxVertices(pose, fill, x+.035,y+.035,z+.035,x+.965,y+.965,z+.965,color.red(), color.green(), color.blue(), cell.opacity()*.085f); } buffers.endBatch(FILLS); var lines = buffers.getBuffer(OUTLINES); for (var cell : preview.drawing) { var color = cell.color(); LevelRenderer.renderLineBox(pose, lines, new AABB(cell.position()).move(-camera.x, -camera.y, -camera.z).inflate(-.015), color.red(), color.green(), color.blue(), cell.opacity()); } buffers.endBatch(OUTLINES); }
  finally { pose.popPose(); }
 }
 /**
  * Two-pixel translucent lines with no depth test or depth write, so outlines show through walls.
  * The buffer starts at 512 × 3.
  */
 private static final RenderType OUTLINES = RenderType.create("overload_sim_construction_projection_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 512*3, RenderType.CompositeState.builder().setShaderState(RenderStateShard.RENDERTYPE_LINES_SHADER).setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(2))).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setDepthTestState(RenderStateShard.NO_DEPTH_TEST).setWriteMaskState(RenderStateShard.COLOR_WRITE).setCullState(RenderStateShard.NO_CULL).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
 /**
  * Triangle-strip fills with the same no-depth translucent state. The two flags set
  * affectsCrumbling off and sortOnUpload on.
  */
 private static final RenderType FILLS = RenderType.create("overload_sim_construction_projection_fill", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_STRIP, 512*3, false, true, RenderType.CompositeState.builder().setShaderState(RenderStateShard.POSITION_COLOR_SHADER).setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY).setDepthTestState(RenderStateShard.NO_DEPTH_TEST).setWriteMaskState(RenderStateShard.COLOR_WRITE).setCullState(RenderStateShard.NO_CULL).setOutputState(RenderStateShard.MAIN_TARGET).createCompositeState(false));
}
