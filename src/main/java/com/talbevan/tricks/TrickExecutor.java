/*
 * Chooses at most one prank per online player on each call and carries it out through server
 * commands. A shared map of timestamps, keyed by player name plus a suffix, gates every choice:
 * the conditions are tested in fixed order, netherite, then diamond, then the nether, then a
 * height below 10, and the first that passes runs its prank. Each prank stamps both its own key
 * and the "_global" key, so a player is skipped for five minutes after any prank. executePrank
 * either builds a command string or broadcasts a message, then runs the command on the server.
 */
package com.talbevan.tricks;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Prank executor for TalbeVan.
 * Picks a prank per player based on inventory, dimension and depth, with cooldowns.
 */
public class TrickExecutor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Values are System.currentTimeMillis stamps of the last prank; keys use the player's name,
     * not a UUID, and no entry is ever removed.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Per-kind wait of one minute, checked by canDoPrank.
     */
    private static final long COOLDOWN_MS = 60000;
    private final Random random = new Random();

    private final String[] prankPool = {
        "fake_diamond", "troll_tp", "fake_fall", "reverse_controls",
        "inventory_peek", "fake_rain", "fake_mob", "teleport_back"
    };

    public void checkAndExecutePranks(MinecraftServer server) {
        if (server == null) return;

        long now = System.currentTimeMillis();

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String playerName = player.m_7755_().getString();

            // Global per-player cooldown of five minutes between any pranks
            if (cooldowns.containsKey(playerName + "_global") &&
                now - cooldowns.get(playerName + "_global") < 300000) {
                continue;
            }

            int y = (int) player.m_20186_();
            // Same substring test as PlayerEvents: any dimension path containing "nether" counts.
            boolean inNether = player.m_20193_().m_46472_().m_135782_().m_135815_().contains("nether");

            boolean hasDiamond = checkHasItem(player, "diamond");
            boolean hasNetherite = checkHasItem(player, "netherite");

            // The first true branch wins, so a player carrying both netherite and diamond gets
            // teleport_back rather than fake_diamond.
            if (hasNetherite && canDoPrank(playerName + "_netherite")) {
                executePrank(server, player, "teleport_back");
                cooldowns.put(playerName + "_netherite", now);
                cooldowns.put(playerName + "_global", now);
            } else if (hasDiamond && canDoPrank(playerName + "_diamond")) {
                executePrank(server, player, "fake_diamond");
                cooldowns.put(playerName + "_diamond", now);
                cooldowns.put(playerName + "_global", now);
            } else if (inNether && canDoPrank(playerName + "_nether")) {
                executePrank(server, player, "fake_fall");
                cooldowns.put(playerName + "_nether", now);
                cooldowns.put(playerName + "_global", now);
            } else if (y < 10 && canDoPrank(playerName + "_deep")) {
                executePrank(server, player, "troll_tp");
                cooldowns.put(playerName + "_deep", now);
                cooldowns.put(playerName + "_global", now);
            }
        }
    }

    private boolean canDoPrank(String key) {
        // Uses a strict greater-than and its own clock reading, so a prank exactly 60000 ms old is
        // still blocked.
        return !cooldowns.containsKey(key) || (System.currentTimeMillis() - cooldowns.get(key)) > COOLDOWN_MS;
    }

    private boolean checkHasItem(ServerPlayer player, String item) {
        // Any stack whose item's string form contains the text matches, so the check is not
        // limited to one exact item.
        return player.m_150109_().m_216874_(stack ->
            stack.m_41720_().toString().contains(item));
    }

    private void executePrank(MinecraftServer server, ServerPlayer player, String prank) {
        LOGGER.info("[Prank] Executing '{}' on {}", prank, player.m_7755_().getString());

        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();

        // %.0f rounds each coordinate to a whole number, e.g. x 12.6 becomes 13; fake_fall and
        // fake_rain only broadcast and yield null, and names without a case fall to default.
        String command = switch (prank) {
            // Keeps y and moves 5 lower on x and z: from (100, 64, 200) to (95, 64, 195).
            case "teleport_back" -> String.format("/execute as %s at @s run tp @s %.0f %.0f %.0f",
                player.m_7755_().getString(), px - 5, py, pz - 5);
            // py - 1 targets the block directly under the player's feet.
            case "fake_diamond" -> String.format("/setblock %.0f %.0f %.0f diamond_ore", px, py - 1, pz);
            case "fake_fall" -> {
                broadcast(server, "§6[TalbeVan] §e" + player.m_7755_().getString() + " felt a sudden urge to look down...");
                yield null;
            }
            // Keeps x and z and sets y to 150, whatever the player's current height.
            case "troll_tp" -> String.format("/execute as %s at @s run tp @s %.0f 150 %.0f",
                player.m_7755_().getString(), px, pz);
            case "fake_rain" -> {
                broadcast(server, "§6[TalbeVan] §eThe sky darkens as " + player.m_7755_().getString() + " approaches...");
                yield null;
            }
            case "fake_mob" -> String.format("/summon minecraft:enderman %.0f %.0f %.0f {Silent:1,Invulnerable:1,NoAI:1}",
                px, py, pz);
            default -> null;
        };

        // A null command means the prank was only a broadcast, which already ran inside the
        // switch.
        if (command != null) {
            server.m_129892_().m_230957_(server.m_129893_().m_81325_(4), command);
        }
    }

    private void broadcast(MinecraftServer server, String message) {
        // Sends the text to every player through the same command dispatch that executePrank uses.
        server.m_129892_().m_230957_(server.m_129893_().m_81325_(4),
            "/tellraw @a {\"text\":\"" + message + "\",\"color\":\"gold\"}");
    }
}
