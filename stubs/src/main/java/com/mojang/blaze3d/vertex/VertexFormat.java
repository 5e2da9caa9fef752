// Stand-in for Minecraft's VertexFormat: only the members the mod calls, written from its callers.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES, QUADS
    }
}
