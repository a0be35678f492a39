// Stand-in for Brigadier's ArgumentCommandNode: a node that reads a named argument's value.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int parse(String input, int cursor, Map<String, Object> arguments) {
        StringReader reader = new StringReader(input, cursor);
        try {
            T value = type.parse(reader);
            // Unlike Brigadier, a parse that consumes nothing counts as no match.
            if (reader.getCursor() == cursor) return -1;
            arguments.put(name, value);
            return reader.getCursor();
        } catch (CommandSyntaxException e) {
            return -1;
        }
    }
}
