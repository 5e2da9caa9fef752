// Stand-in for Minecraft's BufferBuilder: only the members the mod calls, written from its callers. Counts vertices, draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /**
     * Only the vertex count is kept; the attribute setters drop their values, whereas Minecraft's
     * builder writes them into a buffer.
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData(mode, format, vertices);
    }

    public record MeshData(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
    }
}
