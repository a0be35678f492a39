// Stand-in for Minecraft's MutableComponent: chat text that can be extended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this(text, false, new Object[0]);
    }

    MutableComponent(String key, boolean translatable, Object... args) {
        this.text = key;
        this.translatable = translatable;
        this.args = args;
    }

    public boolean isTranslatable() {
        return translatable;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    public String getKey() {
        return text;
    }

    public Object[] getArgs() {
        return args;
    }

    /** A colour or style, which nothing here shows; the text stays the same. */
    public MutableComponent withStyle(net.minecraft.ChatFormatting format) {
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(translatable ? translate() : text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /**
     * The key's translation with its arguments put in (%s in order, %n$s by position), or the key
     * when the language has none.
     */
    private String translate() {
        Language language = Language.getInstance();
        if (!language.has(text)) return text;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(language.getOrDefault(text), values);
        } catch (IllegalFormatException invalid) {
            return language.getOrDefault(text);
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
