// Stand-in for Minecraft's ChatFormatting: the named colours and styles of chat text.
package net.minecraft;

public enum ChatFormatting {
    GREEN,
    RED;
}
