package com.calnonix.config;

import com.calnonix.core.SyncMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/** The JSON config file in the server's config folder, and the config last read from it. */
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(SyncMode.class,
                    (JsonDeserializer<SyncMode>) (json, type, context) -> SyncMode.parse(json.getAsString()))
            .create();

    private final Path file;
    private final Logger logger;
    private volatile RuntimeConfig current = RuntimeConfig.DEFAULTS;

    public ConfigManager(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    public RuntimeConfig get() {
        return current;
    }

    /** As read(), but a file that cannot be read or holds a bad value is reported in the log instead. */
    public RuntimeConfig load() {
        try {
            return read();
        } catch (IOException | RuntimeException error) {
            logger.error("CalnoNix config {} was not applied, keeping the previous one: {}", file, error.getMessage());
            return current;
        }
    }

    /**
     * Reads the file again, writing it with the defaults first when it is missing. A file that cannot be read or
     * holds a bad value throws, and the previous config stays.
     */
    public RuntimeConfig read() throws IOException {
        if (Files.notExists(file)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(RuntimeConfig.DEFAULTS));
        }
        RuntimeConfig config = GSON.fromJson(Files.readString(file), RuntimeConfig.class);
        if (config == null) throw new JsonParseException("the file is empty");
        current = config.validate();
        return current;
    }
}
