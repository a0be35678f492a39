// Stand-in for Minecraft's I18n: the client's translations.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }

    /** The key's translation with the arguments formatted into it. */
    public static String get(String key, Object... arguments) {
        return String.format(Language.getInstance().getOrDefault(key), arguments);
    }
}
