// Stand-in for Brigadier's CommandSyntaxException: a command that failed to parse, with the
// input and the position where it failed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return message;
    }

    /** Up to ten characters before the failing position, the rest of the input, and a marker. */
    public String getContext() {
        int from = Math.max(0, cursor - CONTEXT_AMOUNT);
        return (from > 0 ? "..." : "") + input.substring(from) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        return message + " at position " + cursor + ": " + getContext();
    }
}
