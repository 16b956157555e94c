// Stand-in of Forge 47 for Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus what the stand-in server needs.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers every @SubscribeEvent method of the object for its parameter's event type. */
    void register(Object target);

    /** Registers one listener, as FMLJavaModLoadingContext's mod bus is given them. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls the listeners whose parameter type the event is, highest priority first. */
    boolean post(Event event);
}
