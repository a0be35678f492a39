// Stand-in for NeoForge's Dist: which side of the game a piece of code runs on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
