/*
 * Tests ConfigManager against files in a temporary folder with a logger that discards output. They
 * check that a missing file is written with the defaults and read back, that the mode is parsed
 * leniently, and that every bad file leaves the previous config both returned and current.
 */
package com.calnonix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnonix.core.PayloadKind;
import com.calnonix.core.SyncMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

class ConfigManagerTest {
    @TempDir
    Path folder;

    @Test
    void aMissingFileIsWrittenWithDefaultsAndTheModeIsParsedLeniently() throws Exception {
        Path file = folder.resolve("config/calnonix.json");
        ConfigManager manager = new ConfigManager(file, NOPLogger.NOP_LOGGER);
        assertEquals(RuntimeConfig.DEFAULTS, manager.load());
        // The defaults are written pretty-printed. A mode of " observe ", with spaces and lower
        // case, still reads as OBSERVE.
        Files.writeString(file, Files.readString(file).replace("\"ENFORCE\"", "\" observe \""));
        RuntimeConfig config = manager.load();
        assertEquals(SyncMode.OBSERVE, config.mode());
        assertEquals(20, config.minimumInterval(PayloadKind.ORITECH_SPARSE));
        assertEquals(10, config.deadline(PayloadKind.ORITECH_TICK));
    }

    @Test
    void aBadFileIsReportedAndThePreviousConfigStays() throws Exception {
        Path file = folder.resolve("calnonix.json");
        ConfigManager manager = new ConfigManager(file, NOPLogger.NOP_LOGGER);
        RuntimeConfig previous = manager.load();
        String valid = Files.readString(file);
        // The bad inputs are an unknown mode, a zero sparse deadline, a file with no sections,
        // broken JSON, and an empty file, which Gson reads as null.
        for (String bad : new String[]{valid.replace("ENFORCE", "FAST"), valid.replace("\"deadlineTicks\": 40", "\"deadlineTicks\": 0"),
                "{\"mode\": \"OFF\"}", "{ not json", ""}) {
            Files.writeString(file, bad);
            assertSame(previous, manager.load(), bad);
            // read throws for each of these, while load returns the same previous config object.
            assertThrows(RuntimeException.class, manager::read, bad);
        }
        assertTrue(manager.get() == previous);
    }
}
