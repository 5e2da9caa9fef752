// Stand-in for Minecraft's MultiBufferSource: only the members the mod calls, written from its callers. Buffers take vertices and draw nothing.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingConsumer> buffers = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, t -> new CountingConsumer());
        }

        public int vertexCount(RenderType type) {
            CountingConsumer consumer = buffers.get(type);
            return consumer == null ? 0 : consumer.vertices;
        }

        public void endBatch() {
            buffers.clear();
        }

        public void endBatch(RenderType type) {
            buffers.remove(type);
        }
    }

    final class CountingConsumer implements VertexConsumer {
        private int vertices;

        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
