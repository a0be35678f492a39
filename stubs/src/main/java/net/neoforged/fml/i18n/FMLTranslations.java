// Stand-in for FML's FMLTranslations, its translation hook: a message key's translation in the
// client's language with the arguments put in its {0}, {1}, ... places.
package net.neoforged.fml.i18n;

import java.text.MessageFormat;

import net.minecraft.locale.Language;

public final class FMLTranslations {
    private FMLTranslations() {}

    public static String parseMessage(String key, Object... arguments) {
        return MessageFormat.format(Language.getInstance().getOrDefault(key), arguments);
    }
}
