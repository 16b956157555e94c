// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.Set;

import net.minecraft.network.chat.Component;

/** Runs commands through the dispatcher; vanilla commands are not simulated, only printed and refused below their permission level. */
public class Commands {
    private static final Set<String> LEVEL_0 = Set.of("help", "list", "me", "msg", "tell", "w", "teammsg", "tm", "trigger");
    private static final Set<String> LEVEL_3 = Set.of("ban", "ban-ip", "banlist", "debug", "deop", "kick", "op", "pardon", "pardon-ip", "whitelist");
    private static final Set<String> LEVEL_4 = Set.of("jfr", "perf", "publish", "save-all", "save-off", "save-on", "stop");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        source.m_81377_().print("[" + source.getTextName() + "] /" + line);
        String name = line.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(name) == null) {
            int level = LEVEL_0.contains(name) ? 0 : LEVEL_3.contains(name) ? 3 : LEVEL_4.contains(name) ? 4 : 2;
            // A permitted vanilla name returns 1 without running anything, unlike Minecraft, which
            // executes the real command.
            if (source.m_6761_(level)) return 1;
            source.m_81352_(Component.m_237113_("Unknown or incomplete command, see below for error"));
            return 0;
        }
        try {
            return dispatcher.execute(line, source);
        } catch (Exception e) {
            // Any exception shows just its message; Minecraft reports unexpected ones as a generic
            // command failure.
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
