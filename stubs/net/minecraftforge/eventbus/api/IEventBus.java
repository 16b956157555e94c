// Stand-in of Forge 47 for Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus what the stand-in server needs.
package net.minecraftforge.eventbus.api;

public interface IEventBus {
    /** Registers every @SubscribeEvent method of the object for its parameter's event type. */
    void register(Object target);

    /** Calls the listeners whose parameter type the event is, highest priority first. */
    boolean post(Event event);
}
