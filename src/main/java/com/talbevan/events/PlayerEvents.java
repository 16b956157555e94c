/*
 * Forge event handlers that pass chat to TalbeVan.brain and drive its periodic work. Chat is
 * forwarded only while ModConfig.currentMode is not "disabled" and chatEnabled is true, both read
 * again on every message. At the end of each server tick a counter advances, every 100th tick
 * refreshes per-player snapshots kept in a map keyed by UUID, and brain.onTick runs on every tick
 * whatever the mode.
 */
package com.talbevan.events;

import com.talbevan.TalbeVan;
import com.talbevan.config.ModConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Handles player events:
 * - Chat messages
 * - Server ticks (for periodic checks)
 */
public class PlayerEvents {

    private int tickCounter = 0;
    private final Map<UUID, PlayerState> playerStates = new HashMap<>();

    /**
     * HIGHEST priority makes this run before listeners registered at lower priority for the same
     * chat event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlayerChat(ServerChatEvent event) {
        if (ModConfig.currentMode.equals("disabled")) {
            return;
        }

        if (!ModConfig.chatEnabled) return;

        String playerName = event.getPlayer().m_7755_().getString();
        String message = event.getMessage().getString();

        TalbeVan.brain.onPlayerChat(playerName, message);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire once per phase, so keeping only END makes 100 counts equal 100 ticks.
        if (event.phase != TickEvent.Phase.END) return;
        tickCounter++;

        MinecraftServer server = event.getServer();

        if (tickCounter % 100 == 0) {
            updatePlayerStates(server);
        }

        TalbeVan.brain.onTick(server);
    }

    private void updatePlayerStates(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID uuid = player.m_20148_();
            PlayerState state = playerStates.computeIfAbsent(uuid, k -> new PlayerState());

            // On a player's first refresh oldY is the default 0, so no fall is recorded unless y
            // is below -5.
            int oldY = state.y;
            state.y = (int) player.m_20186_();
            state.health = (int) player.m_21223_();
            state.food = player.m_36324_().m_38702_();
            state.dimension = player.m_20193_().m_46472_().m_135782_().toString();

            // The comparison spans 100 ticks; going from y 70 to 64 sets the flag, and nothing
            // here clears it.
            if (state.y < oldY - 5) {
                state.fell = true;
            }

            // Both conditions must hold: a dimension id containing "nether" and a height above 80.
            if (state.y > 80 && state.dimension.contains("nether")) {
                state.enteredNether = true;
            }
        }
    }

    public static class PlayerState {
        public int y = 0;
        public int health = 20;
        public int food = 20;
        public String dimension = "";
        public boolean fell = false;
        public boolean enteredNether = false;
        public boolean minedDiamond = false;
        public boolean killedEnderman = false;
    }
}
