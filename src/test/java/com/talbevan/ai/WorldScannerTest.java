/*
 * Tests the WorldScanner text summaries and block counts against a small in-memory server, level
 * and players, with no mod loaded. It covers the player list, entity counts and threats within a
 * radius, block counting in a cube around a point, and events recorded by comparing one player
 * snapshot with the next.
 */
package com.talbevan.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class WorldScannerTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own empty server and
     * level.
     */
    private final MinecraftServer server = new MinecraftServer();
    private final Level level = server.getLevel("overworld");
    private final WorldScanner scanner = new WorldScanner();

    /**
     * The player is given a position before placeNewPlayer, so it is already placed when it joins.
     */
    private ServerPlayer join(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.setPos(x, y, z);
        server.m_6846_().placeNewPlayer(player);
        return player;
    }

    @Test
    void playerSummaryListsEachOnlinePlayer() {
        ServerPlayer steve = join("Steve", 1.5, 64, -2.5);
        steve.health = 15;
        // The 7 set here is expected to appear in the summary as XP:7.
        steve.f_36078_ = 7;
        join("Alex", 0, 70, 0);
        String summary = scanner.getPlayerSummary(server);
        assertTrue(summary.startsWith("Players online (2):\n"), summary);
        // 1.5 and -2.5 are shown as 1 and -2, so the coordinates are cut toward zero rather than
        // floored, which would give -3.
        assertTrue(summary.contains("- Steve @ (1, 64, -2) HP:15/20 Food:20/20 XP:7\n"), summary);
        // A null server must give the fixed text "No server" and not throw.
        assertEquals("No server", scanner.getPlayerSummary(null));
    }

    @Test
    void nearbyEntitiesAreCountedAndMonstersListedAsThreats() {
        ServerPlayer steve = join("Steve", 0, 64, 0);
        // Within 8 blocks are the zombies at distance 3 and √20 ≈ 4.5 and the cow at 5. The
        // creeper is 30 blocks away and falls outside.
        level.addEntity(new Monster(new EntityType<>("minecraft:zombie"), level).setPos(3, 64, 0));
        level.addEntity(new Monster(new EntityType<>("minecraft:zombie"), level).setPos(-2, 64, 4));
        level.addEntity(new Entity(new EntityType<>("minecraft:cow"), level).setPos(0, 64, 5));
        level.addEntity(new Monster(new EntityType<>("minecraft:creeper"), level).setPos(30, 64, 0));
        String nearby = scanner.getNearbyEntities(steve, 8);
        assertTrue(nearby.startsWith("Nearby entities in 8 blocks:\n"), nearby);
        assertTrue(nearby.contains("  2x zombie\n") && nearby.contains("  1x cow\n"), nearby);
        assertTrue(nearby.contains("Threats:\n") && nearby.contains("  Monster zombie @ 3,64,0\n") && nearby.contains("  Monster zombie @ -2,64,4\n"), nearby);
        // Neither the far creeper nor Steve himself may be listed.
        assertFalse(nearby.contains("creeper") || nearby.contains("player"), nearby);
        // With radius 1, neither zombie is in range, so no threats section is expected.
        assertFalse(scanner.getNearbyEntities(steve, 1).contains("Threats:"));
    }

    @Test
    void scanAreaCountsEachBlockInTheCube() {
        level.setBlock(new BlockPos(10, 64, 10), new Block("minecraft:stone"));
        level.setBlock(new BlockPos(11, 65, 9), new Block("minecraft:stone"));
        level.setBlock(new BlockPos(9, 63, 11), new Block("minecraft:diamond_ore"));
        level.setBlock(new BlockPos(12, 64, 10), new Block("minecraft:gold_ore"));
        // Radius 1 is a 3×3×3 cube of 27 blocks around 10 64 10. It holds 2 stone and the diamond
        // ore; the gold ore at x 12 is outside, so 27 - 3 = 24 air. Names lose the "minecraft:"
        // prefix.
        Map<String, Integer> counts = scanner.scanArea(level, new BlockPos(10, 64, 10), 1);
        assertEquals(Map.of("stone", 2, "diamond_ore", 1, "air", 24), counts);
    }

    @Test
    void snapshotsRecordDeathsAndFallsOfMoreThanTenBlocks() {
        ServerPlayer steve = join("Steve", 0, 80, 0);
        assertEquals("No recent events.", scanner.getEventSummary());
        scanner.updatePlayerSnapshot(steve);
        // 80 to 70 is a drop of exactly 10 blocks, which is not more than ten, so no event is
        // recorded.
        steve.setPos(0, 70, 0);
        scanner.updatePlayerSnapshot(steve);
        assertTrue(scanner.getRecentEvents().isEmpty());

        // 70 to 59 is a drop of 11 blocks, which records player_fell; health 0 on the next
        // snapshot records player_death.
        steve.setPos(0, 59, 0);
        scanner.updatePlayerSnapshot(steve);
        steve.health = 0;
        scanner.updatePlayerSnapshot(steve);
        assertEquals("player_fell", scanner.getRecentEvents().get(0).type);
        assertEquals("player_death", scanner.getRecentEvents().get(1).type);
        assertTrue(scanner.getEventSummary().startsWith("Recent events:\n- [player_fell] Steve: "), scanner.getEventSummary());

        // Each pass rises to y 100 and then drops 20 blocks, giving 25 more falls. With the 2
        // events before, that is 27, and the list is expected to hold 20 of them.
        for (int i = 0; i < 25; i++) {
            steve.setPos(0, 100, 0);
            scanner.updatePlayerSnapshot(steve);
            steve.setPos(0, 80, 0);
            scanner.updatePlayerSnapshot(steve);
        }
        assertEquals(20, scanner.getRecentEvents().size());
        assertEquals("player_fell", scanner.getRecentEvents().get(0).type);
    }
}
