// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>();
    /** PLAY_TIME, counted in ticks */
    public static final ResourceLocation f_144255_ = new ResourceLocation("play_time");
}
