// Stand-in for Minecraft's Language: the translations that translatable text reads. There are
// none until the client loads its language; until then a key reads as itself.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    /**
     * Minecraft fills its default instance with the English strings shipped in the game's assets,
     * so a vanilla key reads as text there but as the bare key in this stub until inject is
     * called.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** The files assets/<namespace>/lang/<code>.json on the class path for those namespaces, merged. */
    public static Language load(ClassLoader loader, String code, Iterable<String> namespaces) {
        Map<String, String> translations = new HashMap<>();
        try {
            for (String namespace : namespaces) {
                for (URL file : Collections.list(loader.getResources("assets/" + namespace + "/lang/" + code + ".json"))) {
                    try (InputStream in = file.openStream()) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                            translations.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Language(Map.copyOf(translations));
    }

    public boolean has(String key) {
        return translations.containsKey(key);
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
