// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    public final Set<Advancement> done = ConcurrentHashMap.newKeySet();

    public AdvancementProgress m_135996_(Advancement advancement) {
        return new AdvancementProgress(done.contains(advancement));
    }
}
