// Stand-in for Minecraft's ProfilerFiller: records timings of named sections; this host keeps none.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
}
