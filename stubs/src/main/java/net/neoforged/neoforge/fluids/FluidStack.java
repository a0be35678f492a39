// Stand-in for NeoForge's FluidStack: an amount (in millibuckets) of a fluid. No fluid stack that
// this project makes or reads carries data components, so a stack is its fluid and its amount.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    /** A map of "id" and "amount"; an empty map stands for the empty stack. */
    public static final Codec<FluidStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, FluidStack stack) {
            Map<String, T> fields = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                fields.put("id", ops.createString(BuiltInRegistries.FLUID.getKey(stack.fluid).toString()));
                fields.put("amount", ops.createNumeric(stack.amount));
            }
            return DataResult.success(ops.createMap(fields));
        }

        @Override
        public <T> DataResult<FluidStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> {
                if (fields.isEmpty()) return DataResult.success(EMPTY);
                T id = fields.get("id"), amount = fields.get("amount");
                if (id == null || amount == null) return DataResult.error(() -> "A fluid stack needs an id and an amount: " + fields.keySet());
                return ops.getStringValue(id).flatMap(text -> {
                    ResourceLocation location = ResourceLocation.tryParse(text);
                    Optional<Fluid> fluid = location == null ? Optional.empty() : BuiltInRegistries.FLUID.getOptional(location);
                    if (fluid.isEmpty()) return DataResult.error(() -> "Unknown fluid " + text);
                    return ops.getNumberValue(amount).map(number -> new FluidStack(fluid.get(), number.intValue()));
                });
            });
        }
    };

    /** The amount, then (for a non-empty stack) the fluid's id. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                buffer.writeVarInt(stack.getAmount());
                if (!stack.isEmpty()) buffer.writeResourceLocation(BuiltInRegistries.FLUID.getKey(stack.fluid));
            },
            buffer -> {
                int amount = buffer.readVarInt();
                return amount <= 0 ? EMPTY : new FluidStack(BuiltInRegistries.FLUID.get(buffer.readResourceLocation()), amount);
            });

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void shrink(int taken) {
        if (this != EMPTY) amount -= taken;
    }

    public FluidStack copy() {
        return copyWithAmount(getAmount());
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    /** The components this stack adds to its fluid's: none, as no fluid stack here carries any. */
    public DataComponentPatch getComponentsPatch() {
        return DataComponentPatch.EMPTY;
    }

    /** The fluid's name, as its block is named ("block.minecraft.water"). */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    /** Whether both hold the same fluid; two empty stacks are alike. */
    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    /** Saves a non-empty stack: its fluid's id and its amount. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        return OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    /** The saved stack, or the empty stack for an empty or unreadable tag. */
    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return OPTIONAL_CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getAmount() + " " + getFluid();
    }
}
