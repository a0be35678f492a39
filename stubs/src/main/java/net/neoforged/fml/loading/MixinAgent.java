// Stands in for the mod loader's class transformation: a java agent that, before the game's first
// class loads, starts Sponge Mixin with HostMixinService, adds the mixin configs that each
// META-INF/neoforge.mods.toml names, starts MixinExtras and then passes every class that loads
// through Mixin's transformer. The classes that Mixin generates for a transformed class (a mixin's
// anonymous classes, moved into its target) are defined beside it in the same loader, as the mod
// loader defines them when asked. The JVM drops a transformer's exceptions, so they are kept here.
package net.neoforged.fml.loading;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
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

import org.objectweb.asm.ClassReader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("^\\[\\[mixins]]\\s*$[^\\[]*?^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final List<String> FAILURES = new CopyOnWriteArrayList<>();
    private static Method defineClass;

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
        // Generated classes go into the loader of their target, through its defineClass.
        instrumentation.redefineModule(ClassLoader.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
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
            if (result == bytes) return null;
            defineGenerated(loader, result);
            return result;
        } catch (Throwable failure) {
            FAILURES.add(name + ": " + failure);
            System.err.println("Mixin failed on " + name + ": " + failure);
            return null;
        }
    }

    /** Defines each class named in the transformed class's constant pool that Mixin generates. */
    private void defineGenerated(ClassLoader loader, byte[] transformed) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(transformed);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            // Tag 7: a class entry, its name at the offset.
            if (offset == 0 || reader.readByte(offset - 1) != 7) continue;
            String name = reader.readUTF8(offset, buffer).replace('/', '.');
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (generated != null) defineClass.invoke(loader, name, generated, 0, generated.length);
        }
    }
}
