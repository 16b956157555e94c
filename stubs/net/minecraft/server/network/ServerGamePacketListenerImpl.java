// Stand-in of Minecraft 1.20.1 (the host, served by no registry here): what the mod calls, plus state for the console and tests.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: action-bar packets are printed, the others are dropped. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void m_9829_(Packet<?> packet) {
        if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            player.m_20193_().getServer().print("[action bar to " + player.m_7755_().getString() + "] " + actionBar.text().getString());
        }
    }
}
