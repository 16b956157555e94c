/*
 * Turns live server state into plain-text summaries and tracks per-player changes over time.
 * getPlayerSummary, getNearbyEntities and getEventSummary build strings, while scanArea returns
 * block-name counts for a cube around a position. updatePlayerSnapshot compares a fresh snapshot
 * with the one last stored for the same UUID and records death and fall events into a bounded
 * list. getRecentEvents and getEventSummary read that list. Events only appear if
 * updatePlayerSnapshot is called repeatedly for the same player.
 */
package com.talbevan.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class WorldScanner {

    /**
     * Holds the latest snapshot per player UUID and is overwritten on every update; it is the
     * baseline for the next comparison.
     */
    private final Map<UUID, PlayerSnapshot> lastPlayerSnapshots = new HashMap<>();
    /**
     * Ordered oldest first; addEvent keeps it at 20 entries or fewer.
     */
    private final List<WorldEvent> recentEvents = new ArrayList<>();

    public String getPlayerSummary(MinecraftServer server) {
        // A null server yields a fixed message instead of an exception.
        if (server == null) return "No server";
        StringBuilder sb = new StringBuilder();
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        sb.append("Players online (").append(players.size()).append("):\n");
        for (ServerPlayer p : players) {
            sb.append("- ").append(p.m_7755_().getString());
            sb.append(" @ (").append((int)p.m_20185_()).append(", ").append((int)p.m_20186_()).append(", ").append((int)p.m_20189_()).append(")");
            // The int cast truncates, so 19.5 health shows as 19; the "/20" is a fixed suffix.
            sb.append(" HP:").append((int)p.m_21223_()).append("/20");
            sb.append(" Food:").append(p.m_36324_().m_38702_()).append("/20");
            sb.append(" XP:").append(p.f_36078_).append("\n");
        }
        return sb.toString();
    }

    public String getNearbyEntities(ServerPlayer player, int radius) {
        Level level = player.m_20193_();
        Map<String, Integer> entityCounts = new HashMap<>();
        List<String> notableEntities = new ArrayList<>();

        // Every entity in the player's bounding box, expanded by radius, is counted, not only
        // monsters.
        for (Entity entity : level.m_45933_(player, player.m_20191_().m_82400_(radius))) {
            String type = entity.m_6095_().toString();
            // Keeps the second colon-separated segment, so "ns:zombie" gives "zombie" and "a:b:c"
            // gives "b". Names without a colon are used whole.
            String name = type.contains(":") ? type.split(":")[1] : type;
            // merge starts a name at 1 and adds 1 per repeat, so three entities with the same name
            // give 3.
            entityCounts.merge(name, 1, Integer::sum);
            // Monsters are counted above and also listed individually, with truncated coordinates,
            // under "Threats".
            if (entity instanceof Monster) {
                notableEntities.add("Monster " + name + " @ " + (int)entity.m_20185_() + "," + (int)entity.m_20186_() + "," + (int)entity.m_20189_());
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Nearby entities in ").append(radius).append(" blocks:\n");
        // HashMap iteration order, so line order in the output can vary between calls.
        for (var e : entityCounts.entrySet()) {
            sb.append("  ").append(e.getValue()).append("x ").append(e.getKey()).append("\n");
        }
        if (!notableEntities.isEmpty()) {
            sb.append("Threats:\n");
            for (String n : notableEntities) sb.append("  ").append(n).append("\n");
        }
        return sb.toString();
    }

    public Map<String, Integer> scanArea(Level level, BlockPos center, int radius) {
        Map<String, Integer> blockCounts = new HashMap<>();

        // Reads a cube with side 2*radius+1: radius 2 reads 125 blocks and radius 16 reads 35,937
        // in one call. Radius 0 reads only the center, and a negative radius returns an empty map.
        for (int x = center.m_123341_() - radius; x <= center.m_123341_() + radius; x++) {
            for (int y = center.m_123342_() - radius; y <= center.m_123342_() + radius; y++) {
                for (int z = center.m_123343_() - radius; z <= center.m_123343_() + radius; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    Block block = state.m_60734_();
                    String name = block.m_204297_().m_205785_().m_135782_().m_135815_();
                    // Blocks sharing this name string are counted together.
                    blockCounts.merge(name, 1, Integer::sum);
                }
            }
        }

        return blockCounts;
    }

    public void updatePlayerSnapshot(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        PlayerSnapshot current = new PlayerSnapshot(player);
        PlayerSnapshot last = lastPlayerSnapshots.get(uuid);

        // The first snapshot for a UUID only sets the baseline and records no event.
        if (last != null) {
            // Death event
            if (current.health < last.health && current.health <= 0) {
                // Fires only on the transition: health must drop and end at 0 or below. Staying at
                // 0 in the next snapshot adds nothing.
                addEvent(new WorldEvent("player_death", player.m_7755_().getString(), ""));
            }
            // Dropped more than 10 blocks since the last snapshot
            if (current.y < last.y - 10) {
                // The drop must be strictly more than 10: y 70 to 59.5 fires, but 70 to 60 does
                // not.
                addEvent(new WorldEvent("player_fell", player.m_7755_().getString(), ""));
            }
        }

        // Stored after the comparison, so the next call compares against this snapshot.
        lastPlayerSnapshots.put(uuid, current);
    }

    private void addEvent(WorldEvent event) {
        // The loop below drops entries from the front until 20 remain, keeping the newest 20.
        recentEvents.add(event);
        while (recentEvents.size() > 20) recentEvents.remove(0);
    }

    public List<WorldEvent> getRecentEvents() {
        // Returns a copy, so callers cannot alter the stored event list.
        return new ArrayList<>(recentEvents);
    }

    public String getEventSummary() {
        if (recentEvents.isEmpty()) return "No recent events.";
        StringBuilder sb = new StringBuilder("Recent events:\n");
        for (WorldEvent e : recentEvents) sb.append("- ").append(e).append("\n");
        return sb.toString();
    }

    /**
     * Values are fixed at construction; health is truncated to an int, for example 19.5 becomes
     * 19.
     */
    public static class PlayerSnapshot {
        public final String name;
        public final double x, y, z;
        public final int health;
        public final int food;
        public final String dimension;

        public PlayerSnapshot(ServerPlayer player) {
            this.name = player.m_7755_().getString();
            this.x = player.m_20185_();
            this.y = player.m_20186_();
            this.z = player.m_20189_();
            this.health = (int) player.m_21223_();
            this.food = player.m_36324_().m_38702_();
            this.dimension = player.m_20193_().m_46472_().m_135782_().toString();
        }
    }

    /**
     * Timestamp is wall-clock milliseconds at creation, and toString prints it as a raw number.
     */
    public static class WorldEvent {
        public final String type;
        public final String player;
        public final String details;
        public final long timestamp;

        public WorldEvent(String type, String player, String details) {
            this.type = type;
            this.player = player;
            this.details = details;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return String.format("[%s] %s: %s (%s)", type, player, details, timestamp);
        }
    }
}
