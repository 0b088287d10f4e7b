// Part of the stand-in NeoForge loader: finds mods on the class path by their META-INF/neoforge.mods.toml.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One mod: the root its mods.toml lies under, its mod id and the mixin configs that the toml names. */
record ModFile(Path root, String modId, List<String> mixinConfigs) {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern TABLE = Pattern.compile("\\s*\\[\\[\\s*(\\w+)\\s*]]\\s*");
    private static final Pattern STRING_KEY = Pattern.compile("\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"\\s*(#.*)?");

    static List<ModFile> scan() throws IOException, URISyntaxException {
        List<ModFile> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML))) {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // opened by an earlier scan
                }
            }
            Path toml = Path.of(uri);
            mods.add(parse(toml.getParent().getParent(), Files.readAllLines(toml)));
        }
        return mods;
    }

    /** Reads the string keys it needs: modId from the first [[mods]] table, config from each [[mixins]] table. */
    private static ModFile parse(Path root, List<String> lines) {
        String table = "";
        String modId = null;
        List<String> mixinConfigs = new ArrayList<>();
        for (String line : lines) {
            Matcher header = TABLE.matcher(line);
            Matcher key = STRING_KEY.matcher(line);
            if (header.matches()) {
                table = header.group(1);
            } else if (key.matches() && table.equals("mods") && key.group(1).equals("modId") && modId == null) {
                modId = key.group(2);
            } else if (key.matches() && table.equals("mixins") && key.group(1).equals("config")) {
                mixinConfigs.add(key.group(2));
            }
        }
        if (modId == null) throw new IllegalStateException("No modId in " + root.resolve(MODS_TOML));
        return new ModFile(root, modId, mixinConfigs);
    }
}
