// Part of the stand-in host: applies the mod's mixin configs with sponge-mixin to the stand-in classes as they load.
package standin.mixin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import net.neoforged.fml.ModList;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class StandinMixins {
    private static final String[] CONFIGS = {"oblelix.mixins.json", "oblelix.create.mixins.json"};
    private static final String[] TARGET_PACKAGES = {"net/minecraft/", "com/simibubi/"};
    private static boolean started;
    private static RuntimeException failure;

    private StandinMixins() {
    }

    /** Once per JVM, before any mixin target loads: starts sponge-mixin and hooks it into class loading. */
    public static synchronized void bootstrap() {
        if (failure != null) throw failure;
        if (started) return;
        started = true;
        try {
            start();
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        }
    }

    private static void start() {
        MixinBootstrap.init();
        Mixins.addConfigurations(CONFIGS);
        // The host runs the server and the client in one JVM, so the client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        Instrumentation instrumentation = selfAttach();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) service.loadedEarly.add(loaded.getName());
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (redefined != null || className == null || !isTarget(className)) return null;
                // The Create mixins apply only while Create counts as loaded.
                if (className.startsWith("com/simibubi/") && !ModList.get().isLoaded("create")) return null;
                String name = className.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM drops a transformer's exception silently; say it before the class loads unmixed.
                    System.err.println("[standin] mixins failed on " + name);
                    t.printStackTrace();
                    return null;
                }
            }
        });
        // Select the configs now, so a target that loaded too early fails here rather than silently.
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), StandinMixins.class.getName());
    }

    // net.bytebuddy:byte-buddy-agent attaches this JVM to itself (in a helper process when self-attach is off).
    private static Instrumentation selfAttach() {
        try {
            return (Instrumentation) Class.forName("net.bytebuddy.agent.ByteBuddyAgent").getMethod("install").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the stand-in host needs net.bytebuddy:byte-buddy-agent to apply the mixins", e);
        }
    }

    private static boolean isTarget(String internalName) {
        for (String prefix : TARGET_PACKAGES) if (internalName.startsWith(prefix)) return true;
        return false;
    }

    // Mixin selects the configs when the environment reaches the default phase; the step is package-private.
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
