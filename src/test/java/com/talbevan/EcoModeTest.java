/*
 * Drives eco mode end to end: players chat on the test server, the mod calls the provider server
 * over HTTP, and the reply is turned into server commands or tellraw messages. A plain chat line
 * is expected back as an aqua tellraw of that same text, while a chat holding JSON command objects
 * is expected to run those commands. The replies arrive asynchronously, so the tests use
 * awaitOutput, which keeps ticking the server until the expected line is printed.
 * ProviderServer.lastPrompt shows what the mod sent, which is how the history checks work.
 */
package com.talbevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.ai.HermesBrain;
import com.talbevan.config.ModConfig;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ProviderServer;

class EcoModeTest extends ProviderTestBase {
    @BeforeEach
    void ecoModeWithProvider() {
        // Alex is placed at 5 64 5 so the world has a second player besides Steve.
        console("/talbevan mode eco", "join Steve", "join Alex 5 64 5");
    }

    @Test
    void chatIsAnsweredThroughTheProvider() throws Exception {
        console("chat Steve hello");
        int tellraw = awaitOutput("[Server] /tellraw Steve {\"text\":\"hello\",\"color\":\"aqua\"}");
        // The thinking notice on the action bar must be printed before the reply's tellraw.
        assertTrue(indexOf("[action bar to Steve] §e§l[TalbeVan] §f思考中") < tellraw);
        // An action bar with empty text is expected after the reply, which clears the notice.
        assertTrue(awaitLine("[action bar to Steve] ") > tellraw);

        console("/talbevan status");
        // Exactly one API call is expected for the single chat.
        assertTrue(indexOf("API: §aConnected§r (§71 calls§r)") >= 0);
    }

    @Test
    void commandsRunBeforeTellrawsAndTheTellrawJoinsTheHistory() throws Exception {
        // The tellraw is listed first, yet the /give line must print before it. The tellraw text
        // is expected in the next prompt, tagged "[hermes] (Steve)".
        console("chat Steve [{\"command\":\"/tellraw Steve {\\\"text\\\":\\\"Here you go\\\"}\"},{\"command\":\"/give Steve diamond 3\"}]");
        int tellraw = awaitOutput("[Server] /tellraw Steve {\"text\":\"Here you go\"}");
        assertTrue(indexOf("[Server] /give Steve diamond 3") < tellraw);

        console("chat Steve thanks");
        awaitOutput("{\"text\":\"thanks\"");
        assertTrue(ProviderServer.lastPrompt.contains("\n[hermes] (Steve) Here you go\n"));
    }

    @Test
    void replyFormsAndActionObjectsBecomeCommands() throws Exception {
        // A /tp is expected to be rewritten as "execute as Steve at @s run tp @s ...". The action
        // object {give, Steve, apple, 2} is expected to become "/give Steve apple 2".
        console("chat Steve [{\"command\":\"/tp Steve 1 2 3\"},{\"action\":\"give\",\"player\":\"Steve\",\"item\":\"apple\",\"count\":2}]");
        awaitOutput("[Server] /give Steve apple 2");
        assertTrue(indexOf("[Server] /execute as Steve at @s run tp @s 1 2 3") >= 0);

        console("chat Alex {\"action\":\"effect\",\"player\":\"Alex\",\"effect\":\"speed\",\"seconds\":5}");
        // The 5 seconds of the effect action are passed through, and an amplifier of 0 is
        // appended.
        awaitOutput("[Server] /effect give Alex speed 5 0");

        // The two objects are joined by " and " rather than sitting in a valid JSON array, yet
        // both commands are expected to run.
        console("chat Steve [{\"command\":\"/time set day\"} and {\"command\":\"/weather clear\"}]");
        awaitOutput("[Server] /weather clear");
        assertTrue(indexOf("[Server] /time set day") >= 0);

        console("chat Alex [{\"command\":\"/locate structure village\"}]");
        // /locate is expected to run from a player's source, printed as "[Steve]", instead of
        // "[Server]".
        awaitOutput("[Steve] /locate structure village");
    }

    @Test
    void chatCannotMakeTheAiRunOperatorCommands() throws Exception {
        String endpoint = ModConfig.apiEndpoint;
        console("chat Steve [{\"command\":\"/op Steve\"},{\"command\":\"/talbevan url http://127.0.0.1:9/v1\"},{\"command\":\"/give Steve diamond 1\"}]");
        awaitOutput("[Server] /give Steve diamond 1");
        // /op is echoed, followed by an unknown-command failure, and the url command must not
        // change the endpoint. The /give after them still runs.
        assertTrue(indexOf("[to Server] (failure) Unknown or incomplete command") > indexOf("[Server] /op Steve"));
        assertEquals(endpoint, ModConfig.apiEndpoint);
    }

    @Test
    void aTellrawJsonArrayIsWrappedIntoOneComponent() throws Exception {
        console("chat Steve [{\"command\":\"/tellraw Steve [{\\\"text\\\":\\\"a\\\"},{\\\"text\\\":\\\"b\\\"}]\"}]");
        // A JSON array given to tellraw is expected to be wrapped as the "extra" list of an object
        // with empty text.
        awaitOutput("[Server] /tellraw Steve {\"text\":\"\",\"extra\":[{\"text\":\"a\"},{\"text\":\"b\"}]}");
    }

    @Test
    void failuresAreToldToThePlayer() throws Exception {
        // The reply here is broken JSON, so the player is expected to get the mod's parse-failure
        // message.
        console("chat Steve [{\"command\": ]");
        awaitOutput("AI 输出的指令格式有误（JSON 解析失败）");

        int closedPort;
        // A port is opened with port 0 so the system picks a free one, then closed at once, so a
        // connection to it is expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        String providerPort = provider.getAddress().getPort() + "/v1";
        // The three failure cases are an empty key, a key of one space, and a valid key pointed at
        // the closed port; each must reach Steve as a red tellraw.
        String[][] failures = {{"\"\"", providerPort}, {"\" \"", providerPort}, {"any-key", closedPort + "/v1"}};
        for (String[] apiKeyAndUrl : failures) {
            // The output is cleared on each pass so that awaitOutput cannot match the error line
            // printed by the previous case.
            server.output.clear();
            console("/talbevan api " + apiKeyAndUrl[0], "/talbevan url http://127.0.0.1:" + apiKeyAndUrl[1], "chat Steve hi");
            awaitOutput("[Server] /tellraw Steve {\"text\":\"[TalbeVan] \",\"color\":\"red\",\"extra\":[{\"text\":\"AI API 调用失败");
        }
        // Across all four chats in this test, only one API call is expected to be counted.
        assertEquals(1, HermesBrain.apiCallCount);
    }

    @Test
    void disabledModeOrChatOffSendsNothing() throws Exception {
        console("/talbevan mode disabled", "chat Steve hi");
        // The fields are set directly, bypassing the commands, so that chatEnabled alone blocks
        // the second chat.
        ModConfig.currentMode = "eco";
        ModConfig.chatEnabled = false;
        console("chat Steve hi");
        // The 40 ticks and 300 ms give any request that did start time to show, before the test
        // checks that none did.
        tick(40);
        Thread.sleep(300);
        assertEquals(0, HermesBrain.apiCallCount);
        assertEquals(-1, indexOf("/tellraw"));
    }

    @Test
    void resetClearsTheCurrentModesHistory() throws Exception {
        console("chat Steve first");
        awaitOutput("{\"text\":\"first\"");
        console("/talbevan reset");
        assertTrue(indexOf("[to Server] TalbeVan history reset") >= 0);

        console("chat Steve second");
        awaitOutput("{\"text\":\"second\"");
        assertTrue(ProviderServer.lastPrompt.contains("(Steve) second"));
        // After the reset, the next prompt must hold the new chat line but not the old one.
        assertFalse(ProviderServer.lastPrompt.contains("(Steve) first"));
    }

    @Test
    void aThinkBlockIsReadWhole() throws Exception {
        // extractThink is private and is reached by reflection. Both the <think> form and the
        // [Think] form must yield the text "plan".
        Method extractThink = HermesBrain.class.getDeclaredMethod("extractThink", String.class);
        extractThink.setAccessible(true);
        assertEquals("plan", extractThink.invoke(TalbeVan.brain, "<think>plan</think>[]"));
        assertEquals("plan", extractThink.invoke(TalbeVan.brain, "[Think] plan [/Think]\n[]"));
    }
}
