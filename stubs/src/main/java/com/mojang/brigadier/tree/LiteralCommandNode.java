// Stand-in for Brigadier's LiteralCommandNode: a node that matches one fixed word.
package com.mojang.brigadier.tree;

import java.util.Map;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public int parse(String input, int cursor, Map<String, Object> arguments) {
        int end = cursor + literal.length();
        if (!input.startsWith(literal, cursor)) return -1;
        return end == input.length() || input.charAt(end) == ' ' ? end : -1;
    }
}
