// The stand-in host's loader: does what FML and the game do before and around a mod, and no more.
// It reads META-INF/neoforge.mods.toml, finds the @Mod class of each mod id in the same classpath
// root, builds the mod bus, constructs the mod, registers its @EventBusSubscriber classes, fires
// the registration events, loads the registered configs with their defaults, fires common setup,
// capability and payload handler registration, starts a server with an overworld and a nether,
// fires ServerAboutToStartEvent, loads the data on the mods' classpath (HostData) and fires
// RegisterCommandsEvent. main() then ticks the server 20 times a second and runs each line of
// standard input as a command of a creative operator player standing in the overworld, printing
// the feedback. Tests start the same loader from code with start(); the host is built once per
// JVM, as registries are global.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.CapabilityHooks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("^\\[\\[mods]]\\s*$[^\\[]*?^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Pattern DISPLAY_NAME = Pattern.compile("^\\s*displayName\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);
    private static final String MOD_DESCRIPTOR = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESCRIPTOR = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static HostLoader instance;

    private final Dist dist = Dist.DEDICATED_SERVER;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, Object> mods = new LinkedHashMap<>();
    /** Each mod's display name from its [[mods]] entry (its id without one), in load order. */
    private final Map<String, String> modNames = new LinkedHashMap<>();
    private final MinecraftServer server;
    private final ServerPlayer player;
    /** The @EventBusSubscriber classes for the client only, registered when the client side starts. */
    private final List<Class<?>> clientSubscribers = new ArrayList<>();
    private HostClient client;
    /** The mods.toml of each mod root on the class path. */
    private final List<URL> roots = new ArrayList<>();

    private HostLoader() throws Exception {
        Bootstrap.bootStrap();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> subscribers = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            roots.add(toml);
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, Class<?>> modClasses = new LinkedHashMap<>();
            for (String className : annotatedClasses(toml, Set.of(MOD_DESCRIPTOR, SUBSCRIBER_DESCRIPTOR))) {
                Class<?> type = Class.forName(className, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null) modClasses.put(mod.value(), type);
                if (type.isAnnotationPresent(EventBusSubscriber.class)) subscribers.add(type);
            }
            Matcher ids = MOD_ID.matcher(text);
            while (ids.find()) {
                String modId = ids.group(1);
                Matcher name = DISPLAY_NAME.matcher(text.substring(ids.start() + "[[mods]]".length()).split("\\[\\[", 2)[0]);
                modNames.put(modId, name.find() ? name.group(1) : modId);
                Class<?> modClass = modClasses.get(modId);
                if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + toml);
                construct(modId, modClass);
            }
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (!containers.containsKey(subscriber.modid())) continue;
            if (Arrays.asList(subscriber.value()).contains(dist)) subscribe(type);
            else if (Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) clientSubscribers.add(type);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) postToMods(new RegisterEvent(registry.key(), registry));
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) config.spec().load();
        }
        postToMods(new FMLCommonSetupEvent());
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        CapabilityHooks.registerVanillaProviders(capabilities);
        postToMods(capabilities);
        postToMods(new RegisterPayloadHandlersEvent());

        // A run with game-test namespaces enabled is a game-test server's run.
        server = System.getProperty("neoforge.enabledGameTestNamespaces") != null ? new GameTestServer() : new MinecraftServer();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        new HostData(roots).load(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        player = new ServerPlayer(server, server.overworld());
        player.setGameMode(GameType.CREATIVE);
        player.chat = message -> System.out.println(message.getString());
    }

    public static synchronized HostLoader start() {
        if (instance == null) {
            try {
                instance = new HostLoader();
            } catch (Exception e) {
                throw new IllegalStateException("The host failed to start", e);
            }
        }
        return instance;
    }

    /**
     * The client side, started on first call: it registers the
     * client subscribers, fires the screen, renderer and model registration events, and mirrors
     * the server's levels and player. start() stays the server alone.
     */
    public synchronized HostClient client() {
        if (client == null) client = new HostClient(this, clientSubscribers);
        return client;
    }

    /** Registers an @EventBusSubscriber class of a loaded mod on the bus it names: its mod's or NeoForge's. */
    void subscribe(Class<?> type) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? containers.get(subscriber.modid()).getEventBus() : NeoForge.EVENT_BUS).register(type);
    }

    /** Posts the event on each mod's bus, in load order. */
    void postToMods(Event event) {
        for (ModContainer container : containers.values()) container.getEventBus().post(event);
    }

    /**
     * FML's scan data: the names of the classes beside the mods' mods.toml files that carry that
     * annotation, read without loading them.
     */
    public List<String> annotatedClasses(Class<? extends Annotation> annotation) {
        List<String> names = new ArrayList<>();
        try {
            for (URL toml : roots) names.addAll(annotatedClasses(toml, Set.of(Type.getDescriptor(annotation))));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mods for " + annotation.getName(), e);
        }
        return names;
    }

    public Map<String, String> modNames() {
        return modNames;
    }

    public Object mod(String modId) {
        return mods.get(modId);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; ++i) server.tickServer(() -> true);
    }

    /** Runs a line as a command of the operator player and returns the feedback it was sent. */
    public List<String> run(String command) {
        List<String> feedback = new ArrayList<>();
        var chat = player.chat;
        player.chat = message -> feedback.add(message.getString());
        try {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), command);
        } finally {
            player.chat = chat;
        }
        return feedback;
    }

    public static void main(String[] args) throws InterruptedException {
        HostLoader host = start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ended.set(true);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started with mods " + host.mods.keySet() + "; type a command (end of input stops).");
        long next = System.nanoTime();
        while (true) {
            host.tick(1);
            boolean last = ended.get();
            for (String line; (line = lines.poll()) != null; ) {
                if (!line.isBlank()) host.run(line.strip()).forEach(System.out::println);
            }
            if (last) return;
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
    }

    private void construct(String modId, Class<?> modClass) throws Exception {
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(bus);
        containers.put(modId, container);
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; ++i) {
            if (types[i] == IEventBus.class) arguments[i] = bus;
            else if (types[i] == ModContainer.class) arguments[i] = container;
            else if (types[i] == Dist.class) arguments[i] = dist;
            else throw new IllegalStateException("Mod constructor parameter not supported: " + types[i]);
        }
        mods.put(modId, constructor.newInstance(arguments));
    }

    /** Names of the classes beside the mods.toml that carry one of those annotations, read without loading them. */
    private static List<String> annotatedClasses(URL toml, Set<String> descriptors) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        readRoot(toml, path -> path.endsWith(".class"), (path, bytes) -> addIfAnnotated(bytes, descriptors, names));
        return names;
    }

    /**
     * Reads each file of the mod root that holds the mods.toml (a jar or a directory) whose path
     * in the root, with '/' between names, is wanted.
     */
    static void readRoot(URL toml, Predicate<String> wanted, BiConsumer<String, byte[]> action) throws IOException, URISyntaxException {
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (JarEntry entry : jar.stream().toList()) {
                    if (entry.isDirectory() || !wanted.test(entry.getName())) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        action.accept(entry.getName(), in.readAllBytes());
                    }
                }
            }
            return;
        }
        Path root = Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String path = root.relativize(file).toString().replace('\\', '/');
                if (wanted.test(path)) action.accept(path, Files.readAllBytes(file));
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private static void addIfAnnotated(byte[] bytes, Set<String> descriptors, List<String> names) {
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptors.contains(descriptor) && !names.contains(reader.getClassName().replace('/', '.'))) {
                    names.add(reader.getClassName().replace('/', '.'));
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
