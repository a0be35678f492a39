// Stand-in for Minecraft's VertexFormat: the attributes of a vertex, and how vertices form shapes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    VertexFormat(List<String> elements) {
        this.elements = List.copyOf(elements);
    }

    public enum Mode {
        LINES, TRIANGLE_STRIP, QUADS
    }
}
