// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.server;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.advancements.Advancement;

public class ServerAdvancementManager {
    public final List<Advancement> advancements = new CopyOnWriteArrayList<>();

    public Collection<Advancement> m_136028_() {
        return advancements;
    }
}
