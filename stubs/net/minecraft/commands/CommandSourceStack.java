// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** Who runs a command: its name and permission level; what it is sent is printed. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final int permission;

    public CommandSourceStack(MinecraftServer server, String name, int permission) {
        this.server = server;
        this.name = name;
        this.permission = permission;
    }

    public String getTextName() {
        return name;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        server.print("[to " + name + "] " + message.get().getString());
    }

    public void m_81352_(Component message) {
        server.print("[to " + name + "] (failure) " + message.getString());
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(server, name, level);
    }
}
