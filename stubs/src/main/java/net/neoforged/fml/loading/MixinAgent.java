// Stands in for the mod loader's class transformation: a java agent that, before the game's first
// class loads, starts Sponge Mixin with HostMixinService, adds the mixin configs that each
// META-INF/neoforge.mods.toml names, starts MixinExtras and then passes every class that loads
// through Mixin's transformer. The JVM drops a transformer's exceptions, so they are kept here.
package net.neoforged.fml.loading;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("^\\[\\[mixins]]\\s*$[^\\[]*?^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // Mixin leaves the highest level it accepts to the launcher; the game's classes are Java 21.
        MixinEnvironment.CompatibilityLevel.MAX_SUPPORTED = MixinEnvironment.CompatibilityLevel.JAVA_21;
        Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (InputStream in = tomls.nextElement().openStream()) {
                Matcher configs = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (configs.find()) Mixins.addConfiguration(configs.group(1));
            }
        }
        // Nothing applies before the DEFAULT phase, and Mixin leaves moving there to the launcher.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    /** What failed while classes were transformed: each entry names the class and the error. */
    public static List<String> failures() {
        return Collections.unmodifiableList(FAILURES);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // The JDK's own classes are not the game's.
        if (loader == null || loader == ClassLoader.getPlatformClassLoader() || className == null) return null;
        String name = className.replace('/', '.');
        try {
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            return result == bytes ? null : result;
        } catch (Throwable failure) {
            FAILURES.add(name + ": " + failure);
            System.err.println("Mixin failed on " + name + ": " + failure);
            return null;
        }
    }
}
