// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record Advancement(ResourceLocation id) {
    public ResourceLocation m_138327_() {
        return id;
    }
}
