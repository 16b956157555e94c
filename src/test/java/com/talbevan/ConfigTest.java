package com.talbevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbevan.config.ModConfig;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import org.junit.jupiter.api.Test;

class ConfigTest extends ModTestBase {

    @Test
    void firstStartWritesEverySettingAndALaterStartReadsThemBack() throws Exception {
        assertEquals(11, savedConfig().size());
        assertEquals("disabled", savedConfig().get("currentMode").getAsString());

        console("/talbevan model saved-model");
        restoreDefaults();
        startFresh();
        assertEquals("saved-model", ModConfig.modelName);
    }

    @Test
    void theCommonSetupListenerRunsOnTheModBus() {
        List<String> logged = new ArrayList<>();
        Logger logger = (Logger) LogManager.getLogger(TalbeVan.class);
        Appender appender = new AbstractAppender("setup", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        logger.addAppender(appender);
        try {
            startFresh();
        } finally {
            logger.removeAppender(appender);
        }
        assertTrue(logged.contains("TalbeVan common setup complete"));
    }

    @Test
    void keysLeftOutOfTheFileKeepTheirValues() throws Exception {
        Files.writeString(configFile(), "{\"modelName\":\"partial\",\"maxTokens\":123}");
        restoreDefaults();
        startFresh();
        assertEquals("partial", ModConfig.modelName);
        assertEquals(123, ModConfig.maxTokens);
        assertEquals("disabled", ModConfig.currentMode);
        assertEquals(0.8, ModConfig.temperature);
    }

    @Test
    void aFileThatIsNotJsonLeavesTheDefaults() throws Exception {
        String defaultModel = ModConfig.modelName;
        Files.writeString(configFile(), "modelName = broken");
        startFresh();
        assertEquals(defaultModel, ModConfig.modelName);
        assertEquals(8000, ModConfig.maxTokens);
    }
}
