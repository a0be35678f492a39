/*
 * A record of one output target (source slot, dimension, block position and face) that can be
 * saved to NBT with toTag and read back with fromTag.
 */
package dev.miveza.output;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Durable block-to-block target. */
public record OutputConnection(int sourceSlot, ResourceKey<Level> dimension, BlockPos pos, Direction face) {
   public OutputConnection {
      Objects.requireNonNull(dimension);
      // The position is stored as an immutable copy, so a mutable BlockPos the caller keeps
      // changing cannot alter the record.
      pos = Objects.requireNonNull(pos).immutable();
      Objects.requireNonNull(face);
   }

   public CompoundTag toTag() {
      var tag = new CompoundTag();
      tag.putInt("Slot", sourceSlot);
      tag.putString("Dim", dimension.location().toString());
      tag.putLong("Pos", pos.asLong());
      // The face is stored as its 3D data value, and fromTag turns that number back into the same
      // Direction.
      tag.putInt("Face", face.get3DDataValue());
      return tag;
   }

   public static OutputConnection fromTag(CompoundTag tag) {
      int face = tag.getInt("Face");
      // Only values 0 to 5 are accepted, so a tag with Face 6 throws instead of producing a
      // connection. A tag with no Face key reads 0 and passes.
      if (face < 0 || face >= Direction.values().length) {
         throw new IllegalArgumentException("Invalid output face");
      }
      return new OutputConnection(
         tag.getInt("Slot"),
         ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dim"))),
         BlockPos.of(tag.getLong("Pos")),
         Direction.from3DDataValue(face)
      );
   }
}
