/*
 * Builds the /talbevan Brigadier command tree on the server's dispatcher and implements its
 * handlers. The root's requires predicate, called with 3, gates every subcommand. Setter handlers
 * write ModConfig's static fields, call ModConfig.saveConfig, and reply to the sender. status and
 * config read those fields back, and status also reads HermesBrain's static counters. register
 * needs a running server, which TalbeVan supplies on server start.
 */
package com.talbevan.commands;

import com.talbevan.TalbeVan;
import com.talbevan.ai.HermesBrain;
import com.talbevan.config.ModConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class HermesCommands {

    public static void register(MinecraftServer server) {
        CommandDispatcher<CommandSourceStack> dispatcher = server.m_129892_().m_82094_();

        // Under "mode", the literals disabled, prank and eco match first; any other word falls to
        // the string argument and is checked in setMode. "interval" takes min alone or min and
        // max. "url" uses greedyString, so it takes the rest of the line unquoted. "maxtokens" is
        // bounded to 1..32000 by its argument type.
        dispatcher.register(Commands.m_82127_("talbevan")
            .requires(src -> src.m_6761_(3))
            // Mode
            .then(Commands.m_82127_("mode")
                .then(Commands.m_82127_("disabled")
                    .executes(ctx -> setMode(ctx, "disabled")))
                .then(Commands.m_82127_("prank")
                    .executes(ctx -> setMode(ctx, "prank")))
                .then(Commands.m_82127_("eco")
                    .executes(ctx -> setMode(ctx, "eco")))
                .then(Commands.m_82129_("mode", StringArgumentType.string())
                    .executes(ctx -> setMode(ctx, StringArgumentType.getString(ctx, "mode"))))
                .executes(ctx -> {
                    // Runs for a bare "/talbevan mode" with no word after it.
                    ctx.getSource().m_288197_(() -> Component.m_237113_("TalbeVan Modes: disabled, prank, eco"), false);
                    // Brigadier treats the returned int as the result count; 1 marks one success.
                    return 1;
                })
            )
            // Status
            .then(Commands.m_82127_("status")
                .executes(ctx -> status(ctx))
            )
            // Config
            .then(Commands.m_82127_("config")
                .executes(ctx -> config(ctx))
            )
            // Reset
            .then(Commands.m_82127_("reset")
                .executes(ctx -> reset(ctx))
            )
            // Interval
            .then(Commands.m_82127_("interval")
                .then(Commands.m_82129_("min", IntegerArgumentType.integer(0))
                    .executes(ctx -> setPrankInterval(ctx, false))
                    .then(Commands.m_82129_("max", IntegerArgumentType.integer(0))
                        .executes(ctx -> setPrankInterval(ctx, true))
                    )
                )
            )
            // API Key
            .then(Commands.m_82127_("api")
                .then(Commands.m_82129_("apikey", StringArgumentType.string())
                    .executes(ctx -> setApiKey(ctx))
                )
            )
            // Model
            .then(Commands.m_82127_("model")
                .then(Commands.m_82129_("modelname", StringArgumentType.string())
                    .executes(ctx -> setModel(ctx))
                )
            )
            // URL
            .then(Commands.m_82127_("url")
                .then(Commands.m_82129_("providerurl", StringArgumentType.greedyString())
                    .executes(ctx -> setUrl(ctx))
                )
            )
            // MaxTokens
            .then(Commands.m_82127_("maxtokens")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 32000))
                    .executes(ctx -> setMaxTokens(ctx))
                )
            )
        );

        TalbeVan.LOGGER.info("TalbeVan commands registered");
    }

    private static int setMode(CommandContext<CommandSourceStack> ctx, String mode) {
        String[] validModes = {"disabled", "prank", "eco"};
        boolean valid = false;
        // The comparison is case-sensitive, so "Prank" is rejected.
        for (String m : validModes) if (m.equals(mode)) { valid = true; break; }
        if (valid) {
            ModConfig.currentMode = mode;
            // prankEnabled is derived from the mode, so only "prank" sets it true and the other
            // modes clear it.
            ModConfig.prankEnabled = mode.equals("prank");
            ModConfig.saveConfig();
            ctx.getSource().m_288197_(() -> Component.m_237113_("TalbeVan mode set to: " + mode), false);
            TalbeVan.LOGGER.info("Mode set to: {}", mode);
        } else {
            // Both branches return 1, so an invalid mode is signalled only by this message.
            ctx.getSource().m_81352_(Component.m_237113_("Invalid mode: " + mode + ". Use: disabled, prank, eco"));
        }
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Format interval display
        String intervalDisplay;
        // Min 0 shows "disabled" regardless of max. Otherwise 5/5 shows "5s" and 5/30 shows
        // "5s~30s (random)"; setPrankInterval stores min as the smaller value.
        if (ModConfig.prankIntervalMin == 0) {
            intervalDisplay = "disabled";
        } else if (ModConfig.prankIntervalMin == ModConfig.prankIntervalMax) {
            intervalDisplay = ModConfig.prankIntervalMin + "s";
        } else {
            intervalDisplay = ModConfig.prankIntervalMin + "s~" + ModConfig.prankIntervalMax + "s (random)";
        }

        // Get player count
        int playerCount = ctx.getSource().m_81377_().m_7416_();

        // Get last prank description
        String lastPrank = TalbeVan.brain != null
            ? HermesBrain.lastPrankDescription : "N/A";

        // Get API status
        int apiCalls = TalbeVan.brain != null ? HermesBrain.apiCallCount : 0;
        // An empty key takes priority over any call count. With a key set and no brain, apiCalls
        // is 0, so the "no calls yet" text is shown.
        String apiStatus;
        if (ModConfig.apiKey.isEmpty()) {
            apiStatus = "§cNot configured§r";
        } else if (apiCalls > 0) {
            apiStatus = "§aConnected§r (§7" + HermesBrain.apiCallCount + " calls§r)";
        } else {
            apiStatus = "§eConfigured, no calls yet§r";
        }

        // The § sequences are Minecraft formatting codes, and each §r resets formatting after a
        // value.
        String status = String.format(
            "§6=== TalbeVan Status ===§r\n" +
            "  Mode: §b%s§r\n" +
            "  API: %s\n" +
            "  Model: §7%s§r\n" +
            "  Max Tokens: §b%d§r\n" +
            "  Think Interval: §e%s§r\n" +
            "  Chat Enabled: §a%s§r\n" +
            "  Players Online: §e%d§r\n" +
            "  Last Prank: §7%s",
            ModConfig.currentMode,
            apiStatus,
            ModConfig.modelName,
            ModConfig.maxTokens,
            intervalDisplay,
            ModConfig.chatEnabled ? "Yes" : "No",
            playerCount,
            lastPrank
        );
        ctx.getSource().m_288197_(() -> Component.m_237113_(status), false);
        return 1;
    }

    private static int config(CommandContext<CommandSourceStack> ctx) {
        // Prints thinkIntervalSeconds and temperature, which no command here changes, and leaves
        // out the API key. Temperature is shown with one decimal place.
        String cfg = String.format(
            "TalbeVan Config:\n" +
            "  apiEndpoint: %s\n" +
            "  modelName: %s\n" +
            "  currentMode: %s\n" +
            "  prankEnabled: %s\n" +
            "  chatEnabled: %s\n" +
            "  thinkIntervalSeconds: %d\n" +
            "  maxTokens: %d\n" +
            "  temperature: %.1f",
            ModConfig.apiEndpoint, ModConfig.modelName, ModConfig.currentMode,
            ModConfig.prankEnabled, ModConfig.chatEnabled, ModConfig.thinkIntervalSeconds,
            ModConfig.maxTokens, ModConfig.temperature
        );
        ctx.getSource().m_288197_(() -> Component.m_237113_(cfg), false);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx) {
        // History is cleared only when a brain exists, but the confirmation is sent either way.
        if (TalbeVan.brain != null) TalbeVan.brain.resetHistory();
        ctx.getSource().m_288197_(() -> Component.m_237113_("TalbeVan history reset"), false);
        return 1;
    }

    // ===== Config Commands =====

    private static int setApiKey(CommandContext<CommandSourceStack> ctx) {
        // The key is saved as given; neither the reply nor the log line repeats it.
        ModConfig.apiKey = StringArgumentType.getString(ctx, "apikey");
        ModConfig.saveConfig();
        ctx.getSource().m_288197_(() -> Component.m_237113_("API Key set successfully"), false);
        TalbeVan.LOGGER.info("API Key configured");
        return 1;
    }

    private static int setModel(CommandContext<CommandSourceStack> ctx) {
        String model = StringArgumentType.getString(ctx, "modelname");
        ModConfig.modelName = model;
        ModConfig.saveConfig();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Model set to: " + model), false);
        TalbeVan.LOGGER.info("Model set to: {}", model);
        return 1;
    }

    private static int setUrl(CommandContext<CommandSourceStack> ctx) {
        // greedyString takes the remaining input as-is, so a URL with ":" and "/" needs no quotes.
        // It is saved without further checks.
        String url = StringArgumentType.getString(ctx, "providerurl");
        ModConfig.apiEndpoint = url;
        ModConfig.saveConfig();
        ctx.getSource().m_288197_(() -> Component.m_237113_("API URL set to: " + url), false);
        TalbeVan.LOGGER.info("API URL set to: {}", url);
        return 1;
    }

    private static int setMaxTokens(CommandContext<CommandSourceStack> ctx) {
        // The argument type already rejects values outside 1..32000 before this handler runs.
        int count = IntegerArgumentType.getInteger(ctx, "count");
        ModConfig.maxTokens = count;
        ModConfig.saveConfig();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Max tokens set to: " + count), false);
        TalbeVan.LOGGER.info("Max tokens set to: {}", count);
        return 1;
    }

    private static int setPrankInterval(CommandContext<CommandSourceStack> ctx, boolean hasMax) {
        int min = IntegerArgumentType.getInteger(ctx, "min");
        // With only min given, max equals min, which produces a fixed interval.
        int max = hasMax ? IntegerArgumentType.getInteger(ctx, "max") : min;

        // Validate
        if (min > 0 && min < 3) min = 3;
        // Nonzero values below 3 are raised to 3, while 0 passes through as the "off" marker. For
        // example, "1 10" becomes 3 and 10.
        if (max > 0 && max < 3) max = 3;
        // The swap keeps min at or below max: "20 5" becomes 5 and 20. "5 0" becomes min 0 and max
        // 5, which reads as disabled.
        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }

        // Stored after clamping and swapping, so saved values satisfy min <= max, and each nonzero
        // value is at least 3.
        ModConfig.prankIntervalMin = min;
        ModConfig.prankIntervalMax = max;
        ModConfig.saveConfig();

        final String msg;
        // The message is chosen from the adjusted values, so it reports what was actually saved.
        if (min == 0) {
            msg = "Prank background thinking disabled (interval = 0)";
        } else if (min == max) {
            msg = "Prank interval set to " + min + " seconds (fixed)";
        } else {
            msg = "Prank interval set to " + min + "-" + max + " seconds (random)";
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        TalbeVan.LOGGER.info("Prank interval set: min={}, max={}", min, max);
        return 1;
    }
}
