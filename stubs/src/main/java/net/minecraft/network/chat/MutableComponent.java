// Stand-in for Minecraft's MutableComponent: chat text that can be extended.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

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

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
