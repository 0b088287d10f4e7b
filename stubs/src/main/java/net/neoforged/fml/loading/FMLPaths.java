// Stand-in for NeoForge's FMLPaths: folders under the game directory that the loader was given.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath();
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}
