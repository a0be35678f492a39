// Stand-in for AE2's StyleManager: loads screen style files, found under assets/ae2 on the class
// path.
package appeng.client.gui.style;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads one style file straight from the class path; AE2 also merges the files a style includes.
 */
public final class StyleManager {
    private StyleManager() {}

    public static ScreenStyle loadStyleDoc(String path) {
        String resource = "assets/ae2" + path;
        try (InputStream in = StyleManager.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Missing screen style " + resource);
            return new ScreenStyle(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
