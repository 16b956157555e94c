/*
 * Gives each test a fresh mod on a fresh test server. The sequence is: put every public static
 * ModConfig field back to the value captured when this class was loaded, delete the config file,
 * drop the listeners left on both event buses, reset the brain's counters, then start a new
 * server. Tests talk to the server through console lines and read the server's printed output.
 * awaitOutput and awaitLine tick the server until a line appears, because replies from the AI
 * arrive on other threads. startFresh and restoreDefaults are also used by the tests themselves to
 * imitate a restart.
 */
package com.talbevan;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talbevan.ai.HermesBrain;
import com.talbevan.config.ModConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;

import standin.DedicatedServer;

/** Loads the mod afresh on a stand-in server for each test: default settings, no config file, no old listeners. */
public abstract class ModTestBase {
    /**
     * The snapshot is taken when this class is first initialized, before any test has run a
     * command that changes ModConfig.
     */
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();

    static {
        try {
            for (Field field : ModConfig.class.getFields()) {
                // Instance fields are skipped because field.get(null) only works for static
                // fields.
                if (Modifier.isStatic(field.getModifiers())) DEFAULTS.put(field, field.get(null));
            }
        } catch (IllegalAccessException e) {
            // A failure to read a field here stops class loading, which fails every test that
            // extends this class.
            throw new ExceptionInInitializerError(e);
        }
    }

    protected DedicatedServer server;

    @BeforeEach
    void loadMod() throws Exception {
        // The order matters: the defaults must be restored and the file deleted before the start,
        // because the start reads the file and writes one if none exists.
        restoreDefaults();
        Files.deleteIfExists(configFile());
        startFresh();
    }

    protected static void restoreDefaults() throws IllegalAccessException {
        // Each field is set back to its own captured value, so settings changed by the previous
        // test cannot leak into the next one.
        for (Map.Entry<Field, Object> entry : DEFAULTS.entrySet()) entry.getKey().set(null, entry.getValue());
    }

    /** A new start of the server and the mod, which reads config/talbevan.json. */
    protected void startFresh() {
        ((EventBus) MinecraftForge.EVENT_BUS).unregisterAll();
        ((EventBus) FMLJavaModLoadingContext.get().getModEventBus()).unregisterAll();
        // The brain's counters are static and outlive a restart, so they are reset here by hand.
        HermesBrain.apiCallCount = 0;
        HermesBrain.lastPrankDescription = "None yet";
        server = DedicatedServer.start();
    }

    protected static Path configFile() {
        // This is the same path the mod reads and writes its settings from.
        return FMLPaths.CONFIGDIR.get().resolve("talbevan.json");
    }

    protected static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }

    protected void console(String... lines) {
        // Each line is handled fully before the next one, so later lines see the effects of
        // earlier ones.
        for (String line : lines) server.handleConsoleLine(line);
    }

    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Ticks the server until a printed line contains the text, and gives that line's index. */
    protected int awaitOutput(String text) throws InterruptedException {
        return await(line -> line.contains(text), text);
    }

    /** Ticks the server until this very line is printed, and gives its index. */
    protected int awaitLine(String line) throws InterruptedException {
        return await(line::equals, line);
    }

    private int await(Predicate<String> match, String text) throws InterruptedException {
        // Waits at most 15 seconds, ticking the server and sleeping 5 ms per pass, so that replies
        // from other threads can be applied.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            int index = indexOf(match);
            if (index >= 0) return index;
            server.tickServer();
            Thread.sleep(5);
        }
        // fail never returns; its generic return type only satisfies the int method signature.
        return fail("Never printed: " + text);
    }

    protected int indexOf(String text) {
        return indexOf(line -> line.contains(text));
    }

    private int indexOf(Predicate<String> match) {
        // The search runs on a copy, so lines added during the search do not disturb the loop.
        List<String> lines = new ArrayList<>(server.output);
        for (int i = 0; i < lines.size(); i++) {
            if (match.test(lines.get(i))) return i;
        }
        return -1;
    }
}
