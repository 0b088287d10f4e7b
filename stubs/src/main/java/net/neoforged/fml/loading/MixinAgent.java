// Part of the stand-in NeoForge loader: a Java agent that applies the mixin configs named by the mods on the class
// path through the real Mixin library, as the loader does before any game class loads.
package net.neoforged.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    private static final String[] UNTRANSFORMED = {
            "java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/", "net/neoforged/fml/loading/"
    };

    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        // The event bus logs through log4j-api; the simple context stands in for the game's log4j setup.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // Otherwise Mixin picks the first service that its own jar lists, which needs LaunchWrapper.
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        for (ModFile mod : ModFile.scan()) mod.mixinConfigs().forEach(Mixins::addConfiguration);
        AgentMixinService service = (AgentMixinService) MixinService.getService();
        service.enterDefaultPhase();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        IMixinTransformer transformer = service.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader == null || name == null || untransformed(name)) return null;
                String className = name.replace('/', '.');
                try {
                    byte[] transformed = transformer.transformClassBytes(className, className, bytes);
                    if (transformed == bytes) return null;
                    System.err.println("[MixinAgent] applied mixins to " + className);
                    return transformed;
                } catch (Throwable failure) {
                    // The JVM drops whatever a transformer throws; a failed mixin must not go unseen.
                    System.err.println("[MixinAgent] transforming " + className + " failed");
                    failure.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean untransformed(String name) {
        for (String prefix : UNTRANSFORMED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
