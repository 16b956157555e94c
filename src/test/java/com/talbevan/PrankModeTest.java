/*
 * Covers prank mode: rule-based pranks fired by each player's state, the cooldown between pranks
 * for one player, the timed background thinking, and the player snapshots taken on server ticks.
 * The setup turns the timed thinking off with interval 0, so unless a test sets an interval, only
 * rule pranks run. Some tests build their own TrickExecutor or PlayerEvents and reach private maps
 * by reflection, so they can move time or check stored state directly. Join lines give name, x, y,
 * z, then optionally a dimension and a held item.
 */
package com.talbevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.ai.HermesBrain;
import com.talbevan.events.PlayerEvents;
import com.talbevan.tricks.TrickExecutor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ProviderServer;

class PrankModeTest extends ProviderTestBase {
    @BeforeEach
    void prankModeWithProvider() {
        // interval 0 is set first, so the mode switch does not start any background thinking.
        console("/talbevan interval 0", "/talbevan mode prank");
    }

    /**
     * Counts exact matches only, so a repeated prank shows up as a count above 1.
     */
    private long count(String line) {
        return server.output.stream().filter(line::equals).count();
    }

    @Test
    void rulePranksHitEachPlayerOnce() {
        // The expected pranks per player: Steve holding a diamond sword at 0 64 0 gets diamond ore
        // placed under him at y 63; Alex with a netherite ingot is moved from 10 70 10 to 5 70 5;
        // Nia in the nether gets a gold message; Dee at y 5 is lifted to y 150.
        console("join Steve 0 64 0 overworld diamond_sword", "join Alex 10 70 10 overworld netherite_ingot",
            "join Nia 5 60 5 the_nether", "join Dee 1 5 1");
        String[] pranks = {"[Server] /setblock 0 63 0 diamond_ore", "[Server] /execute as Alex at @s run tp @s 5 70 5",
            "[Server] /tellraw @a {\"text\":\"§6[TalbeVan] §eNia felt a sudden urge to look down...\",\"color\":\"gold\"}",
            "[Server] /execute as Dee at @s run tp @s 1 150 1"};
        // After 1 tick and then 20 more, each prank must still have fired only once.
        for (int ticks : new int[] {1, 20}) {
            tick(ticks);
            for (String prank : pranks) assertEquals(1, count(prank), prank);
        }
    }

    @Test
    void theFirstTriggerThatAppliesWins() {
        // Eve meets more triggers than Fay, and Fay more than Gus, yet each player is expected to
        // get exactly one prank.
        console("join Eve 0 5 0 the_nether diamond netherite_sword", "join Fay 0 5 0 the_nether diamond", "join Gus 0 5 0 the_nether");
        tick(1);
        assertEquals(1, count("[Server] /execute as Eve at @s run tp @s -5 5 -5"));
        assertEquals(1, count("[Server] /setblock 0 4 0 diamond_ore"));
        assertTrue(indexOf("Gus felt a sudden urge") >= 0);
        // Three player commands in total, one per player; the /talbevan setup lines are left out
        // of the count.
        assertEquals(3, server.output.stream().filter(line -> line.startsWith("[Server] /") && !line.contains("talbevan")).count());
    }

    @Test
    void aPlayerWaitsFiveMinutesAfterAPrank() throws Exception {
        console("join Steve 0 64 0 overworld diamond");
        // A separate executor is used, and no ticks run here, so only these three calls can fire
        // the prank.
        TrickExecutor tricks = new TrickExecutor();
        Field field = TrickExecutor.class.getDeclaredField("cooldowns");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Long> cooldowns = (Map<String, Long>) field.get(tricks);
        String prank = "[Server] /setblock 0 63 0 diamond_ore";

        tricks.checkAndExecutePranks(server);
        assertEquals(1, count(prank));
        // Moving the stored times back 61 seconds is not enough; the prank must not repeat.
        cooldowns.replaceAll((key, time) -> time - 61_000);
        tricks.checkAndExecutePranks(server);
        assertEquals(1, count(prank));
        // A further 240 seconds makes 301 seconds in total, past the five-minute cooldown, so the
        // prank fires a second time.
        cooldowns.replaceAll((key, time) -> time - 240_000);
        tricks.checkAndExecutePranks(server);
        assertEquals(2, count(prank));
    }

    @Test
    void theBackgroundThinkRunsOnlySilentCommands() throws Exception {
        // The chat holds nine messaging commands and one /effect. With an interval of 3 seconds,
        // background thinking runs as well.
        console("join Steve", "/talbevan interval 3",
            "chat Steve [{\"command\":\"/say boo\"},{\"command\":\"/tellraw @a {\\\"text\\\":\\\"x\\\"}\"},{\"command\":\"/broadcast x\"},"
                + "{\"command\":\"/title Steve title x\"},{\"command\":\"/bossbar add b x\"},{\"command\":\"/me x\"},{\"command\":\"/msg Steve x\"},"
                + "{\"command\":\"/w Steve x\"},{\"command\":\"/teammsg x\"},{\"command\":\"/effect give Steve blindness 1\"}]");
        awaitOutput("[Server] /effect give Steve blindness 1");
        long deadline = System.currentTimeMillis() + 15000;
        // Keeps ticking until the provider has been called twice, for at most 15 seconds.
        while (HermesBrain.apiCallCount < 2 && System.currentTimeMillis() < deadline) {
            tick(1);
            Thread.sleep(5);
        }

        Set<String> performed = new HashSet<>();
        for (String line : server.output) if (line.startsWith("[Server] /") && !line.contains("talbevan")) performed.add(line);
        // Collected into a Set, so /effect running more than once still gives one entry. None of
        // the messaging commands may appear as run by the server.
        assertEquals(Set.of("[Server] /effect give Steve blindness 1"), performed);
        // The later prompt must list /say boo under the recent prank actions, even though it never
        // ran.
        assertTrue(ProviderServer.lastPrompt.contains("=== RECENT PRANK ACTIONS (do not repeat these) ===\n- Used: /say boo"));
        console("/talbevan status");
        assertTrue(indexOf("Last Prank: §7/effect give Steve blindness 1") >= 0);
    }

    @Test
    void intervalZeroAndPrankChatStartNoThink() throws Exception {
        console("join Steve", "chat Steve [{\"command\":\"/effect give Steve blindness 1\"}]");
        // Ticks for one second of wall time, so an asynchronous request would have had time to
        // start.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) tick(1);
        assertEquals(0, HermesBrain.apiCallCount);
    }

    @Test
    void theIntervalIsRandomBetweenMinAndMax() throws Exception {
        Method interval = HermesBrain.class.getDeclaredMethod("getPrankInterval");
        interval.setAccessible(true);
        console("/talbevan interval 3 5");
        Set<Object> seen = new HashSet<>();
        // 200 draws from 3 to 5 must produce every value and nothing outside the range. Missing a
        // value by chance has a probability of about 3·(2/3)^200, which is negligible.
        for (int i = 0; i < 200; i++) seen.add(interval.invoke(TalbeVan.brain));
        assertEquals(Set.of(3, 4, 5), seen);
        console("/talbevan interval 0");
        assertEquals(0, interval.invoke(TalbeVan.brain));
    }

    @Test
    void playerStatesAreTakenEveryHundredTicks() throws Exception {
        console("join Steve 0 70 0");
        ServerPlayer steve = server.m_6846_().m_11255_("Steve");
        PlayerEvents events = new PlayerEvents();
        Field field = PlayerEvents.class.getDeclaredField("playerStates");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<UUID, PlayerEvents.PlayerState> states = (Map<UUID, PlayerEvents.PlayerState>) field.get(events);
        TickEvent.ServerTickEvent end = new TickEvent.ServerTickEvent(TickEvent.Phase.END, server);

        // 99 END ticks plus one START tick must not take a snapshot yet; the next END tick, the
        // 100th, does.
        for (int i = 0; i < 99; i++) events.onServerTick(end);
        events.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        assertTrue(states.isEmpty());
        events.onServerTick(end);
        // The state is keyed by the value returned from steve.m_20148_().
        PlayerEvents.PlayerState state = states.get(steve.m_20148_());
        assertEquals(70, state.y);
        assertEquals("minecraft:overworld", state.dimension);
        assertFalse(state.fell);

        // Steve moves from y 70 to y 64; 100 more END ticks refresh the same state object with y
        // 64 and fell set.
        steve.setPos(0, 64, 0);
        for (int i = 0; i < 100; i++) events.onServerTick(end);
        assertEquals(64, state.y);
        assertTrue(state.fell);
    }
}
