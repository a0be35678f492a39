// Stand-in for Minecraft's Font: measures text. Nothing is rasterised; every character is taken
// as 6 pixels wide (5 for the glyph and 1 between glyphs).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHARACTER_WIDTH = 6;

    public int width(String text) {
        return text.length() * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.clamp(width / CHARACTER_WIDTH, 0, text.length()));
    }
}
