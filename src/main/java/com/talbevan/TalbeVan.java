/*
 * Forge mod entry point: the constructor loads the config, attaches one mod-bus listener and two
 * game-bus listeners, and creates the single static HermesBrain. When the server starts, it
 * registers the commands and passes the server to the brain. After that, the brain is driven once
 * per server tick.
 */
package com.talbevan;

import com.talbevan.ai.HermesBrain;
import com.talbevan.commands.HermesCommands;
import com.talbevan.config.ModConfig;
import com.talbevan.events.PlayerEvents;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("talbevan")
public class TalbeVan {

    public static final String MOD_ID = "talbevan";
    public static final Logger LOGGER = LogManager.getLogger();
    /**
     * Static so that command handlers can reach it as TalbeVan.brain. It is created in the
     * constructor, so it exists before any server event arrives.
     */
    public static HermesBrain brain;

    public TalbeVan() {
        LOGGER.info("TalbeVan loading - AI God Mode for Minecraft");
        ModConfig.register();

        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onCommonSetup);
        // Registering this instance is what lets the @SubscribeEvent methods below receive game
        // events. The common-setup listener goes on the mod bus instead.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new PlayerEvents());

        brain = new HermesBrain();
    }

    public void onCommonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("TalbeVan common setup complete");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("[TalbeVan] Server starting - registering commands");
        HermesCommands.register(event.getServer());
        // Commands are registered first, then the brain gets its server reference for later use.
        brain.setServer(event.getServer());
        LOGGER.info("[TalbeVan] Server starting complete - TalbeVan is ACTIVE!");
    }



    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both START and END phases. Acting only on END calls the brain once
        // per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (brain != null) brain.onTick(event.getServer());
    }
}
