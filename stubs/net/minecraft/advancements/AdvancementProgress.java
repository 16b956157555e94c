// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.advancements;

public record AdvancementProgress(boolean done) {
    public boolean m_8193_() {
        return done;
    }
}
