/*
 * Checks the /talbevan commands by typing them on the test server's console, then reading what the
 * server printed and what was saved in the config file. Each test starts from default settings
 * with no config file, so any value read back can only come from commands run in that same test.
 * Replies are matched by substring through indexOf, and failures carry a "(failure)" tag in the
 * printed line.
 */
package com.talbevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.config.ModConfig;

import org.junit.jupiter.api.Test;

class CommandsTest extends ModTestBase {

    @Test
    void modeListsSetsAndSavesTheModesAndRefusesOthers() throws Exception {
        console("/talbevan mode");
        // The reply to the bare command is addressed to the console source, which prints as "[to
        // Server]".
        assertTrue(indexOf("[to Server] TalbeVan Modes: disabled, prank, eco") >= 0);

        for (String mode : new String[] {"eco", "prank", "disabled"}) {
            console("/talbevan mode " + mode);
            assertEquals(mode, ModConfig.currentMode);
            assertEquals(mode, savedConfig().get("currentMode").getAsString());
            // prankEnabled is saved alongside the mode and is expected to be true only for
            // "prank".
            assertEquals(mode.equals("prank"), savedConfig().get("prankEnabled").getAsBoolean());
        }

        console("/talbevan mode foo");
        assertTrue(indexOf("[to Server] (failure) Invalid mode: foo. Use: disabled, prank, eco") >= 0);
        // The loop ends with the mode set to "disabled", and the rejected "foo" must not replace
        // it.
        assertEquals("disabled", ModConfig.currentMode);
    }

    @Test
    void statusAndConfigReportTheCurrentValues() {
        console("join Steve", "join Alex 5 64 5", "/talbevan mode eco", "/talbevan maxtokens 500", "/talbevan status", "/talbevan config");
        // The status is read as a single printed line, so every field below must appear in it. If
        // the header is never printed, indexOf gives -1 and get throws instead of a failed
        // assertion.
        String status = server.output.get(indexOf("=== TalbeVan Status ==="));
        assertTrue(status.contains("Mode: §beco§r"), status);
        // No api command is run in this test, so the key is expected to show as not configured.
        assertTrue(status.contains("API: §cNot configured§r"), status);
        assertTrue(status.contains("Max Tokens: §b500§r"), status);
        // The two join lines above are expected to give a count of 2.
        assertTrue(status.contains("Players Online: §e2§r"), status);
        String config = server.output.get(indexOf("TalbeVan Config:"));
        assertTrue(config.contains("currentMode: eco"), config);
        assertTrue(config.contains("maxTokens: 500"), config);
    }

    @Test
    void intervalClampsToThreeSwapsAndZeroDisables() throws Exception {
        // The bounds are given in reverse order, 5 then 3, yet min 3 and max 5 are expected to be
        // saved.
        console("/talbevan interval 5 3");
        assertTrue(indexOf("Prank interval set to 3-5 seconds (random)") >= 0);
        assertEquals(3, savedConfig().get("prankIntervalMin").getAsInt());
        assertEquals(5, savedConfig().get("prankIntervalMax").getAsInt());

        // A single value of 1 is expected to be raised to the floor of 3 and used as a fixed
        // interval, so max becomes 3 as well.
        console("/talbevan interval 1");
        assertTrue(indexOf("Prank interval set to 3 seconds (fixed)") >= 0);
        assertEquals(3, ModConfig.prankIntervalMax);

        // 0 is the one value that bypasses the floor of 3 and switches the timed prank thinking
        // off.
        console("/talbevan interval 0");
        assertTrue(indexOf("Prank background thinking disabled (interval = 0)") >= 0);
        assertEquals(0, savedConfig().get("prankIntervalMin").getAsInt());
    }

    @Test
    void apiModelUrlAndMaxTokensAreSetAndSaved() throws Exception {
        // The quotes let the key keep its inner space. The key is saved as "sk key", without the
        // quotes, and 32000 is the highest max-tokens value the command accepts.
        console("/talbevan api \"sk key\"", "/talbevan model gpt-4o", "/talbevan url http://127.0.0.1:8089/v1", "/talbevan maxtokens 32000");
        assertEquals("sk key", savedConfig().get("apiKey").getAsString());
        assertEquals("gpt-4o", savedConfig().get("modelName").getAsString());
        assertEquals("http://127.0.0.1:8089/v1", savedConfig().get("apiEndpoint").getAsString());
        assertEquals(32000, savedConfig().get("maxTokens").getAsInt());
    }

    @Test
    void onlyOperatorsMayUseTheCommand() {
        console("join Steve");
        String endpoint = ModConfig.apiEndpoint;
        // The command is run from the joined player Steve's side instead of the console. The
        // dispatcher skips any node the source cannot use, so a refused player gets the same
        // unknown-command error as a typo, and the endpoint must stay unchanged.
        server.m_129892_().m_230957_(server.m_6846_().m_11255_("Steve").m_20203_(), "/talbevan url http://127.0.0.1:9/v1");
        assertTrue(indexOf("[to Steve] (failure) Unknown or incomplete command") >= 0);
        assertEquals(endpoint, ModConfig.apiEndpoint);
    }

    @Test
    void maxTokensOutsideItsBoundsIsRefused() {
        console("/talbevan maxtokens 0", "/talbevan maxtokens 32001");
        assertTrue(indexOf("(failure) Integer must be at least 1, found 0") >= 0);
        assertTrue(indexOf("(failure) Integer must be at most 32000, found 32001") >= 0);
        // Both values are rejected while the argument is parsed, so maxTokens keeps its default of
        // 8000.
        assertEquals(8000, ModConfig.maxTokens);
    }
}
