// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<ResourceLocation, Level> levels = new ConcurrentHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile int tickCount;
    /** Every line the stand-in printed, for the tests to read. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, "Server", 4);
    }

    public int m_129932_() {
        return tickCount;
    }

    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** Queues a task for the server thread, which runs it on the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The level of a dimension such as "the_nether" or "minecraft:the_nether", made on first use. */
    public Level getLevel(String dimension) {
        return levels.computeIfAbsent(new ResourceLocation(dimension), id -> new Level(this, new ResourceKey<>(id)));
    }

    /** One tick: a ServerTickEvent START and END, then the tasks queued before this tick. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        for (int n = tasks.size(); n > 0; n--) {
            try {
                tasks.poll().run();
            } catch (RuntimeException e) {
                print("Task failed: " + e);
            }
        }
    }

    public void print(String line) {
        System.out.println(line);
        output.add(line);
    }
}
