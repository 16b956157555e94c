// Stand-in of the Minecraft 1.20.1 dedicated server with Forge (the host, served by no registry here):
// it loads the mod as Forge does, ticks 20 times a second and reads console lines. No vanilla game runs.
package standin;

import com.talbevan.TalbeVan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class DedicatedServer extends MinecraftServer {
    private static final List<String> DIMENSIONS = List.of("overworld", "the_nether", "the_end");

    public static void main(String[] args) throws IOException, InterruptedException {
        DedicatedServer server = start();
        Thread ticker = new Thread(() -> {
            while (true) {
                long next = System.currentTimeMillis() + 50;
                try {
                    server.tickServer();
                    // Sleeps only what is left of the 50 ms, so a slow tick is never made up
                    // later, unlike Minecraft, which runs late ticks back to back to catch up.
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // A tick that throws is only printed and ticking goes on, whereas Minecraft
                    // stops the server with a crash report.
                    e.printStackTrace();
                }
            }
        }, "Server thread");
        ticker.setDaemon(true);
        ticker.start();
        server.print("Console: join NAME [X Y Z] [DIMENSION] [ITEM ...] | chat NAME MESSAGE | /COMMAND | stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String command = line.trim();
            if (!command.isEmpty()) server.execute(() -> server.handleConsoleLine(command));
        }
        // stop, or the end of input, exits the JVM from the server thread at once, while the
        // Minecraft stop command saves the worlds before shutting down.
        server.execute(() -> System.exit(0));
        ticker.join();
    }

    /** Constructs the mod as Forge does for @Mod("talbevan"), then posts the setup and server-starting events. */
    public static DedicatedServer start() {
        new TalbeVan();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        DedicatedServer server = new DedicatedServer();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    /** One console line, run on the server thread. */
    public void handleConsoleLine(String line) {
        if (line.startsWith("/")) {
            m_129892_().m_230957_(m_129893_(), line);
            return;
        }
        String[] words = line.split(" +");
        ServerPlayer player = words.length > 1 ? m_6846_().m_11255_(words[1]) : null;
        if (words[0].equals("join") && words.length > 1) {
            join(words);
        } else if (words[0].equals("chat") && words.length > 2 && player != null) {
            MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, Component.m_237113_(line.split(" +", 3)[2])));
        } else {
            print("Unknown console line or player: " + line);
        }
    }

    /** join NAME [X Y Z] [DIMENSION] [ITEM ...]: at 0 64 0 in the overworld, holding nothing, by default. */
    private void join(String[] words) {
        int next = 2;
        double[] pos = {0, 64, 0};
        try {
            for (int i = 0; i < 3; i++) pos[i] = Double.parseDouble(words[2 + i]);
            next = 5;
        } catch (RuntimeException notCoordinates) {
            pos = new double[] {0, 64, 0};
        }
        String dimension = "overworld";
        if (next < words.length && DIMENSIONS.contains(words[next].replace("minecraft:", ""))) dimension = words[next++];
        ServerPlayer player = new ServerPlayer(getLevel(dimension), words[1]);
        player.setPos(pos[0], pos[1], pos[2]);
        for (; next < words.length; next++) player.m_150109_().add(new ItemStack(new Item(words[next].replace("minecraft:", "")), 1));
        m_6846_().placeNewPlayer(player);
        print(words[1] + " joined the game");
    }
}
