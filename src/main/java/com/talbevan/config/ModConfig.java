/*
 * Holds the mod's settings as mutable static fields and keeps them in step with a pretty-printed
 * JSON file named talbevan.json in the Forge config directory. register only delegates to
 * loadConfig, which overwrites a field only when its key is present in the file, so absent keys
 * keep the defaults declared here. When the file does not exist yet, saveConfig writes the current
 * values out so a complete file appears. Both methods catch any exception and only log its
 * message, so callers never see a failure.
 */
package com.talbevan.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple config system for TalbeVan.
 * Settings are read from and written to talbevan.json in the config directory.
 */
public class ModConfig {

    private static final Logger LOGGER = LogManager.getLogger();

    // API Settings
    public static String apiEndpoint = "https://api.minimaxi.com/v1/chat/completions";
    public static String apiKey = "";
    public static String modelName = "MiniMax-M2.7-highspeed";

    // Mode settings
    public static String currentMode = "disabled";
    public static boolean prankEnabled = false;
    public static boolean chatEnabled = true;

    // Timing
    public static int thinkIntervalSeconds = 30;
    public static int prankIntervalMin = 30;
    public static int prankIntervalMax = 30;

    // LLM settings
    public static int maxTokens = 8000;
    public static double temperature = 0.8;

    /**
     * Calling this again rereads the file and overwrites any values changed in memory since the
     * last load.
     */
    public static void register() {
        loadConfig();
    }

    public static void loadConfig() {
        Path configPath = FMLPaths.CONFIGDIR.get().resolve("talbevan.json");

        try {
            if (Files.exists(configPath)) {
                String content = Files.readString(configPath);
                // If the top level is not a JSON object, for example a bare array, this throws
                // before any field is touched and the catch below only logs it.
                JsonObject json = JsonParser.parseString(content).getAsJsonObject();

                // Keys are applied one by one in this order, so a mistyped value such as
                // "maxTokens": "lots" throws only after the earlier keys were already copied,
                // leaving fields partly from the file and partly from defaults.
                if (json.has("apiEndpoint")) apiEndpoint = json.get("apiEndpoint").getAsString();
                if (json.has("apiKey")) apiKey = json.get("apiKey").getAsString();
                if (json.has("modelName")) modelName = json.get("modelName").getAsString();
                if (json.has("currentMode")) currentMode = json.get("currentMode").getAsString();
                if (json.has("prankEnabled")) prankEnabled = json.get("prankEnabled").getAsBoolean();
                if (json.has("chatEnabled")) chatEnabled = json.get("chatEnabled").getAsBoolean();
                if (json.has("thinkIntervalSeconds")) thinkIntervalSeconds = json.get("thinkIntervalSeconds").getAsInt();
                if (json.has("prankIntervalMin")) prankIntervalMin = json.get("prankIntervalMin").getAsInt();
                if (json.has("prankIntervalMax")) prankIntervalMax = json.get("prankIntervalMax").getAsInt();
                if (json.has("maxTokens")) maxTokens = json.get("maxTokens").getAsInt();
                if (json.has("temperature")) temperature = json.get("temperature").getAsDouble();

                LOGGER.info("TalbeVan config loaded from {}", configPath);
            } else {
                // With nothing to read, the defaults are written out, so the next load finds every
                // key present.
                saveConfig();
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            LOGGER.error("Failed to load config: {}", e.getMessage());
        }
    }

    public static void saveConfig() {
        Path configPath = FMLPaths.CONFIGDIR.get().resolve("talbevan.json");
        try {
            // Every field is written from memory, so a save rewrites the whole file and drops any
            // extra keys added to it by hand.
            JsonObject json = new JsonObject();
            json.addProperty("apiEndpoint", apiEndpoint);
            json.addProperty("apiKey", apiKey);
            json.addProperty("modelName", modelName);
            json.addProperty("currentMode", currentMode);
            json.addProperty("prankEnabled", prankEnabled);
            json.addProperty("chatEnabled", chatEnabled);
            json.addProperty("thinkIntervalSeconds", thinkIntervalSeconds);
            json.addProperty("prankIntervalMin", prankIntervalMin);
            json.addProperty("prankIntervalMax", prankIntervalMax);
            json.addProperty("maxTokens", maxTokens);
            json.addProperty("temperature", temperature);

            // writeString creates or truncates the file; if the config directory is missing it
            // throws, and only an error is logged.
            Files.writeString(configPath, new GsonBuilder().setPrettyPrinting().create().toJson(json));
            LOGGER.info("TalbeVan config saved to {}", configPath);
        } catch (Exception e) {
            LOGGER.error("Failed to save config: {}", e.getMessage());
        }
    }
}
