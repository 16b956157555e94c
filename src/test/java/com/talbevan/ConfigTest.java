/*
 * Checks that the mod's settings survive a restart through config/talbevan.json and that a damaged
 * or partial file falls back sensibly. A restart is imitated by restoring ModConfig's defaults and
 * calling startFresh, so any value that differs from the default must have been read from the
 * file.
 */
package com.talbevan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talbevan.config.ModConfig;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ConfigTest extends ModTestBase {

    @Test
    void firstStartWritesEverySettingAndALaterStartReadsThemBack() throws Exception {
        // On the first start, with no file present, all 11 settings are expected to be written.
        assertEquals(11, savedConfig().size());
        assertEquals("disabled", savedConfig().get("currentMode").getAsString());

        console("/talbevan model saved-model");
        // The defaults are restored before the restart, so "saved-model" can only come from the
        // file.
        restoreDefaults();
        startFresh();
        assertEquals("saved-model", ModConfig.modelName);
    }

    @Test
    void keysLeftOutOfTheFileKeepTheirValues() throws Exception {
        // Only two keys are written here; the missing keys are expected to keep their default
        // values.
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
        // A file that is not JSON must leave every default in place, with no crash on start.
        Files.writeString(configFile(), "modelName = broken");
        startFresh();
        assertEquals(defaultModel, ModConfig.modelName);
        assertEquals(8000, ModConfig.maxTokens);
    }
}
