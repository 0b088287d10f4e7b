/*
 * Entry point for the mod id calnonix. The constructor builds the config manager for calnonix.json
 * in the config folder, then the metrics, then the scheduler, which takes both. It stores all
 * three in static fields that the static accessors hand to commands and hooks. The config manager
 * holds the defaults until something calls its load or read.
 */
package com.calnonix;

import com.calnonix.compat.CompatibilityStatus;
import com.calnonix.config.ConfigManager;
import com.calnonix.metrics.SyncMetrics;
import com.calnonix.mixin.CalnoNixMixinPlugin;
import com.calnonix.scheduler.SyncScheduler;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("calnonix")
public final class CalnoNix {
    public static final Logger LOGGER = LoggerFactory.getLogger("CalnoNix");

    private static ConfigManager configManager;
    private static SyncMetrics metrics;
    private static SyncScheduler scheduler;

    public CalnoNix() {
        configManager = new ConfigManager(FMLPaths.CONFIGDIR.get().resolve("calnonix.json"), LOGGER);
        metrics = new SyncMetrics();
        // The scheduler is built last because its constructor needs the config manager and metrics
        // that were just created.
        scheduler = new SyncScheduler(LOGGER, configManager, metrics);
    }

    public static ConfigManager configManager() {
        return configManager;
    }

    public static SyncMetrics metrics() {
        return metrics;
    }

    public static SyncScheduler scheduler() {
        return scheduler;
    }

    /** Oritech is supported only when the mixin config plugin found its call chain and let the Oritech mixins apply. */
    public static CompatibilityStatus checkCompatibility() {
        return new CompatibilityStatus(new CompatibilityStatus.Support("Oritech",
                CalnoNixMixinPlugin.oritechSupported(), CalnoNixMixinPlugin.oritechDetail()));
    }
}
