package dev.miveza.tool;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miveza.ModContent;
import dev.miveza.config.MachineSettings;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * The player's choices for the coil's modules, as CoilConfiguration sets them: extreme lightning,
 * efficiency on and its level (0 to 10), fortune level (0 to 5), silk touch, wrench on and its
 * mode (0 to 7). Stored as chosen; server limits apply only when an effect is read.
 */
public record CoilSettings(boolean extreme, boolean efficiencyEnabled, int efficiency, int fortune, boolean silk,
                           boolean wrench, int wrenchMode) {
    /**
     * A coil with no stored settings: installed modules take effect at their full level, the
     * wrench is on, extreme lightning and silk touch are off.
     */
    public static final CoilSettings DEFAULT = new CoilSettings(false, true, 10, 5, false, true, 0);

    public static final Codec<CoilSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("extreme", DEFAULT.extreme()).forGetter(CoilSettings::extreme),
            Codec.BOOL.optionalFieldOf("efficiency_enabled", DEFAULT.efficiencyEnabled()).forGetter(CoilSettings::efficiencyEnabled),
            Codec.INT.optionalFieldOf("efficiency", DEFAULT.efficiency()).forGetter(CoilSettings::efficiency),
            Codec.INT.optionalFieldOf("fortune", DEFAULT.fortune()).forGetter(CoilSettings::fortune),
            Codec.BOOL.optionalFieldOf("silk", DEFAULT.silk()).forGetter(CoilSettings::silk),
            Codec.BOOL.optionalFieldOf("wrench", DEFAULT.wrench()).forGetter(CoilSettings::wrench),
            Codec.INT.optionalFieldOf("wrench_mode", DEFAULT.wrenchMode()).forGetter(CoilSettings::wrenchMode)
    ).apply(instance, CoilSettings::new));

    public static final StreamCodec<ByteBuf, CoilSettings> STREAM_CODEC =
            StreamCodec.ofMember(CoilSettings::write, CoilSettings::decode);

    /** The wrench settings keep their defaults. */
    public CoilSettings(boolean extreme, boolean efficiencyEnabled, int efficiency, int fortune, boolean silk) {
        this(extreme, efficiencyEnabled, efficiency, fortune, silk, DEFAULT.wrench(), DEFAULT.wrenchMode());
    }

    /** The stack's settings, or DEFAULT when it has none. */
    public static CoilSettings read(ItemStack stack) {
        return stack.getOrDefault(ModContent.COIL_SETTINGS.get(), DEFAULT);
    }

    /**
     * The fortune level in effect: the chosen level, capped by the server's limit, and 0 without
     * the fortune module.
     */
    public int fortuneLevel(ItemStack stack) {
        if (!CoilModules.has(stack, CoilModuleItem.Type.FORTUNE)) return 0;
        return Math.min(fortune, MachineSettings.intValue(MachineSettings.COIL_FORTUNE_LIMIT));
    }

    private void write(ByteBuf buffer) {
        buffer.writeBoolean(extreme);
        buffer.writeBoolean(efficiencyEnabled);
        buffer.writeInt(efficiency);
        buffer.writeInt(fortune);
        buffer.writeBoolean(silk);
        buffer.writeBoolean(wrench);
        buffer.writeInt(wrenchMode);
    }

    private static CoilSettings decode(ByteBuf buffer) {
        // Arguments are read left to right, in the order write puts them.
        return new CoilSettings(buffer.readBoolean(), buffer.readBoolean(), buffer.readInt(), buffer.readInt(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readInt());
    }
}
