// Stand-in of Forge 47 for Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus what the stand-in server needs.
package net.minecraftforge.eventbus.api;

public class Event {
}
