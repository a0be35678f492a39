package dev.miveza.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * What a bound or perfect simulation crystal simulates: a simulation profile, optionally an entity
 * type (for mob crystals), the lightning strikes it has been cultivated with, and a grade, which
 * every crystal made so far carries as 1.
 */
public record CrystalData(ResourceLocation profile, Optional<ResourceLocation> entityType, int strikes, int grade) {
    public static final Codec<CrystalData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("profile").forGetter(CrystalData::profile),
            ResourceLocation.CODEC.optionalFieldOf("entity_type").forGetter(CrystalData::entityType),
            Codec.INT.optionalFieldOf("strikes", 0).forGetter(CrystalData::strikes),
            Codec.INT.optionalFieldOf("grade", 1).forGetter(CrystalData::grade)
    ).apply(instance, CrystalData::new));

    public static final StreamCodec<ByteBuf, CrystalData> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, CrystalData::profile,
            ByteBufCodecs.optional(ResourceLocation.STREAM_CODEC), CrystalData::entityType,
            ByteBufCodecs.VAR_INT, CrystalData::strikes,
            ByteBufCodecs.VAR_INT, CrystalData::grade,
            CrystalData::new);

    public CrystalData {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(entityType);
    }

    /**
     * The data a perfect crystal stores for this crystal (see CrystalDataAccess.perfect): the same
     * profile, entity type and strikes, a negative strike count read as 0, at grade 1.
     */
    public CrystalData perfected() {
        return new CrystalData(profile, entityType, Math.max(0, strikes), 1);
    }
}
