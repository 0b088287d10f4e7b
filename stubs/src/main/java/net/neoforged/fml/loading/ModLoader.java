// Part of the stand-in NeoForge loader: builds each mod's @Mod class and registers its @EventBusSubscriber classes
// on the game event bus, once per JVM. Mixins were already configured by MixinAgent when the JVM started.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static boolean loaded;

    private ModLoader() {
    }

    public static synchronized void loadMods(Path gameDir) throws Exception {
        if (loaded) return;
        loaded = true;
        FMLPaths.loadAbsolutePaths(gameDir);
        for (ModFile mod : ModFile.scan()) {
            // Annotations are read from the bytecode, so no class is loaded before its mod is built; mixin
            // classes must never be loaded directly.
            List<ClassNode> classes;
            try (Stream<Path> files = Files.walk(mod.root())) {
                classes = files.filter(file -> file.toString().endsWith(".class")).map(ModLoader::read).toList();
            }
            for (ClassNode type : classes) {
                if (mod.modId().equals(annotationValue(type, MOD, "value"))) {
                    // Only a no-argument constructor is used; NeoForge can also hand the mod's
                    // event bus, container or dist to a constructor that asks for them.
                    Class.forName(type.name.replace('/', '.')).getDeclaredConstructor().newInstance();
                    LOGGER.info("Built mod {} ({})", mod.modId(), type.name.replace('/', '.'));
                }
            }
            for (ClassNode type : classes) {
                // A subscriber that leaves modid unset is skipped, since the bytecode holds only
                // values written out; NeoForge takes the owning mod's id instead.
                if (mod.modId().equals(annotationValue(type, SUBSCRIBER, "modid"))) {
                    NeoForge.EVENT_BUS.register(Class.forName(type.name.replace('/', '.')));
                }
            }
        }
    }

    private static ClassNode read(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node;
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read " + file, exception);
        }
    }

    private static Object annotationValue(ClassNode type, String descriptor, String name) {
        if (type.visibleAnnotations == null) return null;
        for (AnnotationNode annotation : type.visibleAnnotations) {
            if (!annotation.desc.equals(descriptor) || annotation.values == null) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (name.equals(annotation.values.get(i))) return annotation.values.get(i + 1);
            }
        }
        return null;
    }
}
