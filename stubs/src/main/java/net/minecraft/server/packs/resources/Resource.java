// Stand-in for Minecraft's Resource: one data file of a loaded pack, read as text.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class Resource {
    private final String text;

    public Resource(String text) {
        this.text = text;
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new StringReader(text));
    }
}
