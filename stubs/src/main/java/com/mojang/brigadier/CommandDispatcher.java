// Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs a line of input
// against it, word by word, taking at each step the first child the source may use that matches.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        int cursor = 0;
        while (cursor < input.length()) {
            if (node != root) {
                if (input.charAt(cursor) != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, cursor);
                }
                ++cursor;
            }
            CommandNode<S> next = null;
            int end = -1;
            // Brigadier tries every usable child that matches and keeps the parse that gets
            // furthest; this stub takes the first child that parses and never backtracks, so a
            // later failure under that child is final.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                end = child.parse(input, cursor, arguments);
                if (end >= 0) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                if (node == root) throw unknownCommand(input, cursor);
                throw new CommandSyntaxException("Incorrect argument for command", input, cursor);
            }
            node = next;
            cursor = end;
        }
        if (node.getCommand() == null) throw unknownCommand(input, cursor);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException unknownCommand(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error", input, cursor);
    }
}
