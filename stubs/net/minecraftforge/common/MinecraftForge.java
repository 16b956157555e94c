// Stand-in of Forge 47 for Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus what the stand-in server needs.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus();
}
