// Stand-in for Minecraft's Overlay: a view over the whole game, such as the loading screen of a
// resource reload, during which the game takes no input.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
